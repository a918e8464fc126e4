/*
 * Exercises TangoMeshUtils on hand-built meshes from Meshes: colour and bounds summaries, merging,
 * RGB and RGBA repacking, and release of the native handle. The release test relies on
 * ShadowTangoMeshUtils recording each handle passed to release.
 */
package com.google.atap.tango.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import local.arproject.stubs.mesh.ShadowTangoMeshUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TangoMeshUtilsTest {

    @Test
    public void averageColorAndBoundingBoxComeFromTheMesh() {
        TangoMesh mesh = Meshes.square(2);
        // Red, green, blue and white average to 127.5 of 255 per channel, which is 0.5; alpha
        // stays 1.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f, 1}, TangoMeshUtils.getAverageColor(mesh),
                1e-6f);
        // The box is the minimum corner then the maximum corner; a flat square at z = 2 gives 0,
        // 0, 2 and 1, 1, 2.
        assertArrayEquals(new float[] {0, 0, 2, 1, 1, 2}, TangoMeshUtils.getMeshBoundingBox(mesh),
                0);
        mesh.hasColors = false;
        assertArrayEquals(new float[] {0, 0, 0, 1}, TangoMeshUtils.getAverageColor(mesh), 0);
        // Without colours opaque black is expected, and an empty mesh gives six zeros.
        assertArrayEquals(new float[6], TangoMeshUtils.getMeshBoundingBox(new TangoMesh()), 0);
    }

    @Test
    public void mergeJoinsTheMeshesAndRaisesTheLaterIndices() {
        TangoMesh[] meshes = {Meshes.square(0), null, Meshes.square(1)};
        // Merging twice from the same array checks that the first merge leaves the inputs usable;
        // the null entry is skipped.
        for (int round = 0; round < 2; round++) {
            TangoMesh merged = TangoMeshUtils.mergeMeshes(meshes);
            assertEquals(8, merged.numVertices);
            assertEquals(4, merged.numFaces);
            // The second square's indices are raised by 4, the first square's vertex count: 0, 1,
            // 2 becomes 4, 5, 6.
            assertArrayEquals(new int[] {0, 1, 2, 0, 2, 3, 4, 5, 6, 4, 6, 7},
                    Meshes.ints(merged.faces, 12));
            // Index 4 × 3 + 2 is the z of vertex 4, the first vertex of the square at height 1.
            assertEquals("round " + round, 1f, merged.vertices.get(4 * 3 + 2), 0);
            assertTrue(merged.hasColors && merged.hasNormals);
            assertArrayEquals(new float[] {0, 0, 0, 1, 1, 1},
                    TangoMeshUtils.getMeshBoundingBox(merged), 0);
            // The second mesh's 16 colour bytes follow the first mesh's 16 in the merged buffer.
            assertArrayEquals(Meshes.bytes(meshes[2].colors, 16),
                    Arrays.copyOfRange(Meshes.bytes(merged.colors, 32), 16, 32));
        }
        assertNull("textured meshes are refused",
                TangoMeshUtils.mergeMeshes(new TangoMesh[] {Meshes.texturedSquare()}));

        // Normals and colours are taken from the meshes that flag them.
        TangoMesh plain = Meshes.square(1);
        plain.hasNormals = false;
        // With this buffer null, the merge must not read normals from a mesh that does not flag
        // them.
        plain.normalsByteBuffer = null;
        plain.hasColors = false;
        TangoMesh merged = TangoMeshUtils.mergeMeshes(new TangoMesh[] {Meshes.square(0), plain});
        assertEquals(8, merged.numVertices);
        assertArrayEquals(Meshes.floats(meshes[0].normals, 12), Meshes.floats(merged.normals, 12),
                0);
        assertArrayEquals(Meshes.bytes(meshes[0].colors, 16), Meshes.bytes(merged.colors, 16));
    }

    @Test
    public void rgbAndRgbaRepackEachPixel() {
        ByteBuffer rgb = ByteBuffer.allocateDirect(6);
        rgb.put(new byte[] {1, 2, 3, 4, 5, 6});
        // Two pixels in one row; each gains an alpha of 255, which reads as -1 as a signed byte.
        ByteBuffer rgba = TangoMeshUtils.convertRGBtoRGBA(rgb, 2, 1);
        assertArrayEquals(new byte[] {1, 2, 3, -1, 4, 5, 6, -1}, Meshes.bytes(rgba, 8));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6},
                Meshes.bytes(TangoMeshUtils.convertRGBAtoRGB(rgba, 2, 1), 6));
        // A zero width or height gives null in either direction.
        assertNull(TangoMeshUtils.convertRGBtoRGBA(rgb, 0, 1));
        assertNull(TangoMeshUtils.convertRGBAtoRGB(rgba, 2, 0));
    }

    @Test
    public void resetReleasesTheNativeMeshOnce() {
        TangoMesh mesh = Meshes.square(0);
        mesh.mNativeHandle = 42;
        mesh.resetMesh();
        // The second reset must not release handle 42 again.
        mesh.resetMesh();
        TangoMesh released = Meshes.square(0);
        released.mNativeHandle = 43;
        TangoMeshUtils.releaseMesh(released);
        // resetMesh after releaseMesh must not release 43 a second time.
        released.resetMesh();
        assertEquals(Arrays.asList(42L, 43L), ShadowTangoMeshUtils.releasedHandles());
        assertEquals(0, mesh.getNativeHandle());
        assertEquals(0, mesh.numVertices);
        assertFalse(mesh.hasColors);
    }
}
