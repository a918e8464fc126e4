/*
 * Runs the same round trips as the OBJ tests through TangoMeshPlyWriter and TangoMeshPlyReader.
 * They cover exact size prediction, colours, texture coordinates and groups, a missing image, the
 * texnumber header, merged meshes, and refusal of a non-PLY file.
 */
package com.google.atap.tango.mesh.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.mesh.Meshes;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.io.ply.TangoMeshPlyReader;
import com.google.atap.tango.mesh.io.ply.TangoMeshPlyWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TangoMeshPlyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void writtenMeshReadsBackWithItsColoursAndTheSizeItWasExpectedToHave()
            throws IOException {
        // A negative height checks that signed coordinates survive the file.
        TangoMesh mesh = Meshes.square(-2);
        TangoMeshPlyWriter writer = new TangoMeshPlyWriter();
        RoundTrip.Progress progress = new RoundTrip.Progress();
        writer.writeMesh(mesh, path("square.ply"), progress);
        assertEquals(new File(path("square.ply")).length(), writer.calculateMeshFileSizeInBytes(mesh));
        assertArrayEquals(new long[] {100, 100}, progress.last());

        TangoMeshPlyReader reader = new TangoMeshPlyReader();
        // Loading twice with one reader checks that nothing from the first load carries into the
        // second.
        for (int i = 0; i < 2; i++) {
            RoundTrip.Progress reading = new RoundTrip.Progress();
            TangoMesh read = reader.loadMesh(path("square.ply"), reading);
            RoundTrip.assertSameGeometry(mesh, read);
            assertArrayEquals(Meshes.bytes(mesh.colors, 16), Meshes.bytes(read.colors, 16));
            // Reading reports run from a first to a last step of a total of 14 here, rather than
            // ending at (100, 100) as writing does.
            assertArrayEquals(new long[] {1, 14}, reading.reports.get(0));
            assertArrayEquals(new long[] {14, 14}, reading.last());
        }
    }

    @Test
    public void texturedMeshKeepsItsTextureCoordinatesGroupsAndImage() throws IOException {
        TangoMesh mesh = Meshes.texturedSquare();
        TangoMeshPlyWriter writer = new TangoMeshPlyWriter();
        writer.writeMesh(mesh, path("textured.ply"), null);
        // Only the image file is asserted here, not a material file.
        assertTrue(new File(path("textured0.png")).exists());

        TangoMesh read = new TangoMeshPlyReader().loadMesh(path("textured.ply"), null);
        RoundTrip.assertSameGeometry(mesh, read);
        // The texture-coordinate view must also come back rewound.
        assertEquals(0, read.texCoords.position());
        assertArrayEquals(Meshes.floats(mesh.texCoords, 8), Meshes.floats(read.texCoords, 8), 0);
        assertEquals(0, read.faceGroups[0].textureId);
        // Both faces come back in one group using texture 0.
        assertEquals(2, read.faceGroups[0].numFaces);
        assertArrayEquals(Meshes.bytes(mesh.textures[0].data, 12),
                Meshes.bytes(read.textures[0].data, 12));
    }

    @Test
    public void aMissingTextureKeepsTheOthersAtTheirIds() throws IOException {
        TangoMesh mesh = Meshes.twoTexturedFaces();
        new TangoMeshPlyWriter().writeMesh(mesh, path("two.ply"), null);
        // With two0.png gone, both groups are still expected and texture 0 becomes a zero-width
        // entry.
        assertTrue(new File(path("two0.png")).delete());
        TangoMesh read = new TangoMeshPlyReader().loadMesh(path("two.ply"), null);
        assertEquals(2, read.faceGroups.length);
        assertEquals(0, read.textures[0].width);
        // textures[1] of the source shares its pixel data with textures[0].
        assertArrayEquals(Meshes.bytes(mesh.textures[1].data, 12),
                Meshes.bytes(read.textures[1].data, 12));
    }

    @Test
    public void textureCoordinatesWithoutATextureDeclareTheirTextureNumbers() throws IOException {
        TangoMesh mesh = Meshes.texturedSquare();
        // Texture coordinates stay flagged while the textures are switched off.
        mesh.hasTextures = false;
        TangoMeshPlyWriter writer = new TangoMeshPlyWriter();
        writer.writeMesh(mesh, path("uv.ply"), null);
        assertEquals(new File(path("uv.ply")).length(), writer.calculateMeshFileSizeInBytes(mesh));
        // ISO-8859-1 maps each byte to one character, so the whole file, header and any binary
        // body, decodes without error and contains can search the header text.
        String header = new String(java.nio.file.Files.readAllBytes(new File(path("uv.ply"))
                .toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        // texnumber is expected as the last property before end_header even with textures switched
        // off.
        assertTrue(header.contains("property int texnumber\nend_header"));
    }

    @Test
    public void mergedMeshWithoutFaceGroupsIsWrittenWholeWithinItsSteps() throws IOException {
        TangoMesh merged = RoundTrip.squares(15);
        RoundTrip.Progress progress = new RoundTrip.Progress();
        // The merged mesh has no face groups, yet all 30 faces must still be written.
        new TangoMeshPlyWriter().writeMesh(merged, path("merged.ply"), progress);
        progress.assertWithinSteps();
        TangoMesh read = new TangoMeshPlyReader().loadMesh(path("merged.ply"), null);
        assertEquals(30, read.numFaces);
        // Index 11 is the last of face 3, the second triangle of square 1: 3 raised by 4 is 7.
        assertEquals(7, read.faces.get(11));
    }

    @Test
    public void fileThatIsNotPlyIsRefused() throws IOException {
        try (FileWriter out = new FileWriter(path("other.ply"))) {
            // PLY files begin with the line ply, so this text must make the reader throw rather
            // than return a mesh.
            out.write("solid mesh\n");
        }
        assertThrows(IOException.class,
                () -> new TangoMeshPlyReader().loadMesh(path("other.ply"), null));
    }
}
