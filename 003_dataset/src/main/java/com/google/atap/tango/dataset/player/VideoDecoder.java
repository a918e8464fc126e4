/*
 * Decodes the first video track of an MP4 file into a given Surface, one step at a time. The
 * constructor opens a MediaExtractor and a MediaCodec for that track, reports the track's
 * duration, and takes a first step. Each advanceFrame call feeds at most one sample to the codec
 * and takes at most one output buffer from it, rendering non-empty buffers to the surface. Callers
 * repeat the call until it returns false. End of stream is reported once through the callback, and
 * later calls then return false at once. extractVideoFormat reads the same track format without
 * creating a codec.
 */
package com.google.atap.tango.dataset.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

class VideoDecoder {
  public interface Callback {
    void onDurationAvailable(long duration);

    void onVideoCompleted();
  }

  private static final String TAG = VideoDecoder.class.getSimpleName();

  private static final boolean VERBOSE = false;
  /**
   * Each wait for an input or an output buffer lasts up to 10000 µs, so one step can block for
   * about 20 ms.
   */
  private static final long DECODER_TIMEOUT_US = 10000;

  /**
   * Set once an output buffer carries the end-of-stream flag. After that, no further output
   * buffers are dequeued.
   */
  private boolean outputDone;
  /**
   * Set once the end-of-stream input buffer is queued. After that, no further samples are read.
   */
  private boolean isEOS = false;

  private int mWidth;
  private int mHeight;
  private long mDuration = 0;

  private MediaExtractor extractor;
  private MediaCodec decoder;
  private MediaFormat format;
  private MediaCodec.BufferInfo info;

  private ByteBuffer[] inputBuffers;
  /**
   * Becomes true once end of stream is reported, which keeps the completion callback from firing
   * again.
   */
  private boolean videoFinished = false;

  private final Callback mCallback;

  public VideoDecoder(File video, Callback callback, Surface outputSurface)
      throws IOException {
    mCallback = callback;
    init(video, outputSurface);
  }

  /**
   * Returns the first track whose MIME type starts with video/, or null if there is none. The
   * extractor is released in both cases.
   */
  public static MediaFormat extractVideoFormat(File video) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(video.getAbsolutePath());
      MediaFormat format;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        format = extractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime.startsWith("video/")) {
          return format;
        }
      }
      return null;
    } finally {
      extractor.release();
    }
  }

  private void init(File video, Surface outputSurface) throws IOException {
    extractor = new MediaExtractor();
    extractor.setDataSource(video.getAbsolutePath());
    format = null;
    // Size and duration are read from the video track only; other tracks, such as audio, have no
    // size.
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      format = extractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith("video/")) {
        mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        mDuration = format.getLong(MediaFormat.KEY_DURATION);
        // Only this track is selected, so readSampleData returns this track's samples alone.
        extractor.selectTrack(i);
        decoder = MediaCodec.createDecoderByType(mime);
        break;
      }
    }

    info = new MediaCodec.BufferInfo();

    // Passing the surface makes the codec render its output there instead of handing back data in
    // buffers.
    decoder.configure(format, outputSurface, null, 0);
    decoder.start();

    inputBuffers = decoder.getInputBuffers();

    // KEY_DURATION is in microseconds. It is reported during construction, on the constructing
    // thread.
    mCallback.onDurationAvailable(mDuration);

    // One step is taken here already, so a first sample can be queued before any caller steps.
    advanceFrame();
  }

  /**
   * Returns true to be called again. False means a non-empty frame was rendered in this call, or
   * the video has ended, or the decoder is released.
   */
  public boolean advanceFrame() {
    if (videoFinished) {
      return false;
    }

    boolean retry = true;
    try {
      if (decoder == null) {
        return false;
      }
      if (!isEOS) {
        int inIndex = decoder.dequeueInputBuffer(DECODER_TIMEOUT_US);
        if (inIndex >= 0) {
          ByteBuffer buffer = inputBuffers[inIndex];
          int sampleSize = extractor.readSampleData(buffer, 0);
          if (sampleSize < 0) {
            // When the extractor runs out of samples, an empty buffer flagged end of stream is
            // queued, exactly once because isEOS is then set.
            decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            isEOS = true;
          } else {
            // The sample's presentation time, in microseconds, travels with it to the matching
            // output buffer.
            decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
            extractor.advance();
          }
        }
      }

      if (!outputDone) {
        int decoderStatus = decoder.dequeueOutputBuffer(info, DECODER_TIMEOUT_US);
        switch (decoderStatus) {
          case MediaCodec.INFO_TRY_AGAIN_LATER:
            break;
          case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            // Not important for us, since we're using Surface.
            break;
          case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            format = decoder.getOutputFormat();
            break;
          default:
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              outputDone = true;
            }

            // Empty buffers, such as a bare end-of-stream buffer, are released without rendering
            // and leave retry true.
            boolean doRender = (info.size != 0);
            decoder.releaseOutputBuffer(decoderStatus, doRender);
            if (doRender) {
              retry = false;
            }
            break;
        }
      }

      // The flags come from info, which only the output dequeue above writes.
      videoFinished = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      if (videoFinished) {
        retry = false;
        if (mCallback != null) {
          mCallback.onVideoCompleted();
        }
      }
    } catch (IllegalStateException ex) {
      Log.w(TAG, "Illegal State Exception decoding frame, discarding it");
      // The step returns retry, which is true unless a frame was already rendered, so the caller
      // tries again.
      videoFinished = false;
    }

    return retry;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  /**
   * Clearing both fields makes later advanceFrame calls return false. A second call to release
   * does nothing.
   */
  public void release() {
    try {
      if (decoder != null) {
        decoder.release();
      }
      decoder = null;

      if (extractor != null) {
        extractor.release();
      }
      extractor = null;
    } catch (IllegalStateException ex) {
      Log.e(TAG, "Illegal State Exception disposing the decoder");
    }
  }
}
