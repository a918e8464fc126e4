/*
 * Uploads an RGB image buffer into a 2D GL texture and draws it on a full-screen quad in the
 * current GL context. The constructor builds the shader program and the three static buffer
 * objects for positions, texture coordinates and indices. Each draw(image) first copies the
 * frame's bytes into the texture through updateTextures, then binds the buffers and draws two
 * triangles. The texture is created lazily on the first frame and reused afterwards, so every
 * frame after the first must fit the first one's width and height.
 */
package com.google.atap.tango.dataset.recorder;

import android.opengl.GLES20;

import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Program to draw an RGB image on the screen.
 */
class RGBImageRenderer {

  private static final String TAG = RGBImageRenderer.class.getSimpleName();

  private static final String VERTEX_SHADER =
      "attribute vec4 a_Position;" +
          "attribute vec2 a_Texcoord;" +
          "varying vec2 v_Texcoord;" +
          "void main() {" +
          "    v_Texcoord  = a_Texcoord.xy;" +
          "    gl_Position = a_Position;" +
          "}";

  /**
   * u_Texture is never set, so it keeps its default value 0 and samples texture unit 0. Mirroring
   * x here gives the same result as the external-texture renderer's vertex-shader mirror: vertex
   * (-1,-1) samples (0,1), so the image comes out flipped vertically.
   */
  private static final String PIXEL_SHADER =
      "precision highp float;" +
          "varying vec2 v_Texcoord;" +
          "uniform sampler2D u_Texture;" +
          "void main() {" +
          "   vec4 color = texture2D(u_Texture, vec2(1.0 - v_Texcoord.x, v_Texcoord.y));" +
          "   gl_FragColor = color;" +
          "}";

  private int mTextureId = -1;
  private int mShaderProgram;

  // Attributes locations
  private int mAttrPositionLocation;
  private int mAttrTexCoordLocation;
  private int[] mBuffers;


  private static final float[] VERTICES = {
      -1.0f, -1.0f, 0.0f,
      1.0f, -1.0f, 0.0f,
      1.0f, 1.0f, 0.0f,
      -1.0f, 1.0f, 0.0f
  };

  /**
   * Each pair belongs to the vertex at the same index in VERTICES, for example (1,1) for the
   * bottom-left corner.
   */
  private static final float[] TEX_COORDS = {
      1.0f, 1.0f,
      0.0f, 1.0f,
      0.0f, 0.0f,
      1.0f, 0.0f
  };

  private static final byte[] INDICES = {
      0, 1, 2,
      2, 3, 0
  };


  public RGBImageRenderer() {
    // Create shader program.
    mShaderProgram = ShaderHelper.createAndLinkProgram(VERTEX_SHADER, PIXEL_SHADER);

    // Generate buffers.
    FloatBuffer vertexBuffer = ByteBuffer
        .allocateDirect(VERTICES.length * (Float.SIZE / Byte.SIZE))
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    vertexBuffer.put(VERTICES);
    // Rewinds after put() so glBufferData reads the 12 floats from the start.
    vertexBuffer.position(0);

    FloatBuffer texCoordBuffer = ByteBuffer
        .allocateDirect(TEX_COORDS.length * (Float.SIZE / Byte.SIZE))
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    texCoordBuffer.put(TEX_COORDS);
    texCoordBuffer.position(0);

    ByteBuffer indexBuffer = ByteBuffer
        .allocateDirect(INDICES.length)
        .order(ByteOrder.nativeOrder());
    indexBuffer.put(INDICES);
    indexBuffer.position(0);

    // Generate buffer objects.
    mBuffers = new int[3];
    GLES20.glGenBuffers(3, mBuffers, 0);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
    GLES20.glBufferData(
        GLES20.GL_ARRAY_BUFFER,
        vertexBuffer.capacity() * (Float.SIZE / Byte.SIZE),
        vertexBuffer,
        GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[1]);
    GLES20.glBufferData(
        GLES20.GL_ARRAY_BUFFER,
        texCoordBuffer.capacity() * (Float.SIZE / Byte.SIZE),
        texCoordBuffer,
        GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffers[2]);
    GLES20.glBufferData(
        GLES20.GL_ELEMENT_ARRAY_BUFFER,
        indexBuffer.capacity(),
        indexBuffer,
        GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    // Get location of the attributes and uniforms.
    GLES20.glUseProgram(mShaderProgram);
    mAttrPositionLocation = GLES20.glGetAttribLocation(mShaderProgram, "a_Position");
    mAttrTexCoordLocation = GLES20.glGetAttribLocation(mShaderProgram, "a_Texcoord");
  }

  /**
   * The frame's data is read as tightly packed 8-bit RGB, 3 bytes per pixel, width times height
   * pixels.
   */
  void updateTextures(TangoImageBuffer frame) {
    // glTexImage2D and glTexSubImage2D read starting from the buffer's current position, so it is
    // reset to the first byte.
    frame.data.position(0);
    // -1 marks that no texture exists yet. The first frame allocates storage sized to its own
    // width and height. Later frames only overwrite that storage.
    if (mTextureId < 0) {
      // Create the texture and allocate memory.
      int[] textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);

      // Specify the texture with the frame content.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
      GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
      GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
      GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, frame.width, frame.height, 0,
          GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, frame.data);
      mTextureId = textures[0];
    } else {
      // Update the texture content.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
      // Replaces the texels in place starting at (0,0). A frame wider or taller than the first one
      // does not fit the allocated storage, and GL rejects the update.
      GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frame.width, frame.height,
          GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, frame.data);
    }
  }


  public void draw(TangoImageBuffer image) {
    GLES20.glUseProgram(mShaderProgram);

    // Resets the read position before the upload.
    image.data.position(0);
    updateTextures(image);

    // Bind attributes
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
    // Offset 0 into the bound buffer. Each position is 3 floats, packed with no stride.
    GLES20.glVertexAttribPointer(
        mAttrPositionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glEnableVertexAttribArray(mAttrPositionLocation);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[1]);
    GLES20.glVertexAttribPointer(
        mAttrTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glEnableVertexAttribArray(mAttrTexCoordLocation);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffers[2]);

    // Draw
    GLES20.glDrawElements(
        GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_BYTE, 0);
  }
}
