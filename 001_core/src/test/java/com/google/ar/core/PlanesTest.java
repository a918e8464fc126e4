/*
 * Exercises plane tracking at three levels: AnchorManager fed service plane lists directly, Plane
 * built from single service planes, and a full Session switching plane finding off and on with
 * resume(). Each update replaces the whole service list, and only planes whose state changed are
 * returned.
 */
package com.google.ar.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlanesTest {
    static final float[] LEVEL = {0, 0, 0, 1};
    final DeviceFixture fixture = new DeviceFixture();

    /**
     * Connects a TangoWrapper to the fixture's device with plane detection switched on in its
     * config, then hands it to a new AnchorManager.
     */
    AnchorManager connectedManager() {
        TangoWrapper tango = new TangoWrapper();
        tango.createInstance(fixture.activity, () -> { });
        TangoConfig config = tango.getConfig(0);
        config.putBoolean("config_experimental_enable_plane_detection", true);
        tango.connect(config);
        AnchorManager manager = new AnchorManager();
        manager.setTango(tango);
        return manager;
    }

    List<Plane> update(AnchorManager manager, TangoPlaneData... planes) {
        // Passes null through as is; here it means no plane data, which differs from an empty
        // list.
        fixture.device.setPlanes(planes == null ? null : Arrays.asList(planes));
        manager.testForcePlaneUpdate();
        return manager.updatePlanes();
    }

    @Test
    public void planesAreAddedUpdatedSubsumedAndStopped() {
        AnchorManager manager = connectedManager();
        List<Plane> added = update(manager, DeviceFixture.plane(1, 1, new float[3], LEVEL),
                DeviceFixture.plane(2, 1, new float[3], LEVEL));
        assertEquals(2, added.size());
        Plane first = added.get(0);
        Plane second = added.get(1);
        // The same data with the same timestamps yields no updated planes.
        assertTrue("same data again", update(manager, DeviceFixture.plane(1, 1, new float[3],
                LEVEL), DeviceFixture.plane(2, 1, new float[3], LEVEL)).isEmpty());

        TangoPlaneData grown = DeviceFixture.plane(1, 2, new float[3], LEVEL);
        grown.width = 4;
        TangoPlaneData taken = DeviceFixture.plane(2, 2, new float[3], LEVEL);
        taken.subsumedBy = 1;
        // Both planes are reported: the first has grown to width 4, the second is stopped and
        // points at the first, and only the first stays in getAllPlanes.
        assertEquals(Arrays.asList(first, second), update(manager, grown, taken));
        assertEquals(4, first.getExtentX(), 0);
        assertSame(first, second.getSubsumedBy());
        assertEquals(Plane.TrackingState.STOPPED_TRACKING, second.getTrackingState());
        assertEquals(Collections.singletonList(first), manager.getAllPlanes());

        // An empty list stops the remaining plane.
        assertEquals(Collections.singletonList(first), update(manager));
        assertEquals(Plane.TrackingState.STOPPED_TRACKING, first.getTrackingState());

        Plane third = update(manager, DeviceFixture.plane(3, 3, new float[3], LEVEL)).get(0);
        // A null list instead leaves the plane NOT_CURRENTLY_TRACKING; it is reported once and not
        // again on the next null update.
        assertEquals(Collections.singletonList(third), update(manager, (TangoPlaneData[]) null));
        assertEquals(Plane.TrackingState.NOT_CURRENTLY_TRACKING, third.getTrackingState());
        assertTrue("reported once", update(manager, (TangoPlaneData[]) null).isEmpty());
    }

    @Test
    public void typeExtentsAndPolygonComeFromTheServicePlane() {
        float s = DeviceFixture.SQRT_HALF;
        TangoPlaneData floor = DeviceFixture.plane(1, 1, new float[3], LEVEL);
        floor.centerX = 1;
        floor.centerY = 2;
        floor.height = 3;
        // A null second argument means no plane subsumes this one.
        Plane plane = new Plane(floor, null);
        assertEquals(Plane.Type.HORIZONTAL_UPWARD_FACING, plane.getType());
        float[] center = new float[3];
        plane.getCenterPose().getTranslation(center, 0);
        // centerX = 1 stays x, and centerY = 2, forward in the service frame, becomes z = -2.
        assertArrayEquals(new float[] {1, 0, -2}, center, 1e-6f);
        assertEquals(2, plane.getExtentX(), 0);
        // ExtentX is the service width and ExtentZ the service height.
        assertEquals(3, plane.getExtentZ(), 0);
        FloatBuffer polygon = plane.getPlanePolygon();
        // The polygon is relative to the centre, in the plane's x and z: corner (-1, -1) gives x =
        // -1 - 1 = -2 and z = -(-1 - 2) = 3, and corner (1, 1) gives (0, 1).
        assertArrayEquals(new float[] {-2, 3, 0, 3, 0, 1, -2, 1},
                Arrays.copyOf(polygon.array(), 8), 1e-6f);

        // A half turn about x points the normal down.
        assertEquals(Plane.Type.HORIZONTAL_DOWNWARD_FACING, new Plane(DeviceFixture.plane(2, 1,
                new float[3], new float[] {1, 0, 0, 0}), null).getType());
        // A quarter turn about x stands the plane up; the second argument is the plane that
        // subsumes it.
        Plane wall = new Plane(DeviceFixture.plane(3, 1, new float[3],
                new float[] {s, 0, 0, s}), plane);
        assertEquals(Plane.Type.NON_HORIZONTAL, wall.getType());
        assertSame("a subsumed plane shows the other's polygon", polygon,
                wall.getPlanePolygon());
    }

    @Test
    public void planeFindingSwitchesOffAndOnAtRuntime() throws Exception {
        Session session = fixture.connectedSession(Config.createDefaultConfig());
        fixture.devicePose(1, 1, new float[3], DeviceFixture.UPRIGHT);
        fixture.device.setPlanes(new ArrayList<>(Collections.singletonList(
                DeviceFixture.plane(1, 1, new float[3], LEVEL))));
        fixture.frame(1, 0);
        Plane plane = session.update().getUpdatedPlanes().iterator().next();

        // Resuming with plane finding disabled stops the plane on the next update and empties
        // getAllPlanes.
        Config off = Config.createDefaultConfig();
        off.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED);
        session.resume(off);
        fixture.frame(2, 0);
        assertEquals(Collections.singletonList(plane), session.update().getUpdatedPlanes());
        assertEquals(Plane.TrackingState.STOPPED_TRACKING, plane.getTrackingState());
        assertTrue(session.getAllPlanes().isEmpty());

        // With plane finding back on, one plane is reported again, and it is not subsumed.
        session.resume(Config.createDefaultConfig());
        Thread.sleep(110);
        fixture.frame(3, 0);
        assertEquals(1, session.update().getUpdatedPlanes().size());
        assertNull(session.getAllPlanes().iterator().next().getSubsumedBy());
    }
}
