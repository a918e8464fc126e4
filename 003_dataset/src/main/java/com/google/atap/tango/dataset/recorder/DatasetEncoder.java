/*
 * Turns GL drawing into H.264 video: an EGL window surface wraps the encoder's input Surface, so
 * each buffer swap becomes one encoder input frame, and drainEncoder moves finished output into a
 * DatasetMuxer. Calls must come in order: setupEncoder, then for each frame encodeFrame before the
 * surface's swapBuffers, then endRender and finally release. mPendingTimestamps is a FIFO that
 * pairs each frame's timestamp with the next encoded frame that comes out. mTrackIndex stays -1
 * until the encoder reports its output format, and no frame is written before that.
 */
package com.google.atap.tango.dataset.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Encodes what is drawn on its surface as H.264 video and hands the encoded frames, each with its
 * own timestamp in nanoseconds, to a DatasetMuxer.
 */
class DatasetEncoder {

  private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
  /**
   * 8,000,000 bits per second, set as the encoder's target bit rate.
   */
  private static final int BIT_RATE = 8000000;
  private static final int FRAME_RATE = 30;
  /**
   * Asks for a key frame about every second, which at 30 fps is roughly every 30 frames.
   */
  private static final int I_FRAME_INTERVAL_SECONDS = 1;
  /**
   * Each output dequeue waits at most 10,000 µs (10 ms), so MAX_END_OF_STREAM_WAITS of 50 caps the
   * final drain at about 50 × 10 ms = 0.5 s of empty waiting.
   */
  private static final long DEQUEUE_TIMEOUT_US = 10000;
  /**
   * An encoder that has not reported the end after this many empty waits in a row is not waited
   * for.
   */
  private static final int MAX_END_OF_STREAM_WAITS = 50;

  /**
   * Set by setupEncoder; release calls it without a null check, so release needs setupEncoder to
   * have got at least this far.
   */
  private MediaCodec mEncoder;
  /**
   * Stays null when setupEncoder throws before or inside the DatasetMuxer constructor; endRender
   * and release check for that.
   */
  private DatasetMuxer mMuxer;
  private InputSurface mSurface;
  /**
   * One BufferInfo is reused for every dequeue, and each dequeueOutputBuffer overwrites it, so its
   * fields are valid only for the buffer just dequeued.
   */
  private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
  /** Timestamps of the frames sent to the encoder and not yet out of it. */
  private final ArrayDeque<Long> mPendingTimestamps = new ArrayDeque<>();
  /**
   * Becomes the muxer's track once the encoder reports its output format; while it is negative,
   * drainEncoder writes nothing and endRender does not stop the muxer.
   */
  private int mTrackIndex = -1;

  /**
   * The EGL window surface on the encoder's input surface that frames are drawn on.
   */
  static class InputSurface {
    /**
     * The EGL_RECORDABLE_ANDROID config attribute, asking for a config whose surfaces a video
     * encoder can consume.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGLDisplay mDisplay;
    private final EGLContext mContext;
    private final EGLSurface mSurface;

    /**
     * Uses the default display, the first config with 8-bit RGB, GLES 2 rendering and the
     * recordable flag, a GLES 2 context that shares with no other context, and a window surface on
     * the encoder's Surface.
     */
    InputSurface(Surface surface) {
      mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      int[] version = new int[2];
      // The major and minor EGL versions go into index 0 and 1 of the same array.
      EGL14.eglInitialize(mDisplay, version, 0, version, 1);
      EGLConfig[] configs = new EGLConfig[1];
      // Asks for at most one matching config, and configs[0] is used for both the context and the
      // surface.
      EGL14.eglChooseConfig(mDisplay, new int[] {
          EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1,
          EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
      mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
          new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
      mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], surface,
          new int[] {EGL14.EGL_NONE}, 0);
    }

    /**
     * Binds the context and surface to the calling thread; GL calls on that thread, ShaderHelper's
     * included, draw into the encoder's input only after this.
     */
    void makeCurrent() {
      EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    /**
     * Each swap sends the drawn frame to the encoder with the presentation time set just before
     * it.
     */
    void swapBuffers() {
      EGL14.eglSwapBuffers(mDisplay, mSurface);
    }

    /**
     * Takes effect for the next swap, so it has to come between drawing a frame and swapBuffers;
     * encodeFrame calls it.
     */
    void setPresentationTime(long timestampNs) {
      EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, timestampNs);
    }

    /**
     * Unbinds the context and surface from the thread first, then destroys them.
     */
    void release() {
      EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
          EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroySurface(mDisplay, mSurface);
      EGL14.eglDestroyContext(mDisplay, mContext);
    }
  }

  /**
   * Starts an encoder at the camera's size, its input surface, and a muxer writing to the folder.
   */
  void setupEncoder(TangoCameraIntrinsics intrinsics, TangoPoseData extrinsics, File folder)
      throws IOException {
    // The video has the camera's own size, for example 64 × 48 with the test intrinsics.
    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, intrinsics.width,
        intrinsics.height);
    // The encoder's input comes from a Surface rather than from filled byte buffers, so this
    // colour format is needed.
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
    mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
    mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    // MediaCodec allows createInputSurface only after configure and before start, so this line has
    // to sit between the two.
    mSurface = new InputSurface(mEncoder.createInputSurface());
    mEncoder.start();
    // Built last; if it throws, the encoder is already running and mMuxer stays null.
    mMuxer = new DatasetMuxer(folder, intrinsics, extrinsics);
  }

  InputSurface getSurface() {
    return mSurface;
  }

  /**
   * Takes out what the encoder has finished, then stamps the frame about to be swapped onto the
   * surface.
   */
  void encodeFrame(long timestampNs) throws IOException {
    // A non-blocking drain first writes what earlier frames produced, so encoder output does not
    // pile up between frames.
    drainEncoder(false);
    // Queued in call order; every encoded frame that is not a config buffer takes the oldest
    // timestamp, so the pairing holds only while each input frame gives exactly one output.
    mPendingTimestamps.add(timestampNs);
    // Stamps the next swap, so the caller has to call swapBuffers after this.
    mSurface.setPresentationTime(timestampNs);
  }

  /**
   * Ends the stream, takes out the rest and stops the muxer. Without a muxer, when the dataset's
   * files could not be made, there is nothing to take out.
   */
  void endRender() throws IOException {
    if (mMuxer == null) {
      return;
    }
    // For Surface input this is the end signal; the encoder later gives out a buffer flagged end
    // of stream.
    mEncoder.signalEndOfInputStream();
    // With true the drain keeps waiting until the end-of-stream buffer comes or 50 timeouts in a
    // row pass.
    drainEncoder(true);
    // The muxer is started only when a track was added, so it is stopped only in that case.
    if (mTrackIndex >= 0) {
      mMuxer.stop();
    }
  }

  void release() {
    // The codec is stopped and released before its EGL surface is destroyed.
    mEncoder.stop();
    mEncoder.release();
    mSurface.release();
    if (mMuxer != null) {
      mMuxer.release();
    }
  }

  /**
   * With endOfStream false it returns on the first empty timeout; with true it loops until the
   * end-of-stream flag or MAX_END_OF_STREAM_WAITS empty timeouts in a row.
   */
  private void drainEncoder(boolean endOfStream) throws IOException {
    int emptyWaits = 0;
    while (true) {
      int index = mEncoder.dequeueOutputBuffer(mBufferInfo, DEQUEUE_TIMEOUT_US);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // For example, during the final drain, 50 empty 10 ms waits with no output between them
        // end the loop.
        if (!endOfStream || ++emptyWaits >= MAX_END_OF_STREAM_WAITS) {
          return;
        }
      } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The encoder reports this once, before its first data buffer; the track is added and the
        // muxer is started here, before any sample is written.
        mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
        mMuxer.start();
      } else if (index >= 0) {
        // Output came, so the run of empty waits starts over.
        emptyWaits = 0;
        ByteBuffer encoded = mEncoder.getOutputBuffer(index);
        // Codec config data already travels in the output format given to addTrack, so it is not
        // written as a frame and uses up no queued timestamp.
        boolean isConfig = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (!isConfig && mBufferInfo.size > 0 && mTrackIndex >= 0) {
          // The muxer takes the frame's own timestamp, in nanoseconds, and keeps it in the
          // metadata.
          Long timestampNs = mPendingTimestamps.poll();
          // Null when more frames come out than were queued; the frame then keeps the encoder's
          // own presentation time.
          if (timestampNs != null) {
            mBufferInfo.presentationTimeUs = timestampNs;
          }
          // Limits the buffer to the bytes the encoder filled.
          encoded.position(mBufferInfo.offset);
          encoded.limit(mBufferInfo.offset + mBufferInfo.size);
          mMuxer.writeSampleData(mTrackIndex, encoded, mBufferInfo);
        }
        // Every dequeued buffer goes back to the codec, written or not; false means nothing is
        // rendered.
        mEncoder.releaseOutputBuffer(index, false);
        // The end-of-stream buffer is the last output, so the drain stops here.
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          return;
        }
      }
    }
  }
}
