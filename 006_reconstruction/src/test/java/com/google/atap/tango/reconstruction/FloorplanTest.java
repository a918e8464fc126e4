/*
 * Checks floor-plan extraction. Points fed to updateFloorplan mark cells, and levels are found by
 * height. Polygons are then read for all cells, for one cell, or for one selected level until the
 * level estimator is reset.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Heights are z; a floor plan cell is a 0.8 m square column. */
@RunWith(RobolectricTestRunner.class)
public class FloorplanTest {
    @Test
    public void floorPlanPolygonsAndLevelsComeFromTheCellsSeen() {
        Tango3dReconstruction reconstruction = ReconstructionTest.reconstruction(10);
        // x and y are divided by 0.8 m: the first two points fall in cell (0, 0) and the third, at
        // x 1.01, in (1, 0).
        List<int[]> cells = reconstruction.updateFloorplan(ReconstructionTest.cloud(1,
                0.01f, 0.01f, 0.01f, 0.51f, 0.21f, 0.01f, 1.01f, 0.01f, 3.01f),
                ReconstructionTest.ORIGIN);
        assertEquals(Arrays.asList("[0, 0]", "[1, 0]"), ReconstructionTest.indices(cells));

        List<TangoFloorplanLevel> levels = reconstruction.extractFloorplanLevels();
        assertEquals(2, levels.size());
        // Each level is one 5 cm voxel thick: z 0.01 lies in 0 to 0.05, and z 3.01 lies in 3.00 to
        // 3.05.
        assertArrayEquals(new float[] {0, 0.05f, 3, 3.05f}, new float[] {levels.get(0).minZ,
                levels.get(0).maxZ, levels.get(1).minZ, levels.get(1).maxZ}, 1e-6f);

        List<TangoPolygon> all = reconstruction.extractFloorplan();
        assertEquals(2, all.size());
        TangoPolygon first = reconstruction.extractFloorplanSegment(new int[] {0, 0}).get(0);
        assertTrue(first.isClosed);
        assertEquals(TangoPolygon.TANGO_3DR_LAYER_SPACE, first.layer);
        // The polygon spans the voxel columns of both low points. x runs up to 0.55, the far side
        // of the voxel holding 0.51, and y up to 0.25 for 0.21, so the area is 0.55 * 0.25 =
        // 0.1375.
        assertEquals(0.55 * 0.25, first.area, 1e-6);
        assertEquals("TangoPolygon[closed,0,0.1375|(0.0,0.0),(0.55,0.0),(0.55,0.25),(0.0,0.25),]",
                first.toString().replaceAll("(\\\\d\\\\.\\\\d{4})\\\\d+", "$1"));

        // With the upper level selected, only the polygon starting at x 1.0, the voxel edge below
        // 1.01, is left, and cell (0, 0) yields nothing.
        reconstruction.selectFloorplanLevel(levels.get(1));
        List<TangoPolygon> upstairs = reconstruction.extractFloorplan();
        assertEquals(1, upstairs.size());
        assertEquals(1.0f, upstairs.get(0).vertices2d.get(0)[0], 1e-6f);
        assertTrue(reconstruction.extractFloorplanSegment(new int[] {0, 0}).isEmpty());
        // Resetting the estimator drops the selection, which brings both polygons back.
        reconstruction.resetFloorplanLevelsEstimator();
        assertEquals(2, reconstruction.extractFloorplan().size());
    }
}
