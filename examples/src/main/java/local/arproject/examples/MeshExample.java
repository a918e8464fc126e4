/*
 * Builds a coloured tetrahedron with four vertices and four faces in direct, native-order buffers
 * and prints its counts, bounding box and average colour. It writes the mesh as OBJ and as PLY,
 * reads each file back and prints the same summary, so any loss in a format shows as a changed
 * line. Last, it merges the mesh with a second tetrahedron 2 m along x.
 */
package local.arproject.examples;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjReader;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjWriter;
import com.google.atap.tango.mesh.io.ply.TangoMeshPlyReader;
import com.google.atap.tango.mesh.io.ply.TangoMeshPlyWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Mesh utilities and I/O (005): a coloured mesh written as OBJ and PLY, read back, merged. */
public final class MeshExample {
    private MeshExample() {
    }

    /** A coloured tetrahedron standing on the floor at the given offset. */
    static TangoMesh tetrahedron(float offsetX) {
        TangoMesh mesh = new TangoMesh();
        mesh.numVertices = 4;
        mesh.numFaces = 4;
        // 4 vertices × 3 floats × 4 bytes = 48 bytes, viewed as floats on the next line.
        mesh.verticesByteBuffer = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder());
        mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
        // Three vertices lie at y = 0; the apex is at y = 1 above (offsetX + 0.3, 0.3).
        mesh.vertices.put(new float[] {offsetX, 0, 0, offsetX + 1, 0, 0, offsetX, 0, 1,
                offsetX + 0.3f, 1, 0.3f});
        mesh.facesByteBuffer = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder());
        mesh.faces = mesh.facesByteBuffer.asIntBuffer();
        // Four triangles given as vertex-index triples: 12 ints in the 48-byte buffer.
        mesh.faces.put(new int[] {0, 2, 1, 0, 1, 3, 1, 2, 3, 2, 0, 3});
        mesh.colors = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.nativeOrder());
        // RGBA, one opaque colour per vertex: red, green, blue and light grey.
        mesh.colors.put(new byte[] {(byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255,
                0, 0, (byte) 255, (byte) 255, (byte) 200, (byte) 200, (byte) 200, (byte) 255});
        // Rewinds so that readers of colors start at the first vertex's colour, not at the end
        // left by put.
        mesh.colors.rewind();
        mesh.hasColors = true;
        return mesh;
    }

    static void print(String label, TangoMesh mesh) {
        System.out.println(label + ": " + mesh.numVertices + " vertices, " + mesh.numFaces
                + " faces, bounding box " + Arrays.toString(TangoMeshUtils.getMeshBoundingBox(mesh))
                + ", average colour " + Arrays.toString(TangoMeshUtils.getAverageColor(mesh)));
    }

    public static void run(File folder) throws IOException {
        TangoMesh mesh = tetrahedron(0);
        print("built", mesh);

        String obj = new File(folder, "tetrahedron.obj").getPath();
        new TangoMeshObjWriter().writeMesh(mesh, obj,
                (current, total) -> System.out.print(current == total ? "OBJ written\n" : ""));
        print("read from OBJ", new TangoMeshObjReader().loadMesh(obj, null));

        String ply = new File(folder, "tetrahedron.ply").getPath();
        new TangoMeshPlyWriter().writeMesh(mesh, ply, null);
        System.out.println("PLY written, " + new File(ply).length() + " bytes");
        print("read from PLY", new TangoMeshPlyReader().loadMesh(ply, null));

        // The two inputs span x 0..1 and 2..3, so a merged box covering both reaches from 0 to 3.
        print("merged with a copy 2 m along x",
                TangoMeshUtils.mergeMeshes(new TangoMesh[] {mesh, tetrahedron(2)}));
    }
}
