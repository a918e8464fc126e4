/*
 * Drives Session through its life cycle on a Robolectric activity and checks the frames and
 * matrices it produces. Each test relies on DeviceFixture. Its device flags support and takes
 * poses and point clouds. frame() pushes a camera image at a time given in seconds. idle() runs
 * queued work so the service binding completes. connectedSession returns a session that is ready
 * for update. The tests read state straight from session.sessionState and session.displayRotation,
 * so they must sit in com.google.ar.core.
 */
package com.google.ar.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Surface;

import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.core.exceptions.TextureNotSet;
import com.google.ar.core.exceptions.UnsupportedConfigurationException;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoErrorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh fixture and
     * device settings never carry over between tests.
     */
    final DeviceFixture fixture = new DeviceFixture();

    @Test
    public void resumeChecksPermissionAndSupportThenBindsConnectsPausesAndResumesAgain()
            throws Exception {
        Session session = new Session(fixture.activity);
        Config config = Config.createDefaultConfig();
        assertThrows(SecurityException.class, () -> session.resume(config));
        fixture.device.setSupported(false);
        // The camera permission is still missing here, yet the unsupported device is reported, so
        // resume checks support before it checks permission.
        assertThrows(UnsupportedConfigurationException.class, () -> session.resume(config));
        fixture.device.setSupported(true);
        shadowOf(fixture.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // Two rounds show that a paused session goes through the same state sequence again when it
        // is resumed.
        for (int round = 0; round < 2; round++) {
            session.resume(config);
            assertEquals(SessionState.Binding, session.sessionState.get());
            // The texture name survives pause, so only the first round hits TextureNotSet.
            if (round == 0) {
                assertThrows(TextureNotSet.class, session::update);
                session.setCameraTextureName(7);
            }
            // While the session is still Binding, update returns a not-tracking frame instead of
            // throwing.
            assertEquals(Frame.TrackingState.NOT_TRACKING, session.update().getTrackingState());
            DeviceFixture.idle();
            assertEquals(SessionState.BinderConnected, session.sessionState.get());
            // The first update after the binder connects moves the state to TextureConnected even
            // with no image, and reports timestamp 0.
            assertEquals("no frame yet", 0, session.update().getTimestampNs());
            assertEquals(SessionState.TextureConnected, session.sessionState.get());
            fixture.frame(2.5 + round, 128);
            // Seconds become nanoseconds. Round 0 pushes 2.5 s and expects 2_500_000_000, and
            // round 1 pushes 3.5 s and expects 3_500_000_000.
            assertEquals((long) ((2.5 + round) * 1e9), session.update().getTimestampNs());
            assertEquals(SessionState.CameraStreamsButNotTracking, session.sessionState.get());

            session.pause();
            assertEquals(SessionState.Paused, session.sessionState.get());
            // Once paused, both update and getProjectionMatrix throw rather than return data.
            assertThrows(SessionPausedException.class, session::update);
            assertThrows(SessionPausedException.class,
                    () -> session.getProjectionMatrix(new float[16], 0, 0.1f, 100));
        }
    }

    @Test
    public void aConnectTheServiceRefusesLeavesTheSessionPaused() throws Exception {
        shadowOf(fixture.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The TangoWrapper subclass throws from connect, so the connection attempt that follows
        // the binding fails.
        Session session = new Session(fixture.activity, new TangoWrapper() {
            @Override
            public void connect(TangoConfig config) {
                throw new TangoErrorException("refused");
            }
        });
        // Setting the texture name rules out TextureNotSet, which leaves SessionPausedException as
        // the only exception to expect.
        session.setCameraTextureName(7);
        session.resume(Config.createDefaultConfig());
        // Idling lets the binding complete and connect run, and the refusal must leave the session
        // Paused.
        DeviceFixture.idle();
        assertThrows(SessionPausedException.class, session::update);
    }

    @Test
    public void displayRotationIsFollowedOnlyWhileTheSessionRuns() throws Exception {
        org.robolectric.shadows.ShadowDisplay display =
                shadowOf(fixture.activity.getWindowManager().getDefaultDisplay());
        // A session that is constructed but never resumed sees a rotation change here, and the
        // test only requires that nothing throws.
        new Session(fixture.activity);
        display.setRotation(Surface.ROTATION_90);
        DeviceFixture.idle();

        // Rotation goes back to ROTATION_0 before connecting, so the session starts from that
        // value.
        display.setRotation(Surface.ROTATION_0);
        Session session = fixture.connectedSession(Config.createDefaultConfig());
        session.pause();
        // After pause, this rotation change must not reach the session.
        display.setRotation(Surface.ROTATION_90);
        DeviceFixture.idle();
        assertEquals("paused: the listener is gone", Surface.ROTATION_0, session.displayRotation);
        // Resuming registers the rotation listener again, so the later change to ROTATION_180 is
        // picked up after idle.
        session.resume(Config.createDefaultConfig());
        display.setRotation(Surface.ROTATION_180);
        DeviceFixture.idle();
        assertEquals(Surface.ROTATION_180, session.displayRotation);
    }

    @Test
    public void updateBuildsFramesFromTheDevicePoseImageAndPointCloud() throws Exception {
        Session session = fixture.connectedSession(Config.createDefaultConfig());
        // Before any pose or image, the session yields a placeholder frame that is not tracking,
        // has an invalid light estimate and has no point cloud.
        Frame placeholder = session.update();
        assertEquals(Frame.TrackingState.NOT_TRACKING, placeholder.getTrackingState());
        assertFalse(placeholder.getLightEstimate().isValid());
        assertNull(placeholder.getPointCloud());
        assertNull(placeholder.getPointCloudPose());

        fixture.devicePose(1.0, 1, new float[] {0, 2, 1.5f}, DeviceFixture.UPRIGHT);
        fixture.device.pointCloud(DeviceFixture.cloud(1.0, 0, 0, 2, 1));
        fixture.frame(1.0, 255);
        Frame frame = session.update();
        assertEquals(Frame.TrackingState.TRACKING, frame.getTrackingState());
        assertEquals(1_000_000_000L, frame.getTimestampNs());
        // The device position (0, 2, 1.5) becomes (0, 1.5, -2): device y turns into GL -z and
        // device z into GL y.
        float[] position = new float[3];
        frame.getPose().getTranslation(position, 0);
        assertArrayEquals("GL world is y up, z back", new float[] {0, 1.5f, -2}, position, 1e-5f);
        float[] view = new float[16];
        // For this pose the view matrix translation is the camera position negated, (0, -1.5, 2).
        frame.getViewMatrix(view, 0);
        assertArrayEquals(new float[] {0, -1.5f, 2}, new float[] {view[12], view[13], view[14]},
                1e-5f);
        assertTrue(frame.getLightEstimate().isValid());
        assertEquals(0.5f, frame.getLightEstimate().getPixelIntensity(), 1e-5f);
        assertEquals(2, frame.getPointCloud().getPoints().get(2), 0);
        // A cloud point 2 m along the camera's z axis lands 2 m beyond the camera along GL -z,
        // moving from z = -2 to z = -4.
        float[] point = {0, 0, 2};
        frame.getPointCloudPose().transformPoint(point, 0, point, 0);
        assertArrayEquals("2 m ahead of the camera", new float[] {0, 1.5f, -4}, point, 1e-5f);

        // The same position at a later time, with the second argument 2 instead of 1, yields a
        // not-tracking frame.
        fixture.devicePose(2.0, 2, new float[] {0, 2, 1.5f}, DeviceFixture.UPRIGHT);
        fixture.frame(2.0, 255);
        assertEquals(Frame.TrackingState.NOT_TRACKING, session.update().getTrackingState());
    }

    @Test
    public void disabledLightingGivesNoEstimate() throws Exception {
        Config config = Config.createDefaultConfig();
        config.setLightingMode(Config.LightingMode.DISABLED);
        Session session = fixture.connectedSession(config);
        fixture.frame(1.0, 255);
        Frame frame = session.update();
        // With lighting disabled, getLightEstimate throws instead of returning an invalid
        // estimate.
        assertThrows(IllegalStateException.class, frame::getLightEstimate);
    }

    @Test
    public void blockingUpdatesWaitForAFrameWhileLatestImageUpdatesDoNot() throws Exception {
        Session session = fixture.connectedSession(Config.createDefaultConfig());
        fixture.frame(1.0, 0);
        Frame first = session.update();
        // In the default update mode, an update with no new image returns the identical Frame
        // object.
        assertSame("no new frame: the last one again", first, session.update());

        Config latest = Config.createDefaultConfig();
        latest.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
        // resume is called again without pause, only to switch the update mode.
        session.resume(latest);
        fixture.frame(2.0, 0);
        Frame next = session.update();
        assertNotSame(first, next);
        // In LATEST_CAMERA_IMAGE mode every update builds a new Frame, and each one still carries
        // the 2 s image.
        assertNotSame("no new frame: a new Frame of the latest image", next, session.update());
        assertEquals(2_000_000_000L, session.update().getTimestampNs());
    }

    @Test
    public void projectionAndUvCoordinatesFollowTheCropAndTheDisplayRotation() throws Exception {
        Session session = fixture.connectedSession(Config.createDefaultConfig());
        // A square 1000 x 1000 display takes the camera image with its width cropped, as the
        // assertion message states.
        session.setDisplayGeometry(1000, 1000);
        float[] projection = new float[16];
        session.getProjectionMatrix(projection, 0, 0.1f, 100);
        assertEquals("width cropped to 3/4", 2.0833f, projection[0], 1e-4f);
        assertEquals(2.0833f, projection[5], 1e-4f);
        fixture.frame(1.0, 0);
        Frame frame = session.update();
        assertTrue(frame.isDisplayRotationChanged());
        FloatBuffer uvs = FloatBuffer.allocate(4);
        // Cropping the width to 3/4 leaves 1/8 on each side, so u = 0 maps to 0.125 and u = 1 maps
        // to 0.875, while v is unchanged. The output buffer's position stays at 0.
        frame.transformDisplayUvCoords(FloatBuffer.wrap(new float[] {0, 0, 1, 1}), uvs);
        assertArrayEquals(new float[] {0.125f, 0, 0.875f, 1}, uvs.array(), 1e-6f);
        assertEquals(0, uvs.position());

        shadowOf(fixture.activity.getWindowManager().getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        // Geometry is set again after the rotation, and only the first frame after the change
        // reports it.
        session.setDisplayGeometry(1000, 1000);
        session.getProjectionMatrix(projection, 0, 0.1f, 100);
        assertEquals("height cropped to 3/4 on its side", 2.0833f, projection[5], 1e-4f);
        fixture.frame(2.0, 0);
        frame = session.update();
        assertTrue(frame.isDisplayRotationChanged());
        fixture.frame(3.0, 0);
        assertFalse(session.update().isDisplayRotationChanged());
        frame.transformDisplayUvCoords(FloatBuffer.wrap(new float[] {0, 0, 1, 1}), uvs);
        // The frame taken right after the rotation maps u the other way round: 0 goes to 0.875 and
        // 1 goes to 0.125.
        assertArrayEquals(new float[] {0.875f, 0, 0.125f, 1}, uvs.array(), 1e-6f);
    }
}
