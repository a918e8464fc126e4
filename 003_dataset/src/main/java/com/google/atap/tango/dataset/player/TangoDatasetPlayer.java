/*
 * Plays a recorded dataset folder as a stream of TangoImageBuffer frames. The constructor reads
 * dataset.metadata on the caller's thread, then starts a handler thread and posts the creation of
 * a YUV_420_888 ImageReader sized to the video and a VideoDecoder that renders into the reader's
 * surface. The listener is registered on that thread with a null handler, so onImageAvailable runs
 * on the same looper as the decoding steps. start posts a step that repeats until a frame is
 * rendered. Each delivered image then posts the next step, so decoding advances one frame per
 * image handed to the callback. mSyncBlock guards the counter, the callback and shutdown.
 */
package com.google.atap.tango.dataset.player;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class TangoDatasetPlayer implements ImageReader.OnImageAvailableListener {

  /**
   * At most this many images can be held from the reader at once. Each one is closed at the end of
   * onImageAvailable, which frees its slot.
   */
  private static final int MAX_NUM_IMAGES = 10;

  /**
   * onFrameReady gets a new buffer for each frame. The duration is passed through unchanged from
   * the decoder, in microseconds.
   */
  public interface Callback {
    void onFrameReady(TangoImageBuffer imageBuffer);

    void onDurationAvailable(long duration);

    void onVideoCompleted();
  }

  private static final String TAG = TangoDatasetOesPlayer.class.getSimpleName();

  private static final double NANOSECONDS_IN_SECOND = 1e9;

  private final Object mSyncBlock = new Object();

  private File mDatasetFolder;
  private File mDatasetMp4File;
  private File mDatasetMetadataFile;

  /**
   * Capture times in seconds, indexed by frame number; the list may be empty.
   */
  private ArrayList<Double> mTimestamps;
  private TangoCameraIntrinsics mIntrinsics;
  private TangoPoseData mExtrinsics;
  private int mCurrentFrameNumber = 0;

  private VideoDecoder mVideoDecoder;
  private ImageReader mImageReader;
  private Callback mCallback;

  private HandlerThread mThread;
  private Handler mHandler;

  public TangoDatasetPlayer(File datasetFolder) throws IOException {
    setup(datasetFolder);
  }

  private void setup(File datasetFolder) throws IOException {
    mDatasetFolder = datasetFolder;
    mDatasetMp4File = new File(mDatasetFolder, "dataset.mp4");
    mDatasetMetadataFile = new File(mDatasetFolder, "dataset.metadata");

    // A missing metadata file makes the constructor fail before the thread starts.
    parseMetadata();

    mThread = new HandlerThread(TAG);
    mThread.start();
    mHandler = new Handler(mThread.getLooper());

    // Reader and decoder are created later, on the handler thread. An IOException is only printed
    // and leaves them null, so steps and stop skip them.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          MediaFormat format = VideoDecoder.extractVideoFormat(mDatasetMp4File);
          mImageReader = ImageReader.newInstance(
              format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
              ImageFormat.YUV_420_888, MAX_NUM_IMAGES);
          // A null handler makes image callbacks arrive on the calling thread's looper, which here
          // is the handler thread.
          mImageReader.setOnImageAvailableListener(TangoDatasetPlayer.this, null);
          mVideoDecoder = new VideoDecoder(mDatasetMp4File, mVideoDecoderCallback,
              mImageReader.getSurface());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void parseMetadata() throws IOException {
    BufferedReader bufferedReader =
        new BufferedReader(new FileReader(mDatasetMetadataFile.getAbsolutePath()));

    mTimestamps = new ArrayList<Double>();

    try {
      // Parse out intrinsics and extrinsics first.
      mIntrinsics = TangoDatasetPlayerUtils.parseIntrinsics(bufferedReader.readLine());
      mExtrinsics = TangoDatasetPlayerUtils.parseExtrinsics(bufferedReader.readLine());

      // Then parse out the timestamps.
      String line;
      while ((line = bufferedReader.readLine()) != null && !line.isEmpty()) {
        mTimestamps.add(Long.parseLong(line) / NANOSECONDS_IN_SECOND);
      }
    } finally {
      bufferedReader.close();
    }
  }

  @Override
  public void onImageAvailable(ImageReader imageReader) {
    // Takes the newest image and drops older queued ones. It is closed after the lock even when no
    // callback is set, which frees the reader slot. An earlier call may have taken it already.
    Image image = imageReader.acquireLatestImage();
    if (image == null) {
      return;
    }
    synchronized (mSyncBlock) {
      if (mCallback != null) {
        TangoImageBuffer imageBuffer = new TangoImageBuffer();
        imageBuffer.data = TangoDatasetPlayerUtils.convertImageToSingleByteBuffer(image);

        // Frame numbers count delivered images from 0. The same index picks the metadata
        // timestamp.
        imageBuffer.frameNumber = mCurrentFrameNumber;

        // If we have timestamps from the metadata file, use those, instead.
        if (mTimestamps != null && mTimestamps.size() > 0
            && mCurrentFrameNumber < mTimestamps.size()) {
          imageBuffer.timestamp = mTimestamps.get(mCurrentFrameNumber);
        } else {
          // The image's own time is in nanoseconds.
          imageBuffer.timestamp = image.getTimestamp() / NANOSECONDS_IN_SECOND;
        }
        // The size comes from the video track read when the decoder was built. The buffer
        // describes its data as NV21 with a row stride equal to the width.
        imageBuffer.width = mVideoDecoder.getWidth();
        imageBuffer.height = mVideoDecoder.getHeight();
        imageBuffer.stride = imageBuffer.width;
        imageBuffer.format = ImageFormat.NV21;

        mCallback.onFrameReady(imageBuffer);

        mCurrentFrameNumber++;
        // The next decode step is posted only after a frame is handed out, so decoding is paced by
        // delivery.
        advanceFrame();
      }
    }
    image.close();
  }

  public TangoCameraIntrinsics getIntrinsics() {
    return mIntrinsics;
  }

  public TangoPoseData getExtrinsics() {
    return mExtrinsics;
  }

  private final VideoDecoder.Callback mVideoDecoderCallback = new VideoDecoder.Callback() {
    @Override
    public void onVideoCompleted() {
      // These run directly, without reposting, on the thread of the decoder step that raises them.
      // That is the handler thread, because setup and steps are posted there.
      if (mCallback != null) {
        mCallback.onVideoCompleted();
      }
    }

    @Override
    public void onDurationAvailable(final long duration) {
      if (mCallback != null) {
        mCallback.onDurationAvailable(duration);
      }
    }
  };

  /**
   * If no callback is set, the first rendered image is closed without being reported and no
   * further step is posted.
   */
  public void start() {
    advanceFrame();
  }

  private void advanceFrame() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (mSyncBlock) {
          // A step that was waiting on the lock while stop ran finds mHandler null and does
          // nothing.
          if (mVideoDecoder != null && mHandler != null) {
            if (mVideoDecoder.advanceFrame()) {
              // Reposting rather than looping lets other queued messages, including image
              // callbacks on this looper, run between steps.
              mHandler.post(this);
            }
          }
        }
      }
    });
  }

  public void stop() {
    synchronized (mSyncBlock) {
      // Only messages posted through mHandler, which are pending decode steps, are removed here.
      mHandler.removeCallbacksAndMessages(null);
      if (mImageReader != null) {
        try {
          // Any image still queued is taken and closed. The finally block still closes and clears
          // the reader if that throws.
          Image image = mImageReader.acquireLatestImage();
          if (image != null) {
            image.close();
          }
        } finally {
          mImageReader.close();
          mImageReader = null;
        }
      }
      // The decoder is null if the video failed to open or stop came before the setup ran.
      if (mVideoDecoder != null) {
        mVideoDecoder.release();
      }
      // The player cannot be reused after this, since mThread and mHandler are now null.
      mThread.quit();

      mThread = null;
      mHandler = null;
      mCallback = null;
    }
  }

  public void setCallback(Callback callback) {
    mCallback = callback;
  }
}
