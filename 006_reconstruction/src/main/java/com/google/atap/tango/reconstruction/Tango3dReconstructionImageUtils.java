package com.google.atap.tango.reconstruction;

import android.graphics.ImageFormat;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import junit.framework.Assert;

/**
 * Utilities to help deal with Tango 3D reconstruction images.
 */
public class Tango3dReconstructionImageUtils {
    static {
        // The library is loaded when the class is initialized, so the native methods below are
        // bound before any of them can run.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Returns a {@code TangoImageBuffer} which holds a depth image that matches
     * the dimensions given in {@code cameraIntrinsics}, with two bytes per pixel.
     * The timestamp is not set.
     *
     * @param cameraIntrinsics Valid camera intrinsics.
     * @return a {@code TangoImageBuffer} with no timestamp.
     */
    public static TangoImageBuffer createDepthImageForCamera(
            TangoCameraIntrinsics cameraIntrinsics) {
        Assert.assertNotNull(cameraIntrinsics);
        // The image uses two bytes per pixel. For 640 x 480 the stride is 1280 bytes and the
        // buffer 614400 bytes. allocateDirect gives memory that native code can address directly,
        // with the position starting at 0.
        return new TangoImageBuffer(
            cameraIntrinsics.width /* width */,
            cameraIntrinsics.height /* height */,
            cameraIntrinsics.width * 2 /* stride */,
            0 /* frame number */,
            0.0 /* timestamp */,
            ImageFormat.DEPTH16,
            ByteBuffer.allocateDirect(cameraIntrinsics.height * cameraIntrinsics.width * 2 /* num bytes */),
            0 /* exposure duration */);
    }

    /**
     * Converts a {@code TangoPointCloudData} into a depth image stored in
     * {@code outDepthImageBuffer}.
     *
     * This function expects that {@code outDepthImageBuffer} has been correctly allocated, by
     * calling {@code Tango3dReconstructionImageUtils.createDepthImageForCamera()}.
     *
     * @param cameraIntrinsics Valid camera intrinsics.
     * @param pointCloud The {@code TangoPointCloudData} to convert.
     * @param outDepthImageBuffer The {@code TangoImageBuffer} to populate.
     * @throws TangoMeshProcessingException if the conversion fails.
     */
    public static void convertPointCloudToDepthImage(TangoCameraIntrinsics cameraIntrinsics,
            TangoPointCloudData pointCloud, TangoImageBuffer outDepthImageBuffer) {
        Assert.assertNotNull(cameraIntrinsics);
        Assert.assertNotNull(pointCloud);
        Assert.assertNotNull(outDepthImageBuffer);
        // The native call fills the buffer in place and returns an int status that
        // throwTangoExceptionIfNeeded checks.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
            nativeConvertPointCloudToDepthImage(cameraIntrinsics, pointCloud, outDepthImageBuffer));
    }
    
    /**
     * Convenience method that wraps the step of allocating a TangoImageBuffer.
     *
     * @throws TangoMeshProcessingException if the conversion fails.
     */
    public static TangoImageBuffer convertPointCloudToDepthImage(
            TangoCameraIntrinsics cameraIntrinsics, TangoPointCloudData pointCloud) {
        Assert.assertNotNull(cameraIntrinsics);
        Assert.assertNotNull(pointCloud);
        // A new direct buffer is allocated on every call. For a series of point clouds, the
        // three-argument form lets one buffer be reused.
        TangoImageBuffer depthImageBuffer = createDepthImageForCamera(cameraIntrinsics);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
            nativeConvertPointCloudToDepthImage(cameraIntrinsics, pointCloud, depthImageBuffer));
        return depthImageBuffer;
    }

    /**
     * Changes the byte order of a depth image from the native byte order to big-endian.
     * The bytes are only swapped on little-endian platforms.
     * 
     * @throws TangoMeshProcessingException if the conversion fails.
     * @param image TangoImageBuffer whose underlying data is swapped.
     */
    public static void convertEndiannessNativeToBig(TangoImageBuffer image) {
        // A byte swap is its own inverse, so this method and convertEndiannessBigToNative do the
        // same work, and two calls restore the original order. On big-endian platforms the data is
        // already big-endian and is left as it is.
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(nativeSwapEndianness(image));
        }
    }

    /**
     * Changes the byte order of a depth image from big-endian to the native byte order.
     * The bytes are only swapped on little-endian platforms.
     * 
     * @throws TangoMeshProcessingException if the conversion fails.
     * @param image TangoImageBuffer whose underlying data is swapped.
     */
    public static void convertEndiannessBigToNative(TangoImageBuffer image) {
        // This is the same in-place swap as convertEndiannessNativeToBig; only the intended
        // direction differs.
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(nativeSwapEndianness(image));
        }
    }

    private static native int nativeConvertPointCloudToDepthImage(
            TangoCameraIntrinsics cameraIntrinsics, TangoPointCloudData pointCloud,
            TangoImageBuffer outDepthImageBuffer);

    private static native int nativeSwapEndianness(TangoImageBuffer image);
}
