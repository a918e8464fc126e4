package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;

/**
 * Openly accessible class for holding RGB or RGBA texture data.
 */
public class TangoTexture {
  private static final String TAG = TangoTexture.class.getSimpleName();

  // The image width in pixels.
  public int width;

  // The image height in pixels.
  public int height;

  // The stride of the texture data.
  public int stride;

  // Pixel data in a Java-land buffer.
  public ByteBuffer data;
}
