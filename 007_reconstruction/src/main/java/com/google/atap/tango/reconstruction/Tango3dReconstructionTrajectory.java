package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.FileNotFoundException;

import junit.framework.Assert;

/**
 * This class extracts the trajectory from the Area Description.
 * The trajectory can then be queried to retrieve poses at given timestamps.
 *
 */
public class Tango3dReconstructionTrajectory {
    private static final String TAG = Tango3dReconstructionTrajectory.class.getSimpleName();

    static {
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Until a handle is stored, getPoseAtTime fails its assertion and release does nothing.
     */
    private long mNativeHandle = Long.MIN_VALUE;

    /**
     * Creates a 3D Reconstruction Trajectory from an Area Description.
     *
     * @param areaDescription This Area Description must be loaded from the disk.
     */
    public static Tango3dReconstructionTrajectory createFromAreaDescription(
            Tango3dReconstructionAreaDescription areaDescription) {
        // The instance is created first so the native call can fill it; if that call throws, the
        // instance is dropped.
        Tango3dReconstructionTrajectory trajectory = new Tango3dReconstructionTrajectory();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                createFromAreaDescription(areaDescription, trajectory));
        return trajectory;
    }

    /**
     * Loads an ADF from file and creates a 3D Reconstruction Trajectory from it.
     *
     * @param adfFile An ADF file.
     */
    public static Tango3dReconstructionTrajectory loadFromAdf(File adfFile)
            throws FileNotFoundException {
        Tango3dReconstructionAreaDescription areaDescription =
                Tango3dReconstructionAreaDescription.loadFromAdf(adfFile);
        return createFromAreaDescription(areaDescription);
    }

    /**
     * Gets the pose at a specific timestamp in this trajectory.
     * Results are returned via an updated {@code TangoPoseData}.
     * Should not be called once Release is called.
     */
    public TangoPoseData getPoseAtTime(double timestamp) {
        Assert.assertTrue(TAG + " is invalid or was already released",
                mNativeHandle > Long.MIN_VALUE);

        TangoPoseData pose = new TangoPoseData();
        int poseStatus = getPoseAtTime(mNativeHandle, timestamp, pose);
        // The requested timestamp is stored even when no pose was found.
        pose.timestamp = timestamp;
        pose.baseFrame = TangoPoseData.COORDINATE_FRAME_AREA_DESCRIPTION;
        pose.targetFrame = TangoPoseData.COORDINATE_FRAME_DEVICE;
        // Any nonzero native result, not just one error code, is reported as invalid.
        pose.statusCode = (poseStatus == 0) ? TangoPoseData.POSE_VALID : TangoPoseData.POSE_INVALID;
        return pose;
    }

    /**
     * Allows the user to release the data in the native layer.
     */
    public void release() {
        if (mNativeHandle > Long.MIN_VALUE) {
            // The destroy status is ignored and the handle is reset anyway, so a second release
            // does nothing.
            destroy(mNativeHandle);
            mNativeHandle = Long.MIN_VALUE;
        }
    }

    /**
     * Finalizes the trajectory.
     * If the user forgets to call {@link #release()}, call it implicitly.
     */
    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private static native int createFromAreaDescription(
            Tango3dReconstructionAreaDescription areaDescription,
            Tango3dReconstructionTrajectory trajectory);

    private static native int getPoseAtTime(long context, double timestamp,
            TangoPoseData outputPose);

    private static native int destroy(long context);
}
