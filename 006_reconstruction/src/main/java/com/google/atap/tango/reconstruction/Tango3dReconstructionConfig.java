package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;

import junit.framework.Assert;

/**
 * This class wraps functionality to create and manipulate configurations for
 * Tango3dReconstruction.
 */
public class Tango3dReconstructionConfig {
    static {
        // The library is loaded here too, so the native methods bind even if this class
        // initializes before Tango3dReconstruction.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Enables or disables space clearing during the update.
     */
    public static final String USE_SPACE_CLEARING = "use_space_clearing";

    /**
     * This flag determines the type of update mechanism used by
     * Tango3dReconstruction updates. If set to TRAVERSAL_UPDATE_METHOD, every
     * voxel in the updated segments is traversed and updated one by one. If
     * set to PROJECTIVE_UPDATE_METHOD, only the voxels corresponding to visible
     * depth points are traversed.
     */
    public static final String UPDATE_METHOD = "update_method";

    /**
     * The texture buffer size.
     */
    public static final String TEXTURE_SIZE = "texture_size";

    /**
     * The transition width in pixels of the textured bevel.
     */
    public static final String BEVEL = "bevel";

    /**
     * The maximum number of textures.
     */
    public static final String MAX_NUM_TEXTURES = "max_num_textures";

    /**
     * The minimum distance in meters between two adjacent voxels.
     */
    public static final String MIN_RESOLUTION = "min_resolution";

    /**
     * The texturing backend configuration value, either
     * TANGO_3DR_CPU_TEXTURING or TANGO_3DR_GL_TEXTURING.
     */
    public static final String TEXTURING_BACKEND = "texturing_backend";

    /**
     * The minimum depth in meters.
     */
    public static final String MIN_DEPTH = "min_depth";

    /**
     * The maximum depth in meters.
     */
    public static final String MAX_DEPTH = "max_depth";

    /**
     * The voxel resolution in meters.
     */
    public static final String RESOLUTION = "resolution";

    /**
     * Activates the color generation from the depth image and the color one.
     */
    public static final String GENERATE_COLOR = "generate_color";

    /*
     *  A value of true enables parallel integration on a background thread.
     */
    public static final String USE_PARALLEL_INTEGRATION = "use_parallel_integration";

    /*
     *  A value of true enables depth image rectification.
     */
    public static final String RECTIFY_DEPTH_IMAGE = "rectify_depth_image";

    /**
     * The update mechanism where every voxel in the updated segments is
     * traversed and updated one by one.
     */
    public static final int TRAVERSAL_UPDATE_METHOD = 0;

    /**
     * The update mechanism where only the voxels corresponding to visible
     * depth points are traversed.
     */
    public static final int PROJECTIVE_UPDATE_METHOD = 1;

    /**
     * The CPU texturing backend option.
     */
    public static final int TANGO_3DR_CPU_TEXTURING = 0;

    /**
     * The GL texturing backend option.
     */
    public static final int TANGO_3DR_GL_TEXTURING = 1;

    /**
     * A configuration object with the variables set for performing volume
     * integration of 3D point clouds.
     */
    public static final int TANGO_3DR_CONFIG_CONTEXT = 0;

    /**
     * A configuration object with the variables set for performing volume
     * integration of 3D point clouds and texture extraction.
     */
    public static final int TANGO_3DR_CONFIG_TEXTURING = 1;

    /**
     * This native handle is read through getNativeHandle when a Tango3dReconstruction is created,
     * and destroyed in finalize.
     */
    private long mNativeHandle;

    /**
     * Construct a configuration object with the default values necessary for
     * performing volume integration of 3D point clouds.
     */
    public Tango3dReconstructionConfig() {
        // This gives the same result as passing TANGO_3DR_CONFIG_CONTEXT to the other constructor.
        mNativeHandle = createHandle(TANGO_3DR_CONFIG_CONTEXT);
        // A handle of Long.MIN_VALUE throws junit's AssertionFailedError instead of leaving an
        // unusable config.
        Assert.assertTrue("Native handle creation failed", mNativeHandle > Long.MIN_VALUE);
    }

    /**
     * Construct a configuration object with the default variables set for the
     * requested 3DR functionality.
     *
     * @param configuration The configuration type, TANGO_3DR_CONFIG_CONTEXT or
     *                      TANGO_3DR_CONFIG_TEXTURING.
     */
    public Tango3dReconstructionConfig(int configuration) {
        // The configuration value is not checked in Java; TANGO_3DR_CONFIG_CONTEXT and
        // TANGO_3DR_CONFIG_TEXTURING are the documented values.
        mNativeHandle = createHandle(configuration);
        Assert.assertTrue("Native handle creation failed", mNativeHandle > Long.MIN_VALUE);
    }

    /**
     * Retrieves the current value of the provided option as a Boolean.
     *
     * @param name The parameter name.
     */
    public boolean getBoolean(String name) {
        // Getters return the native value directly, with no status code and no exception path.
        // Keys are the name constants above; for example, UPDATE_METHOD read as an int gives
        // TRAVERSAL_UPDATE_METHOD or PROJECTIVE_UPDATE_METHOD.
        return getBoolean(mNativeHandle, name);
    }

    /**
     * Retrieves the current value of the provided option as an integer.
     *
     * @param name The parameter name.
     */
    public int getInt(String name) {
        return getInt(mNativeHandle, name);
    }

    /**
     * Retrieves the current value of the provided option as a long.
     *
     * @param name The parameter name.
     */
    public long getLong(String name) {
        return getLong(mNativeHandle, name);
    }

    /**
     * Retrieves the current value of the provided option as a double.
     *
     * @param name The parameter name.
     */
    public double getDouble(String name) {
        return getDouble(mNativeHandle, name);
    }

    /**
     * Provides an option to override the Boolean value associated with provided
     * parameter name.
     *
     * @param name The parameter name.
     * @param value The new value to set.
     */
    public void putBoolean(String name, boolean value) {
        // Setters get a status code back and throw through throwTangoExceptionIfNeeded when the
        // native call reports an error.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                putBoolean(mNativeHandle, name, value));
    }

    /**
     * Provides an option to override the integer value associated with provided
     * parameter name.
     *
     * @param name The parameter name.
     * @param value The new value to set.
     */
    public void putInt(String name, int value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                putInt(mNativeHandle, name, value));
    }

    /**
     * Provides an option to override the long value associated with provided
     * parameter name.
     *
     * @param name The parameter name.
     * @param value The new value to set.
     */
    public void putLong(String name, long value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                putLong(mNativeHandle, name, value));
    }

    /**
     * Provides an option to override the double value associated with provided
     * parameter name.
     *
     * @param name The parameter name.
     * @param value The new value to set.
     */
    public void putDouble(String name, double value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                putDouble(mNativeHandle, name, value));
    }

    @Override
    public void finalize() throws Throwable {
        // The returned status is not checked here.
        destroyHandle(mNativeHandle);
        super.finalize();
    }

    private static native long createHandle(int configuration);

    private static native int destroyHandle(long nativeHandle);

    private static native int getInt(long nativeHandle, String name);

    private static native int putInt(long nativeHandle, String name,
                                     int value);

    private static native boolean getBoolean(long nativeHandle, String name);

    private static native int putBoolean(long nativeHandle, String name,
                                         boolean value);

    private static native double getDouble(long nativeHandle, String name);

    private static native int putDouble(long nativeHandle, String name,
                                        double value);

    private static native long getLong(long nativeHandle, String name);

    private static native int putLong(long nativeHandle, String name,
                                      long value);

    /**
     * This is the raw handle that Tango3dReconstruction uses to create its context.
     */
    public long getNativeHandle() {
        return mNativeHandle;
    }
}
