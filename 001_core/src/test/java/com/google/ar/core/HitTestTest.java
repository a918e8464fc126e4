/*
 * Checks Frame.hitTest against a known scene. The scene has an upright camera 1.5 m up, a floor
 * plane whose polygon covers only its left half, a plane 3 m up whose normal points up, and a
 * two-point cloud. Every expected pose and distance follows from the 500 px focal length and the
 * geometry set before the single update(), and results come back nearest first.
 */
package com.google.ar.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.google.atap.tangoservice.experimental.TangoPlaneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HitTestTest {
    final DeviceFixture fixture = new DeviceFixture();

    static float[] position(HitResult hit) {
        float[] position = new float[3];
        hit.getHitPose().getTranslation(position, 0);
        return position;
    }

    /**
     * The camera stands 1.5 m up, looking along -z. The bottom row of the view looks down by
     * atan(240 / 500), so it meets the floor 3.125 m ahead; the top row meets a plane 3 m up
     * there.
     */
    @Test
    public void hitsOnPlanesAndThePointCloudAreSortedByDistance() throws Exception {
        Session session = fixture.connectedSession(Config.createDefaultConfig());
        // In GL terms the camera sits at (0, 1.5, 0) and, being upright, looks along -z.
        fixture.devicePose(1.0, 1, new float[] {0, 0, 1.5f}, DeviceFixture.UPRIGHT);
        // Start-of-service (0, 3, 0) is GL (0, 0, -3), so the floor's centre lies 3 m ahead at
        // height 0; its polygon keeps only x from -1 to 0.
        TangoPlaneData floor = DeviceFixture.plane(1, 1.0, new float[] {0, 3, 0},
                new float[] {0, 0, 0, 1});
        floor.boundaryPolygon = new double[] {-1, -1, 0, -1, 0, 1, -1, 1};
        // Start-of-service (0, 3.125, 3) is GL (0, 3, -3.125), directly above the floor hit.
        TangoPlaneData above = DeviceFixture.plane(2, 1.0, new float[] {0, 3.125f, 3},
                new float[] {0, 0, 0, 1});
        fixture.device.setPlanes(Arrays.asList(floor, above));
        // Motion-camera points (x right, y down, z forward): the first, (0, 0.96, 2), maps to GL
        // (0, 0.54, -2) on the bottom-row ray, since 0.96 / 2 = 240 / 500, and the second, at x =
        // 3, lies off every ray tested.
        fixture.device.pointCloud(DeviceFixture.cloud(1.0, 0, 0.96f, 2, 1, 3, 0, 2, 1));
        fixture.frame(1.0, 0);
        Frame frame = session.update();

        List<HitResult> hits = frame.hitTest(320, 480);
        assertEquals(2, hits.size());
        PointCloudHitResult point = (PointCloudHitResult) hits.get(0);
        assertArrayEquals(new float[] {0, 0.54f, -2}, position(point), 1e-3f);
        // √(0.96² + 2²) = 2.2185 from the camera, nearer than the floor's √(1.5² + 3.125²) =
        // 3.4664, hence the order.
        assertEquals(2.2185f, point.getDistance(), 1e-3f);
        PlaneHitResult onFloor = (PlaneHitResult) hits.get(1);
        assertArrayEquals(new float[] {0, 0, -3.125f}, position(onFloor), 1e-3f);
        assertEquals(3.4664f, onFloor.getDistance(), 1e-3f);
        assertTrue(onFloor.isHitOnFrontFace());
        assertTrue(onFloor.isHitInExtents());
        assertTrue("on the polygon's edge", onFloor.isHitInPolygon());
        assertArrayEquals("the hit pose's y axis is the normal", new float[] {0, 1, 0},
                onFloor.getHitPose().getYAxis(), 1e-5f);

        // x = 400 is 80 px right of centre, so at 3.125 m depth the hit lands 80 / 500 × 3.125 =
        // 0.5 m right, at √(12.0156 + 0.25) = 3.5022; the cloud point is not near this ray, so
        // only one hit comes back.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 480, 0);
        PlaneHitResult beside = (PlaneHitResult) frame.hitTest(touch).get(0);
        assertEquals(1, frame.hitTest(touch).size());
        assertArrayEquals(new float[] {0.5f, 0, -3.125f}, position(beside), 1e-3f);
        assertEquals(3.5022f, beside.getDistance(), 1e-3f);
        assertTrue(beside.isHitInExtents());
        assertFalse("beyond the polygon's half", beside.isHitInPolygon());

        // The top-row ray rises 1.5 m over 3.125 m and meets the upper plane from below, the side
        // its normal points away from.
        PlaneHitResult fromBelow = (PlaneHitResult) frame.hitTest(320, 0).get(0);
        assertArrayEquals(new float[] {0, 3, -3.125f}, position(fromBelow), 1e-3f);
        assertFalse(fromBelow.isHitOnFrontFace());
        // The centre ray is level, parallel to both planes, and passes no cloud point, so nothing
        // is hit.
        assertTrue(frame.hitTest(320, 240).isEmpty());
    }
}
