/*
 * Turns the service's start-of-service device poses into GL-world poses for the display camera and
 * the point-cloud camera, and turns the colour camera's calibration to match a display rotation.
 * Both pose getters share getDevicePoseAtTime, which queries the ITango given to the constructor
 * and then appends a fixed camera offset. The rotation argument counts quarter-turn steps, and the
 * pose and intrinsics methods agree only when both get the same value.
 */
package com.google.ar.core;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;

/**
 * Camera poses in the GL world and the colour camera's calibration, for a display rotation.
 * The cameras are taken to sit at the device origin. The device frame (x right, y up, z out of the
 * screen) is the GL camera frame of a display in its natural rotation.
 */
class CameraStateProvider {
    /**
     * Queried on every pose request: the device's pose, with start of service as the base frame.
     */
    private static final TangoCoordinateFramePair SOS_T_DEVICE = new TangoCoordinateFramePair(
            TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE,
            TangoPoseData.COORDINATE_FRAME_DEVICE);

    /** The depth camera has x right, y down and z forward: half a turn about x. */
    private static final Pose DEVICE_T_MOTION_CAMERA = Pose.makeRotation(new float[] {1, 0, 0, 0});

    private static final int COLOR_CAMERA = 0;

    private final ITango tango;

    CameraStateProvider(ITango tango) {
        this.tango = tango;
    }

    /**
     * Builds GL_WORLD_T_DEVICE by putting GL_WORLD_T_START_OF_SERVICE in front of the service
     * pose, and carries the service's status code in the StatefulPose alongside it.
     */
    private StatefulPose getDevicePoseAtTime(double timestamp) {
        TangoPoseData pose = tango.getPoseAtTime(timestamp, SOS_T_DEVICE);
        return StatefulPose.compose(Pose.GL_WORLD_T_START_OF_SERVICE, new StatefulPose(
                new Pose(pose.getTranslationAsFloats(), pose.getRotationAsFloats()),
                pose.statusCode));
    }

    /** The GL camera of the display at a time, in the GL world. */
    StatefulPose getGlDisplayCameraPoseAtTime(double timestamp, int rotation) {
        return getDevicePoseAtTime(timestamp).compose(getGlColorCameraTGlDisplayCamera(rotation));
    }

    /** The camera of the point clouds at a time, in the GL world. */
    StatefulPose getMotionCameraPoseAtTime(double timestamp) {
        // Maps point-cloud coordinates into the GL world: for an upright device at GL (0, 1.5, 0),
        // the cloud point (0, 0.96, 2) lands at (0, 0.54, -2), as HitTestTest expects.
        return getDevicePoseAtTime(timestamp).compose(DEVICE_T_MOTION_CAMERA);
    }

    /**
     * The display's GL camera in the colour camera's: the display turned by a quarter turn per
     * rotation step, clockwise about z.
     */
    Pose getGlColorCameraTGlDisplayCamera(int rotation) {
        // A turn by θ about z is the quaternion (0, 0, sin θ/2, cos θ/2), with θ = -rotation·π/2,
        // so half holds θ/2; rotation 1 gives half = -π/4 and the quaternion (0, 0, -0.7071,
        // 0.7071).
        double half = -rotation * Math.PI / 4;
        return Pose.makeRotation(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)});
    }

    /** The colour camera's calibration as the display, turned by the rotation, sees it. */
    TangoCameraIntrinsics getRotatedColorCameraIntrinsics(int rotation) {
        TangoCameraIntrinsics camera = tango.getCameraIntrinsics(COLOR_CAMERA);
        TangoCameraIntrinsics rotated = new TangoCameraIntrinsics();
        rotated.cameraId = camera.cameraId;
        rotated.calibrationType = camera.calibrationType;
        rotated.distortion = camera.distortion;
        // Odd steps swap width with height and fx with fy, so 640 x 480 becomes 480 x 640 at
        // rotation 1; negative values leave a remainder of -1 or 0 and keep the unturned sizes.
        boolean quarter = rotation % 2 == 1;
        rotated.width = quarter ? camera.height : camera.width;
        rotated.height = quarter ? camera.width : camera.height;
        rotated.fx = quarter ? camera.fy : camera.fx;
        rotated.fy = quarter ? camera.fx : camera.fy;
        // Remaps the principal point into the turned image: for 640 x 480 with (cx, cy) = (300,
        // 240), rotation 1 gives (240, 340), 2 gives (340, 240) and 3 gives (240, 300); any other
        // value keeps it, and distortion passes through unchanged.
        switch (rotation) {
            case 1:
                rotated.cx = camera.cy;
                rotated.cy = camera.width - camera.cx;
                break;
            case 2:
                rotated.cx = camera.width - camera.cx;
                rotated.cy = camera.height - camera.cy;
                break;
            case 3:
                rotated.cx = camera.height - camera.cy;
                rotated.cy = camera.cx;
                break;
            default:
                rotated.cx = camera.cx;
                rotated.cy = camera.cy;
                break;
        }
        return rotated;
    }
}
