package local.arproject.stubs.reconstruction;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in for the native library tango_java_3d_reconstruction_api: the handles of
 * its native objects, its status codes and what its parts share.
 */
public final class NativeObjects {
    public static final int SUCCESS = 0;
    public static final int INVALID = -1;
    public static final int INSUFFICIENT_SPACE = -2;
    public static final int ERROR = -3;

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();

    private NativeObjects() {
    }

    /**
     * Handles here are keys into a map on the Java heap, counted up from 1 and not reused after
     * remove, whereas the library's own handles refer to objects it keeps in native memory.
     */
    public static long register(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    /** The object of the handle if it is of the type, else null. */
    public static <T> T get(long handle, Class<T> type) {
        Object object = OBJECTS.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static int remove(long handle) {
        return OBJECTS.remove(handle) != null ? SUCCESS : INVALID;
    }

    /** Rotates then translates the point by the pose. */
    public static double[] transform(TangoPoseData pose, double[] point) {
        double[] out = rotate(pose.rotation, point, false);
        for (int i = 0; i < 3; i++) {
            out[i] += pose.translation[i];
        }
        return out;
    }

    /** The point in the pose's own frame. */
    public static double[] inverseTransform(TangoPoseData pose, double[] point) {
        double[] moved = new double[3];
        for (int i = 0; i < 3; i++) {
            moved[i] = point[i] - pose.translation[i];
        }
        return rotate(pose.rotation, moved, true);
    }

    private static double[] rotate(double[] q, double[] v, boolean inverse) {
        double qx = inverse ? -q[0] : q[0], qy = inverse ? -q[1] : q[1];
        double qz = inverse ? -q[2] : q[2], qw = q[3];
        double cx = 2 * (qy * v[2] - qz * v[1]);
        double cy = 2 * (qz * v[0] - qx * v[2]);
        double cz = 2 * (qx * v[1] - qy * v[0]);
        return new double[] {v[0] + qw * cx + (qy * cz - qz * cy),
                v[1] + qw * cy + (qz * cx - qx * cz), v[2] + qw * cz + (qx * cy - qy * cx)};
    }

    static ByteBuffer direct(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /** Fills the mesh's buffers, as the native side hands a mesh over; null parts stay unset. */
    public static void fillMesh(TangoMesh mesh, float[] vertices, int[] faces, float[] normals,
                                byte[] colors, float[] texCoords) {
        mesh.numVertices = vertices.length / 3;
        mesh.numFaces = faces.length / 3;
        mesh.verticesByteBuffer = direct(vertices.length * 4);
        mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer().put(vertices);
        mesh.vertices.rewind();
        mesh.facesByteBuffer = direct(faces.length * 4);
        mesh.faces = mesh.facesByteBuffer.asIntBuffer().put(faces);
        mesh.faces.rewind();
        mesh.hasNormals = normals != null;
        if (normals != null) {
            mesh.normalsByteBuffer = direct(normals.length * 4);
            mesh.normals = mesh.normalsByteBuffer.asFloatBuffer().put(normals);
            mesh.normals.rewind();
        }
        mesh.hasColors = colors != null;
        if (colors != null) {
            mesh.numColorChannels = 4;
            mesh.colors = direct(colors.length).put(colors);
            mesh.colors.rewind();
        }
        mesh.hasTexCoords = texCoords != null;
        if (texCoords != null) {
            mesh.texCoordsByteBuffer = direct(texCoords.length * 4);
            mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer().put(texCoords);
            mesh.texCoords.rewind();
        }
    }

    public static float[] floats(java.nio.FloatBuffer buffer, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.get(i);
        }
        return values;
    }

    public static int[] ints(java.nio.IntBuffer buffer, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.get(i);
        }
        return values;
    }
}
