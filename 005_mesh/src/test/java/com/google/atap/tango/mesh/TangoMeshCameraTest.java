/*
 * Checks that a TangoMeshCamera written to a Parcel and read back through CREATOR keeps both the
 * fields set here and those it started with.
 */
package com.google.atap.tango.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TangoMeshCameraTest {
    @Test
    public void cameraSurvivesAParcel() {
        TangoMeshCamera camera = new TangoMeshCamera();
        camera.flags = 3;
        camera.isOrthographic = true;
        camera.fov = 60;
        camera.viewMatrix[12] = 2.5f;
        Parcel parcel = Parcel.obtain();
        camera.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TangoMeshCamera copy = TangoMeshCamera.CREATOR.createFromParcel(parcel);
        assertEquals(3, copy.flags);
        assertTrue(copy.isOrthographic);
        assertEquals(60, copy.fov, 0);
        // focalDistance is never set here, yet the copy is expected to hold 5.
        assertEquals(5, copy.focalDistance, 0);
        assertArrayEquals(camera.viewMatrix, copy.viewMatrix, 0);
        // Entry 0 is untouched, so the copy is expected to keep the 1 the matrix began with.
        assertEquals(1, copy.viewMatrix[0], 0);
    }
}
