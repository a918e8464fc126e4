package local.arproject.stubs.reconstruction;

import com.google.atap.tangoservice.experimental.TangoImageBuffer;

/**
 * Part of the stand-in for tango_java_3d_reconstruction_api: colours of camera images, NV21
 * (format 17, BT.601) or RGB (format 3).
 */
final class Colors {
    private Colors() {
    }

    static int[] rgb(TangoImageBuffer image, int x, int y) {
        if (image.format == 3) {
            int at = y * image.stride + x * 3;
            return new int[] {image.data.get(at) & 0xff, image.data.get(at + 1) & 0xff,
                    image.data.get(at + 2) & 0xff};
        }
        double luma = image.data.get(y * image.stride + x) & 0xff;
        int chroma = image.height * image.stride + (y / 2) * image.stride + (x / 2) * 2;
        double v = (image.data.get(chroma) & 0xff) - 128;
        double u = (image.data.get(chroma + 1) & 0xff) - 128;
        return new int[] {clamp(luma + 1.402 * v), clamp(luma - 0.344136 * u - 0.714136 * v),
                clamp(luma + 1.772 * u)};
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
