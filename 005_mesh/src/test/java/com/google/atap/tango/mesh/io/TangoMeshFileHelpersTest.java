/*
 * Checks the lookup between extensions and TangoMeshFileType, and the colour, byte and size
 * conversions in TangoMeshFileByteUtils.
 */
package com.google.atap.tango.mesh.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TangoMeshFileHelpersTest {
    @Test
    public void fileTypesMapToTheirExtensionsAndBack() {
        assertArrayEquals(new String[] {".obj", ".ply"},
                TangoMeshFileType.getSupportedFileTypeExtensions());
        assertEquals(TangoMeshFileType.PLY, TangoMeshFileType.getFileExtension(".ply"));
        assertEquals(TangoMeshFileType.OBJ, TangoMeshFileType.getFileExtension(".obj"));
        // Matching is case-sensitive, so .PLY counts as unsupported.
        assertEquals(TangoMeshFileType.UNSUPPORTED_EXTENSION,
                TangoMeshFileType.getFileExtension(".PLY"));
        // The unsupported marker itself maps to null, not back to UNSUPPORTED_EXTENSION.
        assertNull(TangoMeshFileType.getFileExtension(TangoMeshFileType.UNSUPPORTED_EXTENSION));
    }

    @Test
    public void colourBytesAndSizesConvertAsDocumented() {
        // The expected values fit scaling by 255, truncating and keeping the low byte: 0.5 gives
        // 127.5, so 127; 1.5 gives 382.5, so 382, whose low byte is 126.
        assertEquals(127, TangoMeshFileByteUtils.convertFloatColorToUByte(0.5f) & 0xff);
        assertEquals(126, TangoMeshFileByteUtils.convertFloatColorToUByte(1.5f) & 0xff);
        // Byte -1 is unsigned 255, which maps to 1.0.
        assertEquals(1.0f, TangoMeshFileByteUtils.convertUByteToFloat((byte) -1), 0);
        assertEquals("1023 b", TangoMeshFileByteUtils.formatBytes(1023));
        assertEquals("1.5 kb", TangoMeshFileByteUtils.formatBytes(1536));
        // With true, 1536 bytes is expected as a whole 2 kb instead of 1.5.
        assertEquals("2 kb", TangoMeshFileByteUtils.formatBytes(1536, true));
        assertEquals("3.0 mb", TangoMeshFileByteUtils.formatBytes(3L << 20));
    }
}
