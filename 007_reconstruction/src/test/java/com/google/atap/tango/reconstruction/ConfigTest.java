/*
 * Checks that config options are read and written through typed getters and setters, and that the
 * int and long views of one option agree. It also checks that unknown names or mismatched types
 * are refused on put.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 006_reconstruction runs this test on its own config. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void optionsAreReadAndSetByType() {
        Tango3dReconstructionConfig config =
                new Tango3dReconstructionConfig(Tango3dReconstructionConfig.TANGO_3DR_CONFIG_TEXTURING);
        // The texturing preset starts with the traversal update method.
        assertEquals(Tango3dReconstructionConfig.TRAVERSAL_UPDATE_METHOD,
                config.getInt(Tango3dReconstructionConfig.UPDATE_METHOD));
        config.putInt(Tango3dReconstructionConfig.UPDATE_METHOD,
                Tango3dReconstructionConfig.PROJECTIVE_UPDATE_METHOD);
        // An int written is read back as a long, showing that the projective method is 1.
        assertEquals(1L, config.getLong(Tango3dReconstructionConfig.UPDATE_METHOD));
        config.putLong(Tango3dReconstructionConfig.TEXTURE_SIZE, 2048);
        assertEquals(2048, config.getInt(Tango3dReconstructionConfig.TEXTURE_SIZE));
        config.putDouble(Tango3dReconstructionConfig.MIN_DEPTH, 0.5);
        assertEquals(0.5, config.getDouble(Tango3dReconstructionConfig.MIN_DEPTH), 0);
        config.putBoolean(Tango3dReconstructionConfig.USE_SPACE_CLEARING, true);
        assertTrue(config.getBoolean(Tango3dReconstructionConfig.USE_SPACE_CLEARING));

        // Putting an unknown option, or a boolean into the double MIN_DEPTH, throws the
        // invalid-input exception.
        assertThrows(TangoMeshProcessingInvalidException.class,
                () -> config.putInt("no_such_option", 1));
        assertThrows(TangoMeshProcessingInvalidException.class,
                () -> config.putBoolean(Tango3dReconstructionConfig.MIN_DEPTH, true));
        // Reading an unknown option gives 0 instead of throwing.
        assertEquals(0, new Tango3dReconstructionConfig().getInt("no_such_option"));
    }
}
