package local.arproject.stubs.reconstruction;

import com.google.atap.tango.reconstruction.Tango3dReconstructionConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the configuration natives of tango_java_3d_reconstruction_api: a handle per
 * configuration holding the named options, each with its default and type (whole numbers take
 * put/getInt and put/getLong alike). Putting a key that is not there, or a value of another
 * type, gives the invalid status; getting one gives 0 or false.
 */
@Implements(Tango3dReconstructionConfig.class)
public class ShadowTango3dReconstructionConfig {
    static Map<String, Object> defaults() {
        Map<String, Object> values = new HashMap<>();
        values.put("use_space_clearing", false);
        values.put("update_method", 0L);
        values.put("texture_size", 1024L);
        values.put("bevel", 2L);
        values.put("max_num_textures", 1L);
        values.put("min_resolution", 0.003);
        values.put("texturing_backend", 0L);
        values.put("min_depth", 0.0);
        values.put("max_depth", 3.5);
        values.put("resolution", 0.05);
        values.put("generate_color", true);
        values.put("use_parallel_integration", false);
        values.put("rectify_depth_image", false);
        return values;
    }

    /** The options of a configuration handle, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> options(long handle) {
        return NativeObjects.get(handle, Map.class);
    }

    @Implementation
    protected static long createHandle(int configuration) {
        return configuration == 0 || configuration == 1
                ? NativeObjects.register(defaults()) : Long.MIN_VALUE;
    }

    @Implementation
    protected static int destroyHandle(long handle) {
        return NativeObjects.remove(handle);
    }

    private static int put(long handle, String name, Object value) {
        Map<String, Object> options = options(handle);
        if (options == null || options.get(name) == null
                || options.get(name).getClass() != value.getClass()) {
            return NativeObjects.INVALID;
        }
        options.put(name, value);
        return NativeObjects.SUCCESS;
    }

    private static <T> T get(long handle, String name, Class<T> type, T otherwise) {
        Map<String, Object> options = options(handle);
        Object value = options == null ? null : options.get(name);
        return type.isInstance(value) ? type.cast(value) : otherwise;
    }

    @Implementation
    protected static int getInt(long handle, String name) {
        return get(handle, name, Long.class, 0L).intValue();
    }

    @Implementation
    protected static int putInt(long handle, String name, int value) {
        return put(handle, name, (long) value);
    }

    @Implementation
    protected static long getLong(long handle, String name) {
        return get(handle, name, Long.class, 0L);
    }

    @Implementation
    protected static int putLong(long handle, String name, long value) {
        return put(handle, name, value);
    }

    @Implementation
    protected static boolean getBoolean(long handle, String name) {
        return get(handle, name, Boolean.class, false);
    }

    @Implementation
    protected static int putBoolean(long handle, String name, boolean value) {
        return put(handle, name, value);
    }

    @Implementation
    protected static double getDouble(long handle, String name) {
        return get(handle, name, Double.class, 0.0);
    }

    @Implementation
    protected static int putDouble(long handle, String name, double value) {
        return put(handle, name, value);
    }
}
