package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.FileNotFoundException;

import junit.framework.Assert;

/**
 * Gives access to the device trajectory stored in an area description.
 */
public class Tango3dReconstructionTrajectory {

  static {
    System.loadLibrary("tango_java_3d_reconstruction_api");
  }

  private static final String TAG = Tango3dReconstructionTrajectory.class.getSimpleName();

  private static native
  int createFromAreaDescription(Tango3dReconstructionAreaDescription areaDescription,
                                Tango3dReconstructionTrajectory out);

  /**
   * Results come back through a one-element array because a Java double cannot be passed by
   * reference. The int return value is a status.
   */
  private static native int getEarliestTime(long nativeHandle, double[] time);

  private static native int getLatestTime(long nativeHandle, double[] time);

  private static native int getPoseAtTime(long nativeHandle, double time, TangoPoseData out);

  private static native int destroy(long nativeHandle);

  /**
   * Long.MIN_VALUE means there is no native object: either it was never created or it has been
   * released.
   */
  private long mNativeHandle = Long.MIN_VALUE;

  /**
   * Create a trajectory from a {@code Tango3dReconstructionAreaDescription} instance.
   *
   * @param areaDescription An area description containing a trajectory.
   * @return a {@code Tango3dReconstructionTrajectory} instance.
   */
  public static Tango3dReconstructionTrajectory createFromAreaDescription(Tango3dReconstructionAreaDescription areaDescription) {
    Tango3dReconstructionTrajectory trajectory = new Tango3dReconstructionTrajectory();
    // The native call receives the new object to fill in. A failure status throws before that
    // object is returned.
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(
        createFromAreaDescription(areaDescription, trajectory));
    return trajectory;
  }

  /**
   * Create a trajectory directly from an ADF file. Equivalent
   * to loading a {@code Tango3dReconstructionAreaDescription} instance from the same file and
   * creating the return value from that instance.
   *
   * @param areaDescriptionFile File representing an Area Description File.
   * @return a {@code Tango3dReconstructionTrajectory} instance.
   * @throws FileNotFoundException if the file is not found.
   */
  public static Tango3dReconstructionTrajectory loadFromAdf(File areaDescriptionFile) throws FileNotFoundException {
    Tango3dReconstructionAreaDescription areaDescription = Tango3dReconstructionAreaDescription.loadFromAdf(areaDescriptionFile);
    return Tango3dReconstructionTrajectory.createFromAreaDescription(areaDescription);
  }

  /**
   * Find the earliest message time in the trajectory.
   * @return the earliest message timestamp.
   * @throws TangoMeshProcessingException if the native call fails.
   */
  public double getEarliestTime() {
    double[] timestamp = new double[1];
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(getEarliestTime(mNativeHandle, timestamp));
    return timestamp[0];
  }

  /**
   * Find the latest message time in the trajectory.
   * @return the latest message timestamp.
   * @throws TangoMeshProcessingException if the native call fails.
   */
  public double getLatestTime() {
      double[] timestamp = new double[1];
      TangoMeshProcessingException.throwTangoExceptionIfNeeded(getLatestTime(mNativeHandle, timestamp));
      return timestamp[0];
  }

  /**
   * Get the pose as of a specific time. The pose returned is the Area Description to
   * Device transform. Its status is INVALID if the pose could not be looked up.
   *
   * @param time The timestamp of interest.
   * @return A {@code TangoPoseData} whose translation and orientation fields represent
   * the Area Description to Device transform.
   */
  public TangoPoseData getPoseAtTime(double time) {
    // This fails after release(), or when creation never set a handle.
    Assert.assertTrue(TAG + " is invalid or was already released", mNativeHandle > Long.MIN_VALUE);
    TangoPoseData pose = new TangoPoseData();
    int returnCode = getPoseAtTime(mNativeHandle, time, pose);
    // These fields are set whatever the lookup returned, so callers must check statusCode. Only a
    // native result of 0 counts as valid.
    pose.timestamp = time;
    pose.baseFrame = TangoPoseData.COORDINATE_FRAME_AREA_DESCRIPTION;
    pose.targetFrame = TangoPoseData.COORDINATE_FRAME_DEVICE;
    pose.statusCode = returnCode == Tango3dReconstruction.TANGO_3DR_SUCCESS
        ? TangoPoseData.POSE_VALID : TangoPoseData.POSE_INVALID;
    return pose;
  }

  /**
   * Release the memory associated with this object.  
   */
  public void release() {
	  // The handle is reset to the sentinel, so repeated calls destroy the native object only
	  // once.
	  if (mNativeHandle > Long.MIN_VALUE) {
          destroy(mNativeHandle);
          mNativeHandle = Long.MIN_VALUE;
      }
  }

  /**
   * Overridden finalize() method for ensuring the memory associated with this object is released.
   */
  @Override
  public void finalize() throws Throwable {
     // This runs only when the garbage collector reaches the object, which may be late or never.
     // Call release() to free native memory promptly.
     release();
     super.finalize();
  }
}
