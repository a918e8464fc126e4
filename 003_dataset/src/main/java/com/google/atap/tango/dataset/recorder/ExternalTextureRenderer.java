/*
 * Draws one full-screen quad textured from an external OES texture, so frames delivered to that
 * texture can be rendered into the current GL surface. The constructor compiles the shaders,
 * uploads the quad's vertices, texture coordinates and indices into three GL buffer objects, and
 * creates the external texture. It issues GL calls, so it must run on a thread whose GL context is
 * current. The same context must stay current for later draw calls. Each draw() then only binds
 * that prepared state and issues one indexed draw of two triangles.
 */
package com.google.atap.tango.dataset.recorder;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Program to draw to the screen using the oes external texture.
 */
class ExternalTextureRenderer {

  /**
   * The position is multiplied as a row vector (a_Position * matrix), which applies the transpose
   * of u_RotationMatrix. The texture x coordinate is mirrored before it reaches the fragment
   * shader.
   */
  private static final String VERTEX_SHADER =
      "uniform mat4 u_RotationMatrix;" +
          "attribute vec4 a_Position;" +
          "attribute vec2 a_Texcoord;" +
          "varying vec2 v_Texcoord;" +
          "void main() {" +
          "    v_Texcoord  = vec2(1.0 - a_Texcoord.x, a_Texcoord.y);" +
          "    gl_Position = a_Position * u_RotationMatrix;" +
          "}";
  /**
   * Sampling a GL_TEXTURE_EXTERNAL_OES texture needs both the extension directive and the
   * samplerExternalOES type.
   */
  private static final String PIXEL_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
          "precision mediump float;" +
          "uniform samplerExternalOES sTexture;" +
          "varying vec2 v_Texcoord;" +
          "void main() {" +
          "  gl_FragColor = texture2D(sTexture, v_Texcoord);" +
          "}";

  private int mTextureId = -1;
  private int mShaderProgram;
  private final int mTextureLocation;

  // Attributes locations
  private int mAttrPositionLocation;
  private int mAttrTexCoordLocation;
  private int[] mBuffers;

  private final int mRotationMatrixHandle;
  private float[] mRotationMatrix = new float[16];

  /**
   * Four corners of clip space in x, y, z order, from bottom-left counter-clockwise, so the quad
   * covers the whole viewport.
   */
  private static final float VERTICES[] = {
      -1.0f, -1.0f, 0.0f,
      1.0f, -1.0f, 0.0f,
      1.0f, 1.0f, 0.0f,
      -1.0f, 1.0f, 0.0f
  };

  /**
   * Combined with the shader's 1.0 - x, vertex 0 (-1,-1) samples (0,1) and vertex 2 (1,1) samples
   * (1,0). Screen x follows texture x, while screen y runs opposite to texture t, so the image is
   * flipped vertically.
   */
  private static final float TEX_COORDS[] = {
      1.0f, 1.0f,
      0.0f, 1.0f,
      0.0f, 0.0f,
      1.0f, 0.0f
  };

  /**
   * Two triangles, 0-1-2 and 2-3-0, share the diagonal from vertex 0 to 2. Byte indices match the
   * GL_UNSIGNED_BYTE type used in draw().
   */
  private static final byte INDICES[] = {
      0, 1, 2,
      2, 3, 0
  };


  ExternalTextureRenderer() {
    // Create shader program.
    mShaderProgram = ShaderHelper.createAndLinkProgram(VERTEX_SHADER, PIXEL_SHADER);

    // Generate buffers.
    FloatBuffer vertexBuffer = ByteBuffer
        .allocateDirect(VERTICES.length * (Float.SIZE / Byte.SIZE))
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    vertexBuffer.put(VERTICES);
    // put() leaves the position at the end. Rewinding makes the data from index 0 readable again
    // when glBufferData copies 12 floats, or 48 bytes.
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
    // Slot 0 holds positions, slot 1 texture coordinates and slot 2 indices. draw() relies on this
    // order.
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
    mTextureLocation = GLES20.glGetUniformLocation(mShaderProgram, "sTexture");

    // Create the texture.
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    mTextureId = textures[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
    // External textures only allow clamp-to-edge wrapping. Nearest filtering copies texels without
    // blending neighbours.
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    // Construct the rotation matrix
    mRotationMatrixHandle = GLES20.glGetUniformLocation(mShaderProgram, "u_RotationMatrix");

    Matrix.setIdentityM(mRotationMatrix, 0);
    // Rotating by 0 degrees leaves the matrix as the identity, so the quad is drawn unrotated. A
    // different angle here would turn it about the z axis.
    Matrix.rotateM(mRotationMatrix, 0, 0f, 0, 0, -1);
  }

  void draw() {
    // Set the shader
    GLES20.glUseProgram(mShaderProgram);

    // Set the rotation matrix
    GLES20.glUniformMatrix4fv(mRotationMatrixHandle, 1, false, mRotationMatrix, 0);

    // Set the external texture
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
    // Points the sampler at texture unit 0, the unit activated and bound just above.
    GLES20.glUniform1i(mTextureLocation, 0);

    // Bind attributes
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
    // With a buffer object bound, the last argument is a byte offset into that buffer rather than
    // a client-side array. The stride of 0 means the floats are tightly packed.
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

  /**
   * The caller that creates this renderer passes this id to onTextureReady, so the producer can
   * fill the texture that draw() samples.
   */
  int getTexture() {
    return mTextureId;
  }
}
