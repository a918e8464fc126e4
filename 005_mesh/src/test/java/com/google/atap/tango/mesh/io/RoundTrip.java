/*
 * Shared helpers for the OBJ and PLY tests: a listener that keeps every progress report, a builder
 * of merged squares, and a comparison of a written mesh with the one read back.
 */
package com.google.atap.tango.mesh.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.mesh.Meshes;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;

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
            // Throws IndexOutOfBoundsException if no report has arrived.
            return reports.get(reports.size() - 1);
        }

        /** No step passes the total before the final (100, 100). */
        void assertWithinSteps() {
            for (long[] report : reports) {
                assertTrue(report[0] <= report[1]);
            }
            assertArrayEquals(new long[] {100, 100}, last());
        }
    }

    /** Squares at heights 0, 1, 2 and so on, merged into one mesh without face groups. */
    static TangoMesh squares(int count) {
        TangoMesh[] squares = new TangoMesh[count];
        for (int i = 0; i < count; i++) {
            squares[i] = Meshes.square(i);
        }
        // mergeMeshes raises each square's indices by 4 per earlier square, so square i uses
        // vertices 4i to 4i + 3.
        return TangoMeshUtils.mergeMeshes(squares);
    }

    static void assertSameGeometry(TangoMesh expected, TangoMesh actual) {
        assertEquals(expected.numVertices, actual.numVertices);
        assertEquals(expected.numFaces, actual.numFaces);
        // Only the first 12 floats and 6 indices are compared, one square's 4 vertices and 2
        // faces, so for merged meshes only the first square is checked.
        assertArrayEquals(Meshes.floats(expected.vertices, 12), Meshes.floats(actual.vertices, 12),
                1e-6f);
        assertArrayEquals(Meshes.ints(expected.faces, 6), Meshes.ints(actual.faces, 6));
        assertArrayEquals(Meshes.floats(expected.normals, 12), Meshes.floats(actual.normals, 12),
                1e-6f);
        // The read mesh's buffers must come back rewound to 0, so callers can read them relatively
        // from the start.
        assertEquals(0, actual.vertices.position());
        assertEquals(0, actual.faces.position());
    }
}
