package local.arproject.stubs.reconstruction;

import com.google.atap.tango.reconstruction.Tango3dReconstructionImageUtils;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the image natives of tango_java_3d_reconstruction_api: projects point clouds into
 * depth images through the camera intrinsics (16-bit millimetres in native order, the nearest
 * point for each pixel) and swaps the bytes of 16-bit samples.
 */
@Implements(Tango3dReconstructionImageUtils.class)
public class ShadowTango3dReconstructionImageUtils {
    @Implementation
    protected static int nativeConvertPointCloudToDepthImage(TangoCameraIntrinsics camera,
            TangoPointCloudData cloud, TangoImageBuffer image) {
        if (image.width != camera.width || image.height != camera.height
                || image.data.capacity() < image.stride * image.height) {
            return NativeObjects.INVALID;
        }
        ByteBuffer data = image.data.duplicate().order(ByteOrder.nativeOrder());
        for (int i = 0; i < image.stride * image.height; i++) {
            data.put(i, (byte) 0);
        }
        for (int i = 0; i < cloud.numPoints; i++) {
            double x = cloud.points.get(4 * i);
            double y = cloud.points.get(4 * i + 1);
            double z = cloud.points.get(4 * i + 2);
            int u = (int) Math.floor(camera.fx * x / z + camera.cx);
            int v = (int) Math.floor(camera.fy * y / z + camera.cy);
            if (z <= 0 || u < 0 || v < 0 || u >= image.width || v >= image.height) {
                continue;
            }
            int at = v * image.stride + 2 * u;
            int millimetres = (int) Math.min(65535, Math.round(z * 1000));
            int kept = data.getShort(at) & 0xffff;
            if (kept == 0 || millimetres < kept) {
                data.putShort(at, (short) millimetres);
            }
        }
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int nativeSwapEndianness(TangoImageBuffer image) {
        ByteBuffer data = image.data;
        for (int i = 0; i + 1 < data.capacity(); i += 2) {
            byte first = data.get(i);
            data.put(i, data.get(i + 1));
            data.put(i + 1, first);
        }
        return NativeObjects.SUCCESS;
    }
}
