/*
 * Plays a recorded dataset folder as a stream of GL external texture frames, each reported with a
 * timestamp in seconds. The constructor reads dataset.metadata on the caller's thread, then starts
 * a handler thread and posts the creation of an ExternalOesSurface sized to the video and a
 * VideoDecoder that renders into that surface. After start, a posted task steps the decoder until
 * a frame is rendered. The surface's onFrameAvailable then reports that frame and posts the next
 * step, so decoding advances one frame per delivered frame. mSyncBlock guards the frame counter,
 * the callback and shutdown against the decoding task.
 */
package com.google.atap.tango.dataset.player;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class TangoDatasetOesPlayer implements ExternalOesSurface.Callback {

  /**
   * Times passed to onFrameReady are in seconds. firstTimestamp is the first metadata timestamp,
   * or 0.0 when the metadata lists none.
   */
  public interface Callback {
    void onFrameReady(double frameTimestamp, int externalTextureHandle);

    /**
     * duration is the video track's KEY_DURATION as read by the decoder, in microseconds.
     */
    void onDurationAvailable(long duration, double firstTimestamp);

    void onVideoCompleted();
  }

  private static final String TAG = TangoDatasetOesPlayer.class.getSimpleName();

  private static final double NANOSECONDS_IN_SECOND = 1e9;

  private final Object mSyncBlock = new Object();

  private File mDatasetFolder;
  private File mDatasetMp4File;
  private File mDatasetMetadataFile;

  /**
   * Capture times in seconds, indexed by delivered frame number; the list may be empty.
   */
  private ArrayList<Double> mTimestamps;
  private TangoCameraIntrinsics mIntrinsics;
  private TangoPoseData mExtrinsics;
  /**
   * Index of the next frame to report. It rises by one for each frame delivered while a callback
   * is set.
   */
  private int mCurrentFrameNumber = 0;

  private VideoDecoder mVideoDecoder;
  private ExternalOesSurface mExternalOesSurface;
  private Callback mCallback;

  private HandlerThread mThread;
  private Handler mHandler;

  public TangoDatasetOesPlayer(File datasetFolder) throws IOException {
    setup(datasetFolder);
  }

  private void setup(File datasetFolder) throws IOException {
    mDatasetFolder = datasetFolder;
    mDatasetMp4File = new File(mDatasetFolder, "dataset.mp4");
    mDatasetMetadataFile = new File(mDatasetFolder, "dataset.metadata");

    // A missing metadata file makes the constructor fail with an IOException before any thread is
    // started.
    parseMetadata();

    mThread = new HandlerThread(TAG);
    mThread.start();
    mHandler = new Handler(mThread.getLooper());

    // Surface and decoder are created on the handler thread after the constructor returns. An
    // IOException is only printed and leaves both fields null, so later steps and stop skip them.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          MediaFormat format = VideoDecoder.extractVideoFormat(mDatasetMp4File);
          mExternalOesSurface = new ExternalOesSurface(
              format.getInteger(MediaFormat.KEY_WIDTH),
              format.getInteger(MediaFormat.KEY_HEIGHT));
          mExternalOesSurface.setCallback(TangoDatasetOesPlayer.this);
          mVideoDecoder = new VideoDecoder(mDatasetMp4File, mVideoDecoderCallback,
              mExternalOesSurface.getSurface());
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

  public void setCallback(Callback callback) {
    mCallback = callback;
  }

  @Override
  public void onFrameAvailable(long timestamp, int externalTextureHandle) {
    synchronized (mSyncBlock) {
      if (mCallback != null) {
        // If we have timestamps from the metadata file, use those, instead.
        if (mTimestamps != null && mTimestamps.size() > 0
            && mCurrentFrameNumber < mTimestamps.size()) {
          mCallback.onFrameReady(mTimestamps.get(mCurrentFrameNumber), externalTextureHandle);
        } else {
          // The surface's own time is in nanoseconds.
          mCallback.onFrameReady(timestamp / NANOSECONDS_IN_SECOND, externalTextureHandle);
        }

        mCurrentFrameNumber++;
        // The next step is posted only here, so decoding is paced by delivery. stop clears
        // mCallback and mHandler together under this lock, so mHandler is set whenever this line
        // runs.
        advanceFrame();
      }
    }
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
      // Decoder events are reposted to the handler thread. The null check runs when the decoder
      // reports, so a callback that is set later does not receive the event.
      if (mCallback != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mCallback.onVideoCompleted();
          }
        });
      }
    }

    @Override
    public void onDurationAvailable(final long duration) {
      if (mCallback != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mCallback.onDurationAvailable(duration,
                mTimestamps.size() > 0 ? mTimestamps.get(0) : 0.0);
          }
        });
      }
    }
  };

  /**
   * If no callback is set, the first rendered frame is not reported and no further step is posted,
   * so playback halts there.
   */
  public void start() {
    advanceFrame();
  }

  private void advanceFrame() {
    // Reposts itself until a frame is rendered or the video ends. The next step then comes from
    // onFrameAvailable.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (mSyncBlock) {
          // A step that was waiting on the lock while stop ran finds mHandler null and does
          // nothing.
          if (mVideoDecoder != null && mHandler != null) {
            if (mVideoDecoder.advanceFrame()) {
              // Reposting instead of looping lets other queued messages run between steps and lets
              // stop remove the pending step.
              mHandler.post(this);
            }
          }
        }
      }
    });
  }

  public void stop() {
    synchronized (mSyncBlock) {
      // Pending steps and reposted decoder events are dropped before anything is released.
      mHandler.removeCallbacksAndMessages(null);
      // Both are null if the video failed to open or stop came before the setup ran.
      if (mExternalOesSurface != null) {
        mExternalOesSurface.release();
      }
      if (mVideoDecoder != null) {
        mVideoDecoder.release();
      }
      // After this the player cannot be started again, because mHandler is null.
      mThread.quit();

      mThread = null;
      mHandler = null;
      mCallback = null;

      mExternalOesSurface = null;
    }
  }
}
