package com.google.atap.tango.mesh.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.atap.tango.mesh.Meshes;
import com.google.atap.tango.mesh.TangoMesh;

import java.util.ArrayList;
import java.util.List;

/** Checks shared by the OBJ and PLY round trips. */
final class RoundTrip {
    private RoundTrip() {
    }

    /** Records every progress report. */
    static final class Progress implements TangoMeshIOProgressListener {
        final List<long[]> reports = new ArrayList<>();

        @Override
        public void onProgress(long current, long total) {
            reports.add(new long[] {current, total});
        }

        long[] last() {
            return reports.get(reports.size() - 1);
        }
    }

    static void assertSameGeometry(TangoMesh expected, TangoMesh actual) {
        assertEquals(expected.numVertices, actual.numVertices);
        assertEquals(expected.numFaces, actual.numFaces);
        assertArrayEquals(Meshes.floats(expected.vertices, 12), Meshes.floats(actual.vertices, 12),
                1e-6f);
        assertArrayEquals(Meshes.ints(expected.faces, 6), Meshes.ints(actual.faces, 6));
        assertArrayEquals(Meshes.floats(expected.normals, 12), Meshes.floats(actual.normals, 12),
                1e-6f);
        assertEquals(0, actual.vertices.position());
        assertEquals(0, actual.faces.position());
    }
}
