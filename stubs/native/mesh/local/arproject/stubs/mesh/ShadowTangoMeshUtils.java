/*
 * Each method works only on the mesh and buffers it is given, except releaseTangoMesh, which
 * records the handle in a static list that tests read through releasedHandles and that the
 * @Resetter empties between tests. Colour averaging counts a missing alpha as 1 and divides by at
 * least 1, so an empty mesh gives all four channels as 0.
 */
package local.arproject.stubs.mesh;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native library tango_java_mesh_lib behind TangoMeshUtils, as a Robolectric
 * shadow: it computes colour averages, bounding boxes, pixel repacking and face merges itself.
 * Like native code, it reads and writes buffers by absolute index, whatever their positions.
 */
@Implements(TangoMeshUtils.class)
public class ShadowTangoMeshUtils {
    private static final List<Long> sReleasedHandles = new ArrayList<>();

    /** Native handles given back through releaseTangoMesh, in order. */
    public static List<Long> releasedHandles() {
        return sReleasedHandles;
    }

    @Resetter
    public static void reset() {
        sReleasedHandles.clear();
    }

    /** RGBA average of the vertex colours, each channel in 0..1; three channels mean opaque. */
    @Implementation
    protected static float[] getNativeAvgColor(TangoMesh mesh) {
        float[] sum = new float[4];
        int channels = mesh.numColorChannels;
        for (int i = 0; i < mesh.numVertices; i++) {
            for (int c = 0; c < 4; c++) {
                sum[c] += c < channels ? (mesh.colors.get(i * channels + c) & 0xff) / 255f : 1f;
            }
        }
        for (int c = 0; c < 4; c++) {
            sum[c] /= Math.max(mesh.numVertices, 1);
        }
        return sum;
    }

    /** Minimum then maximum x, y and z of the vertices. */
    @Implementation
    protected static float[] getNativeMeshBbx(TangoMesh mesh) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < mesh.numVertices * 3; i++) {
            float value = mesh.vertices.get(i);
            box[i % 3] = Math.min(box[i % 3], value);
            box[3 + i % 3] = Math.max(box[3 + i % 3], value);
        }
        return box;
    }

    @Implementation
    protected static void convertNativeRGBtoRGBA(ByteBuffer input, ByteBuffer output,
                                                 int width, int height) {
        repack(input, 3, output, 4, width * height);
    }

    @Implementation
    protected static void convertNativeRGBAtoRGB(ByteBuffer input, ByteBuffer output,
                                                 int width, int height) {
        repack(input, 4, output, 3, width * height);
    }

    private static void repack(ByteBuffer input, int inChannels, ByteBuffer output,
                               int outChannels, int pixels) {
        for (int p = 0; p < pixels; p++) {
            for (int c = 0; c < outChannels; c++) {
                output.put(p * outChannels + c,
                        c < inChannels ? input.get(p * inChannels + c) : (byte) 0xff);
            }
        }
    }

    /** Copies the source indices to the target from faceOffset, each raised by indexOffset. */
    @Implementation
    protected static void nativeMergeFaces(ByteBuffer source, int sourceFaceLen,
                                           ByteBuffer target, int faceOffset, int indexOffset) {
        for (int i = 0; i < sourceFaceLen; i++) {
            target.putInt((faceOffset + i) * 4, source.getInt(i * 4) + indexOffset);
        }
    }

    @Implementation
    protected static int releaseTangoMesh(long meshHandle) {
        sReleasedHandles.add(meshHandle);
        return 0;
    }
}
