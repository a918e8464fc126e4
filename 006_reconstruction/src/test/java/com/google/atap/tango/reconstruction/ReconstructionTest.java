/*
 * Exercises the core reconstruction. Point clouds and depth images are integrated at default poses
 * into 0.8 m segments, and the test then reads their grid and mesh bounds, meshes and colours,
 * decimates planes, and clears and releases the state. The static helpers build clouds, a 4 x 4
 * camera, printable index lists and reconstructions with a given maximum depth; the other
 * reconstruction tests in this package use them too.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Voxels are 5 cm, segments 16 voxels (0.8 m) a side; poses are the identity, so camera
 * coordinates are world coordinates.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconstructionTest {
    static final TangoPoseData ORIGIN = new TangoPoseData();

    /**
     * Takes x, y, z triples, and length / 3 rounds down, so trailing values that don't make a full
     * triple are dropped. Each point is stored as four floats with 1 as the fourth; for example,
     * 12 values give 4 points in a 16-float buffer.
     */
    static TangoPointCloudData cloud(double time, float... xyz) {
        TangoPointCloudData cloud = new TangoPointCloudData();
        cloud.timestamp = time;
        cloud.numPoints = xyz.length / 3;
        cloud.points = FloatBuffer.allocate(cloud.numPoints * 4);
        for (int i = 0; i < cloud.numPoints; i++) {
            cloud.points.put(xyz, 3 * i, 3).put(1);
        }
        return cloud;
    }

    /** A 4 x 4 camera with 2 px focal lengths, centred. */
    static TangoCameraIntrinsics camera() {
        TangoCameraIntrinsics camera = new TangoCameraIntrinsics();
        camera.width = camera.height = 4;
        camera.fx = camera.fy = camera.cx = camera.cy = 2;
        return camera;
    }

    /**
     * Arrays.toString turns each index into text such as [0, 0, 1], so lists compare by value
     * rather than by array identity.
     */
    static List<String> indices(List<int[]> indices) {
        List<String> out = new ArrayList<>();
        indices.forEach(index -> out.add(Arrays.toString(index)));
        return out;
    }

    static Tango3dReconstruction reconstruction(double maxDepth) {
        Tango3dReconstructionConfig config = new Tango3dReconstructionConfig();
        config.putDouble(Tango3dReconstructionConfig.MAX_DEPTH, maxDepth);
        return new Tango3dReconstruction(config);
    }

    @Test
    public void pointsAndDepthImagesFillSegmentsThatGiveMeshes() {
        Tango3dReconstruction reconstruction = reconstruction(3.5);
        TangoImageBuffer grey = new TangoImageBuffer(4, 4, 4, 0, 1, 17,
                ByteBuffer.allocateDirect(24), 0);
        // The first 16 bytes, one per pixel of the 4 x 4 image, are 200 and the 8 after them are
        // 128; the mesh colour later reads 200.
        for (int i = 0; i < 24; i++) {
            grey.data.put(i, (byte) (i < 16 ? 200 : 128));
        }
        reconstruction.setColorCameraCalibration(camera());
        // x 0.01 and 0.06 lie in voxels 0 and 1 of segment (0, 0, 1), with z 1.01 giving segment z
        // 1. x 0.81 is in segment (1, 0, 1). The point at z 9 is past the 3.5 m maximum depth and
        // adds nothing.
        assertEquals(Arrays.asList("[0, 0, 1]", "[1, 0, 1]"), indices(reconstruction.update(
                cloud(1, 0.01f, 0.01f, 1.01f, 0.06f, 0.01f, 1.01f, 0.81f, 0.01f, 1.01f, 0, 0, 9),
                ORIGIN, grey,
                ORIGIN)));
        reconstruction.setDepthCameraCalibration(camera());
        TangoImageBuffer depth = new TangoImageBuffer(4, 4, 8, 0, 1, 0,
                ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()), 0);
        // Offset 20 is pixel (2, 2), the image centre, where 1010 mm unprojects to (0, 0, 1.01).
        // Only segment (0, 0, 1) is updated, though both segments stay active.
        depth.data.putShort(2 * 8 + 2 * 2, (short) 1010);
        assertEquals(Arrays.asList("[0, 0, 1]"), indices(reconstruction.update(depth, ORIGIN)));
        assertEquals(Arrays.asList("[0, 0, 1]", "[1, 0, 1]"),
                indices(reconstruction.getActiveIndices()));

        float[] min = new float[3];
        float[] max = new float[3];
        // Grid bounds are the index times 0.8 m: (1, 0, 1) spans 0.8 to 1.6 in x and z, and 0 to
        // 0.8 in y.
        reconstruction.getGridSegmentBoundingBox(new int[] {1, 0, 1}, min, max);
        assertArrayEquals(new float[] {0.8f, 0, 0.8f, 1.6f, 0.8f, 1.6f},
                new float[] {min[0], min[1], min[2], max[0], max[1], max[2]}, 1e-6f);
        reconstruction.getMeshSegmentBoundingBox(new int[] {0, 0, 1}, min, max);
        assertArrayEquals("two voxels side by side",
                new float[] {0, 0, 1, 0.1f, 0.05f, 1.05f},
                new float[] {min[0], min[1], min[2], max[0], max[1], max[2]}, 1e-6f);

        TangoMesh segment = reconstruction.extractMeshSegment(new int[] {0, 0, 1});
        // Two adjoining cubes have 10 outer squares, each with two triangles and four unshared
        // vertices: 20 faces and 40 vertices. The single voxel of (1, 0, 1) adds 6 squares and 12
        // faces, for 32 faces in all.
        assertEquals("ten outer faces", 20, segment.numFaces);
        assertEquals(40, segment.numVertices);
        assertArrayEquals(new int[] {0, 0, 1}, segment.index);
        assertEquals("coloured from the grey image", 200, segment.colors.get(0) & 0xff);
        assertEquals(32, reconstruction.extractMesh(Arrays.asList(new int[] {0, 0, 1},
                new int[] {1, 0, 1})).numFaces);
        TangoMesh full = reconstruction.extractFullMesh();
        assertEquals(32, full.numFaces);
        // Before decimation the full mesh has 64 vertices, 4 per square. Decimating merges 8 of
        // them while keeping all 32 faces.
        reconstruction.decimatePlanes(full);
        assertEquals("shared corners of level faces joined", 56, full.numVertices);
        assertEquals(32, full.numFaces);

        reconstruction.clear();
        assertTrue(reconstruction.getActiveIndices().isEmpty());
        // After release, any further call fails with AssertionFailedError rather than a
        // reconstruction exception.
        reconstruction.release();
        assertThrows(AssertionFailedError.class, reconstruction::extractFullMesh);
    }

    @Test
    public void indicesThatDoNotFitTheBufferAreRefused() {
        // Point i lands in its own segment: x index i % 10, y index i / 10 % 10 and z index i /
        // 100, with each coordinate 0.01 m inside a 0.8 m segment. So 1000 points mark 1000
        // distinct segments.
        float[] points = new float[3 * 1000];
        for (int i = 0; i < 1000; i++) {
            points[3 * i] = 0.8f * (i % 10) + 0.01f;
            points[3 * i + 1] = 0.8f * (i / 10 % 10) + 0.01f;
            points[3 * i + 2] = 0.8f * (i / 100) + 0.01f;
        }
        // A 100 m maximum depth keeps the deepest points, near z 7.2 m, in range.
        Tango3dReconstruction reconstruction = reconstruction(100);
        // 2997 floats are 999 points, and their 999 indices are returned; all 1000 points make the
        // update throw.
        assertEquals(999, reconstruction.update(cloud(1, Arrays.copyOf(points, 2997)), ORIGIN)
                .size());
        assertThrows(TangoMeshProcessingException.class,
                () -> reconstruction.update(cloud(2, points), ORIGIN));
    }

    @Test
    public void calibrationIsRescaledInPlace() {
        TangoCameraIntrinsics camera = camera();
        // Width goes from 4 to 8 and height from 4 to 2, so fx and cx double to 4 while fy and cy
        // halve to 1. The camera object passed in is itself changed.
        Tango3dReconstruction.rescaleCalibration(8, 2, camera);
        assertArrayEquals(new double[] {8, 2, 4, 1, 4, 1}, new double[] {camera.width,
                camera.height, camera.fx, camera.fy, camera.cx, camera.cy}, 0);
    }
}
