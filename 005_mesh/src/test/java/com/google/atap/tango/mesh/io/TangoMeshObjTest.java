/*
 * Writes meshes from Meshes with TangoMeshObjWriter and reads them back with TangoMeshObjReader in
 * a temporary folder. Each test checks part of the round trip: geometry, colours, texture
 * coordinates, materials and images, the predicted file size, progress reports, or refusal of a
 * file the library did not write.
 */
package com.google.atap.tango.mesh.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.mesh.Meshes;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjReader;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TangoMeshObjTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test gets a fresh folder from the rule, so file names can repeat across tests.
     */
    String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void writtenMeshReadsBackWithItsColoursAndTheSizeItWasExpectedToHave()
            throws IOException {
        TangoMesh mesh = Meshes.square(1.5f);
        TangoMeshObjWriter writer = new TangoMeshObjWriter();
        RoundTrip.Progress progress = new RoundTrip.Progress();
        writer.writeMesh(mesh, path("square.obj"), progress);
        // The size prediction must match the written file byte for byte.
        assertEquals(new File(path("square.obj")).length(), writer.calculateMeshFileSizeInBytes(mesh));
        assertArrayEquals(new long[] {100, 100}, progress.last());

        RoundTrip.Progress reading = new RoundTrip.Progress();
        TangoMesh read = new TangoMeshObjReader().loadMesh(path("square.obj"), reading);
        RoundTrip.assertSameGeometry(mesh, read);
        assertTrue(read.hasColors);
        // Colours come back as four channels, matching the RGBA bytes written.
        assertEquals(4, read.numColorChannels);
        assertArrayEquals(Meshes.bytes(mesh.colors, 16), Meshes.bytes(read.colors, 16));
        assertArrayEquals(new long[] {100, 100}, reading.last());
        assertEquals(1, read.faceGroups.length);
        assertEquals(2, read.faceGroups[0].numFaces);
    }

    @Test
    public void texturedMeshKeepsItsTextureCoordinatesMaterialAndImage() throws IOException {
        TangoMesh mesh = Meshes.texturedSquare();
        new TangoMeshObjWriter().writeMesh(mesh, path("textured.obj"), null);
        // textured.obj brings textured.mtl and textured0.png with it, the image named by the OBJ's
        // base name and the texture index.
        assertTrue(new File(path("textured.mtl")).exists());
        assertTrue(new File(path("textured0.png")).exists());

        TangoMesh read = new TangoMeshObjReader().loadMesh(path("textured.obj"), null);
        RoundTrip.assertSameGeometry(mesh, read);
        assertTrue(read.hasTexCoords);
        assertArrayEquals(Meshes.floats(mesh.texCoords, 8), Meshes.floats(read.texCoords, 8), 0);
        assertTrue(read.hasTextures);
        assertEquals(0, read.faceGroups[0].textureId);
        assertEquals(2, read.textures[0].width);
        assertArrayEquals(Meshes.bytes(mesh.textures[0].data, 12),
                Meshes.bytes(read.textures[0].data, 12));
    }

    @Test
    public void aMissingTextureKeepsTheOthersAtTheirIds() throws IOException {
        TangoMesh mesh = Meshes.twoTexturedFaces();
        new TangoMeshObjWriter().writeMesh(mesh, path("two.obj"), null);
        // Removing the image for texture 0 leaves texture 1's image in place.
        assertTrue(new File(path("two0.png")).delete());
        TangoMesh read = new TangoMeshObjReader().loadMesh(path("two.obj"), null);
        assertEquals(1, read.faceGroups[1].textureId);
        // The missing texture is expected as a zero-width entry at index 0 rather than being
        // dropped, so index 1 still refers to the second image.
        assertEquals(0, read.textures[0].width);
        // Both textures of the source mesh are one object, so textures[1] holds the same pixels as
        // textures[0].
        assertArrayEquals(Meshes.bytes(mesh.textures[1].data, 12),
                Meshes.bytes(read.textures[1].data, 12));
    }

    @Test
    public void textureCoordinatesWithoutATextureAreWrittenAsTheFacesReferToThem()
            throws IOException {
        TangoMesh mesh = Meshes.texturedSquare();
        // Texture coordinates stay flagged while the textures are switched off.
        mesh.hasTextures = false;
        TangoMeshObjWriter writer = new TangoMeshObjWriter();
        writer.writeMesh(mesh, path("uv.obj"), null);
        // The size prediction must also count the texture coordinates in this case.
        assertEquals(new File(path("uv.obj")).length(), writer.calculateMeshFileSizeInBytes(mesh));
        TangoMesh read = new TangoMeshObjReader().loadMesh(path("uv.obj"), null);
        assertTrue(read.hasTexCoords);
        assertArrayEquals(Meshes.floats(mesh.texCoords, 8), Meshes.floats(read.texCoords, 8), 0);
        assertFalse(read.hasTextures);
    }

    @Test
    public void mergedMeshWithoutFaceGroupsIsWrittenWholeAndProgressStartsAgain()
            throws IOException {
        // 15 squares give 60 vertices and 30 faces.
        TangoMesh merged = RoundTrip.squares(15);
        TangoMeshObjWriter writer = new TangoMeshObjWriter();
        // Writing twice with one writer checks that progress starts again at (1, 100) rather than
        // carrying over from the first write.
        for (int i = 0; i < 2; i++) {
            RoundTrip.Progress progress = new RoundTrip.Progress();
            writer.writeMesh(merged, path("merged.obj"), progress);
            assertArrayEquals(new long[] {1, 100}, progress.reports.get(0));
            progress.assertWithinSteps();
        }
        TangoMesh read = new TangoMeshObjReader().loadMesh(path("merged.obj"), null);
        assertEquals(60, read.numVertices);
        // Face 3 is the second triangle of square 1: 0, 2, 3 raised by 4 gives 4, 6, 7.
        assertArrayEquals(new int[] {4, 6, 7}, new int[] {read.faces.get(9), read.faces.get(10),
                read.faces.get(11)});
    }

    @Test
    public void fileNotWrittenByTheLibraryIsRefused() throws IOException {
        try (FileWriter out = new FileWriter(path("foreign.obj"))) {
            // Valid OBJ text for one triangle, yet the reader is expected to refuse it because the
            // library did not write it.
            out.write("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        }
        assertThrows(IOException.class,
                () -> new TangoMeshObjReader().loadMesh(path("foreign.obj"), null));
    }
}
