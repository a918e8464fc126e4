/*
 * Sets up an offscreen EGL pbuffer context and an external OES texture, with a SurfaceTexture and
 * a Surface over it, so a producer can render frames that arrive as GL textures. The constructor
 * leaves its context current on the calling thread. Each rendered frame triggers onFrameAvailable,
 * which latches the frame into the texture and passes its timestamp and texture id to the
 * callback. release tears this down in reverse and must run on the same thread.
 */
package com.google.atap.tango.dataset.player;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * A Surface whose frames land in an external OES texture. It makes an EGL context of its own
 * current on the thread that creates it, and frames are announced on that thread's looper.
 */
class ExternalOesSurface implements SurfaceTexture.OnFrameAvailableListener {

  interface Callback {
    /**
     * Called once for each frame rendered into the surface, after it is taken into the texture.
     *
     * @param timestamp the frame's timestamp, in nanoseconds.
     */
    void onFrameAvailable(long timestamp, int textureId);
  }

  private final EGLDisplay mEglDisplay;
  private final EGLContext mEglContext;
  private final EGLSurface mEglSurface;
  private final int mTextureId;
  private final SurfaceTexture mSurfaceTexture;
  private final Surface mSurface;
  private Callback mCallback;

  ExternalOesSurface(int width, int height) {
    mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    // The major and minor version go into version[0] and version[1], and are not used afterwards.
    EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
    EGLConfig[] configs = new EGLConfig[1];
    // The config must support ES 2 and pbuffers, and only the first match is taken.
    EGL14.eglChooseConfig(mEglDisplay, new int[] {
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0,
        configs, 0, 1, new int[1], 0);
    mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    // A pbuffer of the given size gives the context something to be current on without a window.
    mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0],
        new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
    // The GL calls below need a current context, so this must come before glGenTextures.
    EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    mTextureId = textures[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
    mSurfaceTexture = new SurfaceTexture(mTextureId);
    // Producers that do not set a size get buffers of width x height.
    mSurfaceTexture.setDefaultBufferSize(width, height);
    mSurfaceTexture.setOnFrameAvailableListener(this);
    mSurface = new Surface(mSurfaceTexture);
  }

  void setCallback(Callback callback) {
    mCallback = callback;
  }

  Surface getSurface() {
    return mSurface;
  }

  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    // updateTexImage latches the newest frame into the texture and needs the context current.
    // getTimestamp describes that latched frame.
    surfaceTexture.updateTexImage();
    // With no callback the frame is still consumed, just not reported.
    if (mCallback != null) {
      mCallback.onFrameAvailable(surfaceTexture.getTimestamp(), mTextureId);
    }
  }

  /** Must run on the thread that created the surface, where its context is current. */
  void release() {
    mSurface.release();
    mSurfaceTexture.release();
    // Deleting the texture needs the context to be current, so it comes before the eglMakeCurrent
    // that detaches the context.
    GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
    EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
        EGL14.EGL_NO_CONTEXT);
    EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
    EGL14.eglDestroyContext(mEglDisplay, mEglContext);
  }
}
