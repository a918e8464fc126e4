package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;

import junit.framework.Assert;

/**
 * Configuration class for {@code Tango3dReconstruction}.
 * The class has a set of constant names for option fields in the configuration files.
 *
 * This class opens or closes (calls the destructor of) a handle
 * in the native layer on instantiation or finalization, so it must be used carefully to avoid
 * memory leaks.
 *
 */
public class Tango3dReconstructionConfig {
    /**
     * Name of the config which specifies the chosen update method.
     */
    public static final String UPDATE_METHOD = "update_method";
    /**
     * Name of the config which specifies the chosen texturing backend.
     */
    public static final String TEXTURING_BACKEND = "texturing_backend";
    /**
     * Name of the config which specifies whether or not to use space clearing.
     */
    public static final String USE_SPACE_CLEARING = "use_space_clearing";
    /**
     * Name of the config which specifies the minimum depth to use.
     */
    public static final String MIN_DEPTH = "min_depth";
    /**
     * Name of the config which specifies the maximum depth to use.
     */
    public static final String MAX_DEPTH = "max_depth";
    /**
     * Name of the config which specifies the minimum resolution.
     */
    public static final String MIN_RESOLUTION = "min_resolution";
    /**
     * Name of the config which specifies how large a texture should be.
     */
    public static final String TEXTURE_SIZE = "texture_size";
    /**
     * Name of the config which specifies how many textures to use in total.
     */
    public static final String MAX_NUM_TEXTURES = "max_num_textures";
    /**
     * Name of the config which specifies the bevel.
     */
    public static final String BEVEL = "bevel";
    /**
     * Value of the config which indicates that traversal updates should be used.
     */
    public static final int TRAVERSAL_UPDATE_METHOD = 0;
    /**
     * Value of the config which indicates that projective updates should be used.
     */
    public static final int PROJECTIVE_UPDATE_METHOD = 1;
    /**
     * Value of the config which indicates that the CPU texturing backend should be used.
     */
    public static final int TANGO_3DR_CPU_TEXTURING = 0;
    /**
     * Value of the config which indicates that OpenGL backend should be used.
     */
    public static final int TANGO_3DR_GL_TEXTURING = 1;

    /**
     * Flag for config creation, using the bare bone of 3D reconstruction.
     */
    public static final int TANGO_3DR_CONFIG_CONTEXT = 0;
    /**
     * Flag for config creation, using the texturing configurations and workflows.
     */
    public static final int TANGO_3DR_CONFIG_TEXTURING = 1;

    static {
        // Each class in this package loads the same library, so whichever class is used first
        // makes the native methods available.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * The handle is never reset in this class, so it is valid from construction until finalize
     * destroys it.
     */
    private long mNativeHandle;

    /**
     * Creates a handle in native layer and links it with this instance.
     * Assigns default values to the configuration.
     */
    public Tango3dReconstructionConfig() {
        mNativeHandle = createHandle(TANGO_3DR_CONFIG_CONTEXT);
        // Long.MIN_VALUE marks a handle that was never created, so any larger value passes this
        // check.
        Assert.assertTrue("Native handle creation failed", mNativeHandle > Long.MIN_VALUE);
    }

    /**
     * Creates a handle in native layer and links it with this instance.
     * Assigns default values to the configuration for the specified functionality.
     *
     * @param configFlag The functionality you are creating a config for.
     */
    public Tango3dReconstructionConfig(int configFlag) {
        // The flag is passed through unchecked; TANGO_3DR_CONFIG_CONTEXT and
        // TANGO_3DR_CONFIG_TEXTURING are the values defined here.
        mNativeHandle = createHandle(configFlag);
        Assert.assertTrue("Native handle creation failed", mNativeHandle > Long.MIN_VALUE);
    }

    /**
     * Get the value for a boolean configuration.
     *
     * @param key Flag in the configuration layer you are querying.
     * @return The value for the boolean configuration.
     */
    public boolean getBoolean(String key) {
        // Getters return the native value directly and report no status, unlike the put methods.
        return getBoolean(mNativeHandle, key);
    }

    /**
     * Get the value for a integer configuration.
     *
     * @param key Flag in the configuration layer you are querying.
     * @return The value for the integer configuration.
     */
    public int getInt(String key) {
        return getInt(mNativeHandle, key);
    }

    /**
     * Get the value for a long configuration.
     *
     * @param key Flag in the configuration layer you are querying.
     * @return The value for the long configuration.
     */
    public long getLong(String key) {
        return getLong(mNativeHandle, key);
    }

    /**
     * Get the value for a double configuration.
     *
     * @param key Flag in the configuration layer you are querying.
     * @return The value for the double configuration.
     */
    public double getDouble(String key) {
        return getDouble(mNativeHandle, key);
    }


    /**
     * Assigns a boolean value to the requested key.
     *
     * @param key Flag in the configuration to set.
     * @param value Value to assign to the key.
     */
    public void putBoolean(String key, boolean value) {
        // A nonzero native status is turned into a TangoMeshProcessingException, so a rejected key
        // or value fails here rather than later.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(putBoolean(mNativeHandle,
                key, value));
    }

    /**
     * Assigns an integer value to the requested key.
     *
     * @param key Flag in the configuration to set.
     * @param value Value to assign to the key.
     */
    public void putInt(String key, int value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(putInt(mNativeHandle, key, value));
    }

    /**
     * Assigns a long (integer) value to the requested key.
     *
     * @param key Flag in the configuration to set.
     * @param value Value to assign to the key.
     */
    public void putLong(String key, long value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(putLong(mNativeHandle, key, value));
    }

    /**
     * Assigns a double value to the requested key.
     *
     * @param key Flag in the configuration to set.
     * @param value Value to assign to the key.
     */
    public void putDouble(String key, double value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(putDouble(mNativeHandle,
                key, value));
    }

    /**
     * Finalize the Tango3dReconstructionConfig instance.
     * This destroy the handle to native layer to avoid memory leak.
     */
    @Override
    public void finalize() throws Throwable {
        // This class has no release method, so the native handle is freed only when the instance
        // is garbage collected.
        destroyHandle(mNativeHandle);
        super.finalize();
    }

    private static native long createHandle(int configFlag);

    private static native int destroyHandle(long nativeHandle);

    private static native int getInt(long nativeHandle, String id);

    private static native int putInt(long nativeHandle, String id, int value);

    private static native boolean getBoolean(long nativeHandle, String key);

    private static native int putBoolean(long nativeHandle, String key, boolean value);

    private static native double getDouble(long nativeHandle, String key);

    private static native int putDouble(long nativeHandle, String key, double value);

    private static native long getLong(long nativeHandle, String key);

    private static native int putLong(long nativeHandle, String key, long value);

    /**
     * Returns the handle of the native configuration linked with this instance.
     */
    public long getNativeHandle() {
        // Other classes pass this value straight to native code, so it is only meaningful while
        // this config instance stays reachable; finalize destroys it.
        return mNativeHandle;
    }
}
