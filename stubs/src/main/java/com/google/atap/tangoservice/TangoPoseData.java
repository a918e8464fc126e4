package com.google.atap.tangoservice;

/**
 * Stand-in for the device service's client API: the pose of a target frame in a base frame at a
 * time, with the frame and status codes the parts use.
 */
public class TangoPoseData {
    public static final int COORDINATE_FRAME_AREA_DESCRIPTION = 1;
    public static final int COORDINATE_FRAME_START_OF_SERVICE = 2;
    public static final int COORDINATE_FRAME_DEVICE = 4;

    public static final int POSE_VALID = 1;
    public static final int POSE_INVALID = 2;

    public double timestamp;
    public double[] translation = {0, 0, 0};
    /** Unit quaternion x, y, z, w. */
    public double[] rotation = {0, 0, 0, 1};
    public int baseFrame;
    public int targetFrame;
    public int statusCode;
    public int confidence;
    public float accuracy;

    public float[] getTranslationAsFloats() {
        return new float[] {(float) translation[0], (float) translation[1], (float) translation[2]};
    }

    public float[] getRotationAsFloats() {
        return new float[] {(float) rotation[0], (float) rotation[1], (float) rotation[2],
                (float) rotation[3]};
    }
}
