/*
 * Walks one session through anchor placement, a service pose correction, tracking loss before and
 * after relocalization, removal and pause. At each stage it checks which anchors the update
 * reports and their tracking states. Every step adds a device pose and a colour frame for one time
 * before update(), so the order of calls decides what each frame sees.
 */
package com.google.ar.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.atap.tangoservice.TangoEvent;
import com.google.atap.tangoservice.TangoPoseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AnchorsTest {
    final DeviceFixture fixture = new DeviceFixture();
    Session session;

    /**
     * Adds a device pose at the given time and status, 1.5 m up with x along start-of-service x,
     * plus a colour frame, then runs update(); in this test status 1 keeps tracking and status 2
     * loses it.
     */
    Frame step(double time, int status, float x) throws Exception {
        fixture.devicePose(time, status, new float[] {x, 0, 1.5f}, DeviceFixture.UPRIGHT);
        fixture.frame(time, 0);
        return session.update();
    }

    /**
     * Adds a pose of start of service in the area-description frame; with status 1 the kept anchor
     * below recovers, and with status 2 it does not.
     */
    void relocalized(double time, int status) {
        fixture.device.addPose(DeviceFixture.pose(TangoPoseData.COORDINATE_FRAME_AREA_DESCRIPTION,
                TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE, time, status,
                new float[3], new float[] {0, 0, 0, 1}));
    }

    @Test
    public void anchorsFollowCorrectionsTrackingLossAndRelocalization() throws Exception {
        session = fixture.connectedSession(Config.createDefaultConfig());
        step(1.0, 1, 0);
        // Placed 1 m along GL -z from the origin while the device is tracking.
        Anchor placed = session.addAnchor(Pose.makeTranslation(0, 0, -1));
        assertEquals(Collections.singletonList(placed), session.getAllAnchors());
        assertEquals(Anchor.TrackingState.TRACKING, placed.getTrackingState());

        // The service corrects the device's past pose by 0.5 m along x.
        fixture.devicePose(1.0, 1, new float[] {0.5f, 0, 1.5f}, DeviceFixture.UPRIGHT);
        TangoEvent event = new TangoEvent();
        event.eventType = 1;
        event.eventKey = "EXPERIMENTAL_PoseHistoryChanged";
        event.eventValue = "0.5";
        fixture.device.event(event);
        // Start-of-service x is GL x, so the 0.5 m correction moves the anchor from (0, 0, -1) to
        // (0.5, 0, -1).
        assertEquals(Collections.singletonList(placed), step(2.0, 1, 0.5f).getUpdatedAnchors());
        float[] position = new float[3];
        placed.getPose().getTranslation(position, 0);
        assertArrayEquals(new float[] {0.5f, 0, -1}, position, 1e-5f);
        // Only the update that follows a correction reports the anchor; the next update, with no
        // event, reports nothing.
        assertTrue(step(2.1, 1, 0.5f).getUpdatedAnchors().isEmpty());

        // Lost before any relocalization: the anchor stops for good.
        assertEquals(Collections.singletonList(placed), step(3.0, 2, 0).getUpdatedAnchors());
        assertEquals(Anchor.TrackingState.STOPPED_TRACKING, placed.getTrackingState());
        assertTrue(session.getAllAnchors().isEmpty());
        assertThrows(NotTrackingException.class,
                () -> session.addAnchor(Pose.makeTranslation(0, 0, -1)));

        step(4.0, 1, 0);
        Anchor kept = session.addAnchor(Pose.IDENTITY);
        relocalized(4.5, 1);
        // After a valid relocalization, an ordinary tracked update leaves the new anchor
        // unreported.
        assertTrue(step(5.0, 1, 0).getUpdatedAnchors().isEmpty());
        // Lost after relocalization: the anchor waits.
        assertEquals(Collections.singletonList(kept), step(6.0, 2, 0).getUpdatedAnchors());
        assertEquals(Anchor.TrackingState.NOT_CURRENTLY_TRACKING, kept.getTrackingState());
        // A relocalization pose with status 2 does not restore the anchor; the update after the
        // valid one at 7.5 reports it back at TRACKING.
        relocalized(6.5, 2);
        step(7.0, 1, 0);
        relocalized(7.5, 1);
        assertEquals(Collections.singletonList(kept), step(8.0, 1, 0).getUpdatedAnchors());
        assertEquals(Anchor.TrackingState.TRACKING, kept.getTrackingState());

        // Removal stops the anchor at once, before any further update.
        session.removeAnchors(Collections.singletonList(kept));
        assertEquals(Anchor.TrackingState.STOPPED_TRACKING, kept.getTrackingState());
        assertFalse(session.getAllAnchors().contains(kept));

        session.pause();
        assertThrows(SessionPausedException.class, () -> session.addAnchor(Pose.IDENTITY));
    }
}
