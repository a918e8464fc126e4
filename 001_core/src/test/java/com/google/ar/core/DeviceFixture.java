/*
 * Sets up the fixture's device and an activity for each test, and offers helpers that push poses,
 * colour frames, point clouds and planes to that device at chosen times. Tests add data for a
 * timestamp first, then call Session.update(). connectedSession performs the resume, texture and
 * display setup that every session test needs, in the order update() requires.
 */
package com.google.ar.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoImage;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Plays the device for the tests: a 640 x 480 colour camera with 500 px focal lengths, poses,
 * frames, point clouds and planes fed to the device stand-in.
 */
final class DeviceFixture {
    static final float SQRT_HALF = (float) Math.sqrt(0.5);
    /** The device held upright, looking along the start-of-service y axis. */
    static final float[] UPRIGHT = {SQRT_HALF, 0, 0, SQRT_HALF};

    final Tango.Device device = Tango.device();
    final Activity activity = Robolectric.setupActivity(Activity.class);

    DeviceFixture() {
        device.reset();
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.width = 640;
        intrinsics.height = 480;
        intrinsics.fx = 500;
        intrinsics.fy = 500;
        intrinsics.cx = 320;
        // Puts the principal point at the image centre, so the centre pixel looks straight along
        // the camera axis; HitTestTest's level centre ray relies on this.
        intrinsics.cy = 240;
        device.setIntrinsics(intrinsics);
    }

    static void idle() {
        // Runs every task queued on Robolectric's main looper; connectedSession calls it right
        // after resume().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A session resumed with the config, connected, with its texture and a 640 x 480 view, after
     * the first update, which connects the camera texture.
     */
    Session connectedSession(Config config) throws Exception {
        // Grants the camera permission before the Session is built and resumed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Session session = new Session(activity);
        session.resume(config);
        idle();
        // Set before the first update(), because update() without a texture name throws
        // TextureNotSet.
        session.setCameraTextureName(7);
        session.setDisplayGeometry(640, 480);
        session.update();
        return session;
    }

    static TangoPoseData pose(int base, int target, double time, int status, float[] translation,
                              float[] rotation) {
        TangoPoseData pose = new TangoPoseData();
        pose.baseFrame = base;
        pose.targetFrame = target;
        pose.timestamp = time;
        pose.statusCode = status;
        // Copies element by element into the arrays the TangoPoseData already holds, so
        // translation needs at least 3 values and rotation at least 4.
        for (int i = 0; i < 3; i++) {
            pose.translation[i] = translation[i];
        }
        for (int i = 0; i < 4; i++) {
            pose.rotation[i] = rotation[i];
        }
        return pose;
    }

    /** The device's pose in the start-of-service frame at a time. */
    void devicePose(double time, int status, float[] translation, float[] rotation) {
        device.addPose(pose(TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE,
                TangoPoseData.COORDINATE_FRAME_DEVICE, time, status, translation, rotation));
    }

    /** A colour camera frame whose luma is all the given value. */
    void frame(double time, int luma) {
        TangoImage image = new TangoImage();
        image.width = 640;
        image.height = 480;
        byte[] y = new byte[640 * 480];
        // The cast keeps the low 8 bits, so luma values from 128 to 255 become negative bytes with
        // the same bit pattern.
        java.util.Arrays.fill(y, (byte) luma);
        // Supplies only the luma plane, with a row stride equal to the width, so the rows are
        // packed.
        image.planeData = new ByteBuffer[] {ByteBuffer.wrap(y)};
        image.planeRowStride = new int[] {640};
        // Camera id 0, the same id CameraStateProvider uses for the colour camera.
        device.frame(0, time, image);
    }

    static TangoPointCloudData cloud(double time, float... xyzc) {
        TangoPointCloudData cloud = new TangoPointCloudData();
        cloud.timestamp = time;
        // Packs four floats per point and leaves any remainder after the last full group out of
        // numPoints; HitTestTest passes 8 floats, so 2 points.
        cloud.numPoints = xyzc.length / 4;
        cloud.points = FloatBuffer.wrap(xyzc);
        return cloud;
    }

    /** A plane at the start-of-service position, rotated by the quaternion, 2 x 2 m square. */
    static TangoPlaneData plane(int id, double time, float[] position, float[] rotation) {
        TangoPlaneData plane = new TangoPlaneData();
        plane.id = id;
        plane.timestamp = time;
        plane.isValid = true;
        plane.pose = pose(TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE, 0, time, 1, position,
                rotation);
        plane.width = 2;
        plane.height = 2;
        // x, y pairs for the four corners of the 2 x 2 square around the plane's centre.
        plane.boundaryPolygon = new double[] {-1, -1, 1, -1, 1, 1, -1, 1};
        return plane;
    }
}
