package local.arproject.stubs.reconstruction;

import com.google.atap.tango.reconstruction.Tango3dReconstructionAreaDescription;
import com.google.atap.tango.reconstruction.Tango3dReconstructionTrajectory;
import com.google.atap.tangoservice.TangoPoseData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the trajectory natives of tango_java_3d_reconstruction_api. The area description
 * file it reads is text, one pose of the device in the area description frame per line, in time
 * order: "timestamp tx ty tz qx qy qz qw". As native code does through JNI, it reads the area
 * description's file and sets the trajectory's handle by field name.
 */
@Implements(Tango3dReconstructionTrajectory.class)
public class ShadowTango3dReconstructionTrajectory {

    /** The trajectory's poses, each the timestamp and the seven pose values. */
    static final class Poses extends ArrayList<double[]> {
    }

    @Implementation
    protected static int createFromAreaDescription(
            Tango3dReconstructionAreaDescription areaDescription,
            Tango3dReconstructionTrajectory trajectory) {
        File file = ReflectionHelpers.getField(areaDescription, "mAdfFile");
        Poses poses = new Poses();
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.isBlank()) {
                    continue;
                }
                String[] fields = line.trim().split("\\s+");
                double[] pose = new double[8];
                for (int i = 0; i < 8; i++) {
                    pose[i] = Double.parseDouble(fields[i]);
                }
                poses.add(pose);
            }
        } catch (IOException | RuntimeException e) {
            return NativeObjects.INVALID;
        }
        if (poses.isEmpty()) {
            return NativeObjects.INVALID;
        }
        ReflectionHelpers.setField(trajectory, "mNativeHandle", NativeObjects.register(poses));
        return NativeObjects.SUCCESS;
    }

    /** The latest pose at or before the time, or null. */
    public static TangoPoseData poseAt(long handle, double timestamp) {
        Poses poses = NativeObjects.get(handle, Poses.class);
        double[] found = null;
        for (double[] pose : poses == null ? new Poses() : poses) {
            if (pose[0] <= timestamp) {
                found = pose;
            }
        }
        if (found == null) {
            return null;
        }
        TangoPoseData pose = new TangoPoseData();
        pose.timestamp = found[0];
        System.arraycopy(found, 1, pose.translation, 0, 3);
        System.arraycopy(found, 4, pose.rotation, 0, 4);
        return pose;
    }

    private static int time(long handle, double[] time, boolean latest) {
        Poses poses = NativeObjects.get(handle, Poses.class);
        if (poses == null) {
            return NativeObjects.INVALID;
        }
        time[0] = poses.get(latest ? poses.size() - 1 : 0)[0];
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int getEarliestTime(long handle, double[] time) {
        return time(handle, time, false);
    }

    @Implementation
    protected static int getLatestTime(long handle, double[] time) {
        return time(handle, time, true);
    }

    @Implementation
    protected static int getPoseAtTime(long handle, double timestamp, TangoPoseData out) {
        TangoPoseData pose = poseAt(handle, timestamp);
        if (pose == null) {
            return NativeObjects.INVALID;
        }
        out.translation = pose.translation;
        out.rotation = pose.rotation;
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int destroy(long handle) {
        return NativeObjects.remove(handle);
    }

    /** The trajectory's handle, read as native code would. */
    public static long handleOf(Tango3dReconstructionTrajectory trajectory) {
        return ReflectionHelpers.getField(trajectory, "mNativeHandle");
    }

    static List<double[]> poses(long handle) {
        return NativeObjects.get(handle, Poses.class);
    }
}
