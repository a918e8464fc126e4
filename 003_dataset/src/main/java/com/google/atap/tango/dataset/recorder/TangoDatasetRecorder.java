package com.google.atap.tango.dataset.recorder;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

/**
 * Encodes the camera data to file.
 */
public class TangoDatasetRecorder {

  private static final String TAG = TangoDatasetRecorder.class.getSimpleName();

  public interface Callback {
    /**
     * Called when the recorder has a texture ready for use.
     */
    void onTextureReady(int externalTextureId);
  }

  public interface FrameCallback {
    /**
     * Update the GL Texture with the video content in tango time.
     * This method runs in the recording GL Context.
     * @return tango time with the update of the texture in nanoseconds, or a negative value to
     *     skip the frame
     */
    long onUpdateTexture();

    /**
     * Called when the texture has been drawn on screen.
     */
    void onTextureDrawn();
  }

  private static final long NANOSECONDS_IN_SECOND = 1000000000;
  private File mDatasetFolder;
  private HandlerThread mHandlerThread;
  private Handler mHandler;
  private DatasetEncoder mDatasetEncoder;
  private ExternalTextureRenderer mDirectTextureRenderer;
  private YuvTextureRenderer mYUVRenderer;
  private RGBImageRenderer mRGBRenderer;
  private Callback mCallback;
  /** Set on the recording thread once the encoder is released. */
  private volatile boolean mReleased;

  public TangoDatasetRecorder(
      File datasetFolder, final TangoCameraIntrinsics intrinsics, final TangoPoseData extrinsic) throws IOException {

    // Initialize the recorder instance.
    mDatasetFolder = datasetFolder;

    // Open an OpenGL context in the recording thread.
    mHandlerThread = new HandlerThread(TAG);
    mHandlerThread.start();
    mHandler = new Handler(mHandlerThread.getLooper());
    // Setup runs on the recording thread so the encoder surface's GL context and all renderers
    // live there. Every later GL task is posted to this same handler, so tasks run in order.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mDatasetEncoder = new DatasetEncoder();
        try {
          mDatasetEncoder.setupEncoder(intrinsics, extrinsic, mDatasetFolder);
          mDatasetEncoder.getSurface().makeCurrent();
          mDirectTextureRenderer = new ExternalTextureRenderer();
          mYUVRenderer = new YuvTextureRenderer();
          mRGBRenderer = new RGBImageRenderer();

          // onTextureReady fires only if setCallback ran before this task executes.
          if (mCallback != null) {
            mCallback.onTextureReady(mDirectTextureRenderer.getTexture());
          }
        } catch (IOException e) {
          Log.w(TAG, "IOException writing the video: " + e.getMessage());
          try {
            // On setup failure the encoder is released and nulled, so later calls fail
            // assertNotReleased.
            release();
          } catch (IOException ioe) {
            Log.w(TAG, "IOException releasing the encoder");
          }
        }
      }
    });
  }

  /**
   * Requests recording a new frame.
   */
  public void addColorImage(final TangoImageBuffer image) {
    runOnGlContext(new Runnable() {
      @Override
      public void run() {
        if (image.format == ImageFormat.NV21) {
          mYUVRenderer.draw(image);
        } else if (image.format == PixelFormat.RGB_888) {
          mRGBRenderer.draw(image);
        }
        try {
          // The timestamp is multiplied by 1e9: 1.5 becomes 1,500,000,000, the same nanosecond
          // unit FrameCallback.onUpdateTexture returns.
          long timestamp = (long) (image.timestamp * NANOSECONDS_IN_SECOND);
          mDatasetEncoder.encodeFrame(timestamp);
        } catch (IOException e) {
          Log.w(TAG, "Error encoding frame");
        }
        mDatasetEncoder.getSurface().swapBuffers();
      }
    });
  }

  /**
   * Called when a new frame is available on the SurfaceTexture.
   */
  public void frameAvailable(final FrameCallback frameCallback) {
    runOnGlContext(new Runnable() {
      @Override
      public void run() {
        long timestamp = frameCallback.onUpdateTexture();
        // A negative value means skip: nothing is drawn, encoded or swapped, and onTextureDrawn is
        // not called.
        if (timestamp < 0) {
          return;
        }
        mDirectTextureRenderer.draw();
        try {
          mDatasetEncoder.encodeFrame(timestamp);
        } catch (IOException e) {
          Log.w(TAG, "Error encoding frame");
        }
        mDatasetEncoder.getSurface().swapBuffers();
        frameCallback.onTextureDrawn();
      }
    });
  }

  /**
   * Runs a given task on the recording GL Context.
   */
  public void runOnGlContext(final Runnable runnable) {
    assertNotReleased();
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // The recorder may have been released after this task was posted.
        if (mDatasetEncoder == null) {
          return;
        }
        // Makes the encoder context current so the task can issue GL calls.
        mDatasetEncoder.getSurface().makeCurrent();
        runnable.run();
      }
    });
  }

  private void assertNotReleased() {
    // This is checked on the calling thread against a flag that is set on the recording thread.
    // Tasks posted before the setup has run wait behind it.
    Assert.assertFalse("Recorder already released.", mReleased);
  }

  /**
   * Checks that the recorder has not been released.
   */
  public void reset() {
    assertNotReleased();
  }

  /**
   * Stops saving data to file and releases the encoder, waiting up to 10 seconds.
   */
  public File stop() throws InterruptedException {

    // Release the encoder
    final CountDownLatch latch = new CountDownLatch(1);
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          release();
        } catch (IOException e) {
          Log.w(TAG, "IOException releasing the recorder: " + e.getMessage());
        }
        latch.countDown();
      }
    });
    // Returns the folder whether release finished or the 10 s wait ran out.
    latch.await(10, TimeUnit.SECONDS);
    // Tasks already queued, the release among them, still run before the thread ends.
    mHandlerThread.quitSafely();

    return mDatasetFolder;
  }

  private void release() throws IOException {
    mReleased = true;
    // The null check makes a second release a no-op.
    if (mDatasetEncoder != null) {
      mDatasetEncoder.endRender();
      mDatasetEncoder.release();
    }
    mDatasetEncoder = null;
  }

  public void setCallback(Callback callback) {
    mCallback = callback;
  }
}
