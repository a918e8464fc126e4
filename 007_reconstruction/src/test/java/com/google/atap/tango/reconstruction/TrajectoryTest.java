/*
 * Checks that a trajectory loaded from an area-description file returns poses by time, marks them
 * invalid before its first entry, and fails on calls after release.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.atap.tangoservice.TangoPoseData;

import junit.framework.AssertionFailedError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** 006_reconstruction runs this test on its own trajectory. */
@RunWith(RobolectricTestRunner.class)
public class TrajectoryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A device walking 1 m along x each second. */
    public static File walk(File folder) throws Exception {
        File adf = new File(folder, "walk.adf");
        // Each line is a time in seconds followed by a pose; the second and third lines carry x
        // values of 1 and 2.
        Files.write(adf.toPath(), ("1.0 0 0 0 0 0 0 1\n2.0 1 0 0 0 0 0 1\n"
                + "3.0 2 0 0 0 0 0 1\n").getBytes());
        return adf;
    }

    @Test
    public void posesComeFromTheAreaDescription() throws Exception {
        // The sibling path is never created, so loading it fails.
        assertThrows(FileNotFoundException.class,
                () -> Tango3dReconstructionTrajectory.loadFromAdf(temp.newFile("none.adf").toPath()
                        .resolveSibling("missing.adf").toFile()));
        Tango3dReconstructionTrajectory trajectory =
                Tango3dReconstructionTrajectory.loadFromAdf(walk(temp.getRoot()));
        // At 2.5 s the result carries the 2.0 s entry's translation rather than a blend toward the
        // 3.0 s one, stamped with the requested time.
        TangoPoseData pose = trajectory.getPoseAtTime(2.5);
        assertArrayEquals(new double[] {1, 0, 0}, pose.translation, 0);
        assertEquals(TangoPoseData.POSE_VALID, pose.statusCode);
        assertEquals(TangoPoseData.COORDINATE_FRAME_DEVICE, pose.targetFrame);
        assertEquals(2.5, pose.timestamp, 0);
        // 0.5 s comes before the first entry at 1.0 s, so the pose is invalid.
        assertEquals(TangoPoseData.POSE_INVALID, trajectory.getPoseAtTime(0.5).statusCode);
        trajectory.release();
        assertThrows(AssertionFailedError.class, () -> trajectory.getPoseAtTime(2));
    }
}
