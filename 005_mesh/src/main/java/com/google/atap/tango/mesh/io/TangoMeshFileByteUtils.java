package com.google.atap.tango.mesh.io;

public class TangoMeshFileByteUtils {
  /**
   * Convert float value to unsigned
   * byte
   *
   * @param rgbFloat
   *          Float value in range 0 - 1
   * @return Unsigned byte value stored
   *         in a single byte
   */
  public static byte convertFloatColorToUByte(float rgbFloat) {
    // The cast truncates, so 0.5 gives 127. The mask keeps the low 8 bits, so 1.5 gives 382 & 0xff
    // = 126.
    int rgbInt = (int) (rgbFloat * 255);
    return (byte) (rgbInt & 0xff);
  }

  /**
   * Convert unsigned byte RGB value
   * to a float RGB value. Useful for
   * color values.
   *
   * @param rgbByte
   *          Unsigned 8 bit value in a
   *          signed byte
   * @return Float value in range 0 - 1
   */
  public static float convertUByteToFloat(byte rgbByte) {
    // Masking undoes sign extension: byte -1 becomes 255 and then 1.0.
    int rgbInt = rgbByte & 0xff;
    // Convert to float value in range 0 - 1.
    return rgbInt / 255f;
  }

  public static String formatBytes(long bytes) {
    return formatBytes(bytes, false);
  }

  public static String formatBytes(long bytes, boolean roundValues) {
    int unit = 1024;
    // Negative counts are also below the unit and print unchanged.
    if (bytes < unit) {
      return bytes + " b";
    }

    // exp is the whole power of 1024, so 1536 gives exp 1 and 1.5 kb, or 2 kb when rounded.
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    // Long values stay below 1024^7, so exp is at most 6 and the index stays within the six
    // prefixes.
    String pre = "kmgtpe".charAt(exp - 1) + "";

    double totalBytes = bytes / Math.pow(unit, exp);

    String result = "";

    if (roundValues) {
      totalBytes = Math.round(totalBytes);
      result = String.format("%.0f %sb", totalBytes, pre);
    }
    else {
      result = String.format("%.1f %sb", totalBytes, pre);
    }

    return result;
  }
}
