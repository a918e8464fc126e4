/*
 * Compiles a vertex and a fragment shader source, attaches both to a new program, links it, and
 * returns the program handle. Each step checks GL's status; on failure it deletes the object that
 * failed and throws with that object's info log.
 */
package com.google.atap.tango.dataset.recorder;

import android.opengl.GLES20;

/**
 * Builds GL shader programs. Needs a current GL context.
 */
class ShaderHelper {

  /**
   * Compiles both shaders and links them into a program.
   *
   * @throws RuntimeException with GL's log if a shader does not compile or the program does not
   *     link.
   */
  static int createAndLinkProgram(String vertexShader, String fragmentShader) {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShader));
    GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
    GLES20.glLinkProgram(program);
    int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    // A status of 0 is GL_FALSE, meaning the link failed.
    if (status[0] == 0) {
      // The log is read before glDeleteProgram, because it belongs to the program object.
      String log = GLES20.glGetProgramInfoLog(program);
      GLES20.glDeleteProgram(program);
      throw new RuntimeException("Could not link program: " + log);
    }
    return program;
  }

  /**
   * Returns the compiled shader's handle, which the caller attaches to a program.
   */
  private static int compile(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    // A status of 0 is GL_FALSE: the compile failed, and the log is read before the shader is
    // deleted.
    if (status[0] == 0) {
      String log = GLES20.glGetShaderInfoLog(shader);
      GLES20.glDeleteShader(shader);
      throw new RuntimeException("Could not compile shader: " + log);
    }
    return shader;
  }
}
