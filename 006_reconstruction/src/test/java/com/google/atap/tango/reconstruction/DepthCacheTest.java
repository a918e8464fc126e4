/*
 * Checks the depth cache round trip. Point clouds are written as depth images into a zip through
 * the cache output, then read back in order, with their timestamps, through the cache input. A
 * dataset whose folder holds that zip is also integrated into a reconstruction at the poses of an
 * area-description trajectory. The output's intrinsics are set before any cloud is added, and the
 * output is released before the zip is opened for reading.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DepthCacheTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Two clouds, at 1.5 s and 2.5 s, of one point 1 m ahead. */
    static File cache(File folder) throws Exception {
        File zip = new File(folder, "depth.zip");
        Tango3dReconstructionDepthCacheOutput output = new Tango3dReconstructionDepthCacheOutput(zip);
        output.setIntrinsics(ReconstructionTest.camera());
        output.addPointCloudAsDepthImage(ReconstructionTest.cloud(1.5, 0, 0, 1));
        output.addPointCloudAsDepthImage(ReconstructionTest.cloud(2.5, 0, 0, 1));
        // The zip is opened for reading in the tests only after this release.
        output.release();
        return zip;
    }

    static int depthAtCentre(TangoImageBuffer image) {
        // Offset 20 is row 2, column 2 of the 4 x 4 image, at 8 bytes a row and 2 bytes a pixel.
        // With fx 2 and cx, cy 2, a point (0, 0, z) projects to u = 2 * 0 / z + 2 = 2, and
        // likewise v = 2. duplicate() leaves the image buffer's own position and byte order
        // untouched, so callers can still check its position afterwards.
        return image.data.duplicate().order(ByteOrder.nativeOrder()).getShort(2 * 8 + 2 * 2);
    }

    @Test
    public void cachedDepthImagesReadBackWithTheirTimestamps() throws Exception {
        Tango3dReconstructionDepthCacheInput input =
                new Tango3dReconstructionDepthCacheInput(cache(temp.getRoot()));
        assertEquals(2, input.getNumEntries());
        // Intrinsics are set before the first image is asked for, as the output's were before its
        // first add.
        input.setIntrinsics(ReconstructionTest.camera());
        TangoImageBuffer image = input.getNextDepthImage();
        assertEquals(1.5, image.timestamp, 0);
        assertEquals("millimetres in native order", 1000, depthAtCentre(image));
        assertEquals(0, image.data.position());
        assertEquals(2.5, input.getNextDepthImage().timestamp, 0);
        // After the second of two entries the input returns null rather than throwing.
        assertNull(input.getNextDepthImage());

        // This is the same projection done straight from a cloud, at 2 m: 2000 mm in native order.
        // The buffer is then swapped in place, so the same two bytes read 2000 as big-endian.
        TangoImageBuffer direct = Tango3dReconstructionImageUtils.convertPointCloudToDepthImage(
                ReconstructionTest.camera(), ReconstructionTest.cloud(0, 0, 0, 2));
        assertEquals(2000, depthAtCentre(direct));
        Tango3dReconstructionImageUtils.convertEndiannessNativeToBig(direct);
        assertEquals(2000, direct.data.duplicate().order(ByteOrder.BIG_ENDIAN).getShort(20));
    }

    @Test
    public void cacheIsResetMovedAndDeleted() throws Exception {
        File zip = new File(temp.getRoot(), "moving.zip");
        Tango3dReconstructionDepthCacheOutput output = new Tango3dReconstructionDepthCacheOutput(zip);
        output.setIntrinsics(ReconstructionTest.camera());
        output.addPointCloudAsDepthImage(ReconstructionTest.cloud(1, 0, 0, 1));
        // reset drops the cloud added above, so the moved zip holds 0 entries.
        output.reset();
        File folder = temp.newFolder("kept");
        // The zip keeps its name, moving.zip, inside the target folder.
        assertTrue(output.moveToAndRelease(folder));
        assertEquals(0, new Tango3dReconstructionDepthCacheInput(new File(folder, "moving.zip"))
                .getNumEntries());
        // The delete waits for an add in progress, which holds the cache.
        Thread deleting = new Thread(output::delete);
        // While this thread owns the output's monitor, the delete can't finish: join waits at most
        // 200 ms and the file must still exist. Once the block ends the delete proceeds, and the
        // second join waits for it with no limit.
        synchronized (output) {
            deleting.start();
            deleting.join(200);
            assertTrue(new File(folder, "moving.zip").exists());
        }
        deleting.join();
        assertFalse(new File(folder, "moving.zip").exists());
    }

    @Test
    public void datasetDepthIsIntegratedAtTheTrajectorysPoses() throws Exception {
        // The cache goes into root/hall, the dataset's folder, while walk.adf sits in root; its
        // poses run from 1.0 s to 3.0 s.
        cache(temp.newFolder("hall"));
        Tango3dReconstructionTrajectory trajectory =
                Tango3dReconstructionTrajectory.loadFromAdf(TrajectoryTest.walk(temp.getRoot()));
        assertEquals(1.0, trajectory.getEarliestTime(), 0);
        assertEquals(3.0, trajectory.getLatestTime(), 0);

        Tango3dReconstruction reconstruction = ReconstructionTest.reconstruction(3.5);
        reconstruction.setDepthCameraCalibration(ReconstructionTest.camera());
        List<Integer> progress = new ArrayList<>();
        reconstruction.updateFromTrajectoryAndDataset(
                new TangoDataset(temp.getRoot().getPath(), "hall"), trajectory, progress::add);
        // There is one progress value per cache entry, so two entries give 50 then 100.
        assertEquals(Arrays.asList(50, 100), progress);
        // The cloud at 1.5 s takes the 1.0 s pose at x 0, so its point at z 1 m falls in segment
        // (0, 0, 1). At 2.5 s the pose is the 2.0 s one at x 1 m, which moves the point into (1,
        // 0, 1).
        assertEquals("at x 0, then 1 m along x", Arrays.asList("[0, 0, 1]", "[1, 0, 1]"),
                ReconstructionTest.indices(reconstruction.getActiveIndices()));
    }
}
