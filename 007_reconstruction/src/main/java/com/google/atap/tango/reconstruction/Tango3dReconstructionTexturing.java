package com.google.atap.tango.reconstruction;

import android.opengl.GLES11Ext;
import android.text.TextUtils;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteOrder;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * This class allows the user to texture a mesh either incrementally
 * as color images are made available, or from an existing dataset.
 *
 * In order to texture incrementally, after loading in an existing mesh,
 * several operations are required in the following order:
 * 1) Create a {@code Tango3dReconstructionConfig} by using this specific constructor:
 * {@link Tango3dReconstructionConfig(int)}.
 * 2) Create a texturing context with the {@code Tango3dReconstructionConfig} created above.
 * 3) Add the Color Camera calibration information to the context with
 * {@link #setColorCalibration(TangoCameraIntrinsics)}.
 * 4) Pass new color images as they come in. You can either incrementally
 * retrieve the current results, or you can wait until all added
 * images have been processed.
 * To pass images, use {@link #updateTexture(TangoPoseData,TangoImageBuffer)}.
 * You can then call {@link #getTexturedMesh()} to get the
 * new mesh information.
 * 5) If you have any further data to be textured, continue to call
 * {@link #updateTexture(TangoPoseData,TangoImageBuffer)}. After all processing is finished, call
 * {@link #getTexturedMesh()} one last time to get the final mesh data.
 *
 * {@link #release()} should always be called to avoid memory leaks.
 */
public class Tango3dReconstructionTexturing {
    private static final String TAG = Tango3dReconstructionTexturing.class.getSimpleName();
    static {
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    private long mContextHandle;
    private boolean mColorCalibrationSet;

    /**
     * Initialized handle to the native Tango3dReconstructionTexturing class.
     */
    public Tango3dReconstructionTexturing(Tango3dReconstructionConfig textureConfig,
            TangoMesh currentMesh) {
        // The sentinel is set before the native call, so if creation throws, release and finalize
        // see no handle and do nothing.
        mContextHandle = Long.MIN_VALUE;
        mColorCalibrationSet = false;
        mContextHandle = createTexturingContext(textureConfig.getNativeHandle(), currentMesh);
        assertValidContext();
    }

    /**
     * Sets the Color Camera calibration information to use at runtime.
     *
     * @param colorCameraIntrinsics Calibration intrinsics for the color camera.
     */
    public void setColorCalibration(TangoCameraIntrinsics colorCameraIntrinsics) {
        assertValidContext();
        // Camera id 0 is the color camera.
        Assert.assertEquals("The calibration parameters should be from the color camera",
                0, colorCameraIntrinsics.cameraId);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(setColorCalibration(mContextHandle,
                colorCameraIntrinsics));
        // Set only once the native call has taken the calibration.
        mColorCalibrationSet = true;
    }

    /**
     * Guards the calls that use the color camera calibration; updateTexture and the two-argument
     * updateTextureGl call it.
     */
    private void assertCalibrationSet() {
        if (!mColorCalibrationSet) {
            throw new RuntimeException("setColorCalibration needs to be called first.");
        }
    }

    /**
     * Adds a color image and the pose at which it was taken.
     *
     * @param pointCloudPose Pose at which the image was taken.
     * @param colorImageData Color image data.
     */
    public void updateTexture(TangoPoseData pointCloudPose, TangoImageBuffer colorImageData) {
        assertValidContext();
        assertCalibrationSet();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(updateTexture(mContextHandle,
                pointCloudPose, colorImageData));
    }

    /**
     * Updates a texture in OpenGL.
     *
     * @param pointCloudPoseTDeviceColorCamera Pose of the color camera from a point cloud.
     * @param textureId Pointer to the OpenGL texture ID to use during texture generation.
     */
    public void updateTextureGl(int textureId, TangoPoseData pointCloudPoseTDeviceColorCamera) {
        assertValidContext();
        assertCalibrationSet();
        // The calibration check happens here; the three-argument overload below checks only the
        // context.
        updateTextureGl(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId,
                pointCloudPoseTDeviceColorCamera);
    }

    /**
     * Updates a texture in OpenGL.
     *
     * @param pointCloudPoseTDeviceColorCamera Pose of the color camera from a point cloud.
     * @param textureTarget The OpenGL texture target to use for renderings.
     * @param textureId Pointer to the OpenGL texture ID to use during texture generation.
     */
    public void updateTextureGl(int textureTarget, int textureId,
            TangoPoseData pointCloudPoseTDeviceColorCamera) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateTextureGl(mContextHandle, textureTarget, textureId,
                        pointCloudPoseTDeviceColorCamera));
    }

    /**
     * Gives back a mesh which references data existing on the native side.
     */
    public TangoMesh getTexturedMesh() {
        assertValidContext();
        // A fresh TangoMesh is filled on every call, so earlier results are not overwritten by
        // later updates.
        TangoMesh currentMesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                getTexturedMesh(mContextHandle, currentMesh));
        // The raw byte buffers must get their float and int views before the mesh is returned.
        buildMesh(currentMesh);
        return currentMesh;
    }

    /**
     * Every public operation except textureMeshFromDataset and release checks this first, so use
     * after release fails with an assertion.
     */
    private void assertValidContext() {
        Assert.assertTrue(TAG + " is invalid or was already released",
                mContextHandle > Long.MIN_VALUE);
    }

    private void buildMesh(TangoMesh mesh) {
        // A null buffer is skipped, so its matching view field is not set here.
        if (mesh.verticesByteBuffer != null) {
            // The byte order must be set before asFloatBuffer, because the view takes the order at
            // creation and a ByteBuffer defaults to big-endian.
            mesh.verticesByteBuffer.order(ByteOrder.nativeOrder());
            mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
        }
        if (mesh.normalsByteBuffer != null) {
            mesh.normalsByteBuffer.order(ByteOrder.nativeOrder());
            mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
        }
        if (mesh.texCoordsByteBuffer != null) {
            mesh.texCoordsByteBuffer.order(ByteOrder.nativeOrder());
            mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer();
        }
        if (mesh.facesByteBuffer != null) {
            mesh.facesByteBuffer.order(ByteOrder.nativeOrder());
            mesh.faces = mesh.facesByteBuffer.asIntBuffer();
        }
    }

    /**
     * Allows Progress callbacks to be received during texturing.
     */
    public interface ProgressCallback {
        /**
         * Called to report the progress of the process.
         *
         * @param globalProgress Number representing how complete the process is.
         */
        void onProgress(int globalProgress);
    }

    /**
     * Computes the texture of a mesh using datasets.
     *
     * @param textureConfig Configuration for texturing.
     * @param trajectory RGB-D trajectory used in the dataset.
     * @param dataset RGB-D dataset.
     * @param tangoMeshFromDataset The mesh to be texured.
     * @param progressCallback Callback object to determine progress of the process.
     * @return A textured mesh using the RGB-D images in {@code dataset}.
     */
    public TangoMesh textureMeshFromDataset(Tango3dReconstructionConfig textureConfig,
            Tango3dReconstructionTrajectory trajectory, TangoDataset dataset,
            TangoMesh tangoMeshFromDataset, ProgressCallback progressCallback) {
        // A null dataset or an empty UUID or base directory is rejected before the asserts, so it
        // gives a not-found exception rather than an assertion error.
        if (dataset == null || TextUtils.isEmpty(dataset.getUUID())
                || TextUtils.isEmpty(dataset.getBaseDirectory())) {
            throw new TangoDatasetNotFoundException();
        }
        // The whole UUID must match: 36 characters as hex groups of 8-4-4-4-12 separated by
        // hyphens, in either case.
        final String pattern =
                "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
        if (!Pattern.matches(pattern, dataset.getUUID())) {
            throw new TangoMeshProcessingInvalidException();
        }
        Assert.assertNotNull(textureConfig);
        Assert.assertNotNull(trajectory);
        Assert.assertNotNull(tangoMeshFromDataset);

        // Only the config handle is used, so this works without a texturing context or color
        // calibration.
        long configHandle = textureConfig.getNativeHandle();
        TangoMesh currentMesh = new TangoMesh();
        // The progress callback is passed through unchecked.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                textureMeshFromDataset(configHandle, trajectory, dataset.getDatasetPath(),
                        tangoMeshFromDataset, currentMesh, progressCallback));
        buildMesh(currentMesh);
        return currentMesh;
    }

    /**
     * Release the native layer context handle.
     */
    public void release() {
        // Release can be called any number of times; only the first call with a live handle
        // reaches native code.
        if (mContextHandle > Long.MIN_VALUE) {
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                    destroyTexturingContext(mContextHandle));
            // If the destroy status throws, this reset is skipped and the handle is kept.
            mContextHandle = Long.MIN_VALUE;
        }
    }

    /**
     * Finalize the Tango3dReconstructionTexturing instance.
     * If the user forgets calling {@link #release()}, call it implicitly.
     */
    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    // Native functions
    private static native long createTexturingContext(long nativeHandle, TangoMesh mesh);
    private static native int destroyTexturingContext(long context);

    private static native int setColorCalibration(long context,
            TangoCameraIntrinsics colorCameraIntrinsics);

    private static native int textureMeshFromDataset(long nativeHandle,
            Tango3dReconstructionTrajectory trajectory, String datasetDirectory,
            TangoMesh textureMesh, TangoMesh outputTextureMesh, ProgressCallback progressCallback);

    private static native int updateTexture(long context, TangoPoseData pointCloudPose,
            TangoImageBuffer colorImageData);

    private static native int updateTextureGl(long context, int textureTarget, int textureId,
            TangoPoseData pointCloudPoseTDeviceColorCamera);

    private static native int getTexturedMesh(long context, TangoMesh mesh);
}
