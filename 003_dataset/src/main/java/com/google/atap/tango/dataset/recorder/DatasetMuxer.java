package com.google.atap.tango.dataset.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

/**
 * The file writer that can create dataset metadata file and a mp4 from a video.
 */
public class DatasetMuxer {

  private static final String TAG = DatasetMuxer.class.getSimpleName();
  public static final String DATASET_MP4 = "dataset.mp4";
  public static final String DATASET_METADATA = "dataset.metadata";

  private final HandlerThread mWriterThread;
  private final Handler mWriterHandler;
  private final File mDatasetFolder;
  private final TangoCameraIntrinsics mIntrinsics;
  private final TangoPoseData mExtrinsics;
  private File mDatasetMp4File;
  private File mDatasetMetadataFile;
  private BufferedWriter mBufferedWriter;
  private MediaMuxer mMediaMuxer;
  /**
   * Presentation time of the first sample, used as the zero point. start() resets it to -1, which
   * means no sample has been seen yet.
   */
  private long mInitialPresentationTimeUs;

  public DatasetMuxer(File dataset, TangoCameraIntrinsics intrinsics, TangoPoseData extrinsics)
      throws IOException {
    mDatasetFolder = dataset;
    // This must run before the MediaMuxer is built, because the muxer opens the mp4 path that is
    // set here.
    createFolderStructure();

    // Create the MediaMuxer
    mMediaMuxer = new MediaMuxer(mDatasetMp4File.getAbsolutePath(),
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    // Create the thread which will write to disk.
    mWriterThread = new HandlerThread(TAG);
    // A single writer thread means posted header lines and timestamps reach the metadata file in
    // the order they were posted.
    mWriterThread.start();
    mWriterHandler = new Handler(mWriterThread.getLooper());

    // Save the intrinsics and extrinsics of the stream.
    mIntrinsics = intrinsics;
    mExtrinsics = extrinsics;
  }

  /**
   * Creates the folder structure of the dataset.
   */
  private void createFolderStructure() throws IOException {

    // Create the folder (and any missing folder).
    if (!mDatasetFolder.exists()) {
      mDatasetFolder.mkdirs();
    }

    // Create the mp4 dataset file
    mDatasetMp4File = new File(mDatasetFolder, DATASET_MP4);
    if (mDatasetMp4File.exists()) {
      mDatasetMp4File.delete();
    }
    // Deleting and recreating leaves an empty file, so nothing from an earlier dataset in the same
    // folder survives.
    mDatasetMp4File.createNewFile();

    // Create the metadata dataset file.
    mDatasetMetadataFile = new File(mDatasetFolder, DATASET_METADATA);
    if (mDatasetMetadataFile.exists()) {
      mDatasetMetadataFile.delete();
    }
    mDatasetMetadataFile.createNewFile();
  }

  /**
   * Stop the muxing and recording. After calling stop, a new muxer needs to be created.
   */
  public void stop() throws IOException {
    try {
      // Stop the MediaMuxer.
      mMediaMuxer.stop();
    } finally {
      // Let the writer thread write the timestamps already queued, then flush them and close the
      // metadata file, even if the muxer failed to stop.
      mWriterThread.quitSafely();
      try {
        mWriterThread.join();
      } catch (InterruptedException e) {
        throw new InterruptedIOException("Interrupted while writing the metadata");
      }
      mBufferedWriter.flush();
      mBufferedWriter.close();
    }
  }

  /**
   * Release the resources created to muxe the data.
   */
  public void release() {
    // quitSafely lets writes that are already queued run before the writer thread ends.
    mMediaMuxer.release();

    // Stop the writer thread.
    mWriterThread.quitSafely();
  }

  /**
   * Create a new video track with the given format.
   */
  public int addTrack(MediaFormat encoderVideoFormat) {
    // MediaMuxer only accepts tracks before start(). The returned index is the one writeSampleData
    // expects.
    return mMediaMuxer.addTrack(encoderVideoFormat);
  }

  /**
   * Starts the muxer by opening the metadata file and the muxer and writes the intrinsics and
   * extrinsics.
   */
  public void start() throws IOException {
    if (mDatasetMetadataFile.exists()) {
      // Delete the metadata file from the previous recording.
      mDatasetMetadataFile.delete();
    }
    // Each start opens a new writer. The file then holds the intrinsics line, the extrinsics line,
    // and one raw timestamp per sample, in that order.
    mBufferedWriter = new BufferedWriter(new FileWriter(mDatasetMetadataFile));
    mInitialPresentationTimeUs = -1;
    mMediaMuxer.start();

    // Write the intrinsics and extrinsics at the top of the file.
    writeIntrinsics(mIntrinsics);
    writeExtrinsics(mExtrinsics);

  }

  /**
   * Write the intrinsics at the header of the file.
   */
  private void writeIntrinsics(final TangoCameraIntrinsics intrinsics) {
    mWriterHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          String metadata = "";
          // This reads distortion[0..4], so the array needs at least five entries. The finished
          // line has 13 values, each followed by ';'.
          for (int i = 0; i < 5; i++) {
            metadata += intrinsics.distortion[i] + ";";
          }
          metadata += intrinsics.height + ";";
          metadata += intrinsics.width + ";";
          metadata += intrinsics.calibrationType + ";";
          metadata += intrinsics.cameraId + ";";
          metadata += intrinsics.cx + ";";
          metadata += intrinsics.cy + ";";
          metadata += intrinsics.fx + ";";
          metadata += intrinsics.fy + ";";
          metadata += "\n";
          mBufferedWriter.write(metadata);
        } catch (IOException e) {
          Log.w(TAG, "Failed to update the timestamps list");
        }
      }
    });
  }

  /**
   * Write the extrinsics at the header of the file.
   */
  private void writeExtrinsics(final TangoPoseData extrinsics) {
    mWriterHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          String metadata = "";
          metadata += extrinsics.translation[0] + ";";
          metadata += extrinsics.translation[1] + ";";
          metadata += extrinsics.translation[2] + ";";
          metadata += extrinsics.rotation[0] + ";";
          metadata += extrinsics.rotation[1] + ";";
          metadata += extrinsics.rotation[2] + ";";
          metadata += extrinsics.rotation[3] + ";";
          metadata += extrinsics.baseFrame + ";";
          metadata += extrinsics.targetFrame + ";";
          metadata += extrinsics.statusCode + ";";
          metadata += extrinsics.confidence + ";";
          metadata += extrinsics.timestamp + ";";
          // The last field has no trailing ';', unlike the intrinsics line.
          metadata += extrinsics.accuracy;
          metadata += "\n";
          mBufferedWriter.write(metadata);
        } catch (IOException e) {
          Log.w(TAG, "Failed to update the timestamps list");
        }
      }
    });
  }

  /**
   * Writes the given timestamp to file in a different thread.
   */
  private void writeTimestampToFile(final long timestamp) {
    // Write the timestamp to file in a different thread
    mWriterHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          mBufferedWriter.write(timestamp + "\n");
        } catch (IOException e) {
          Log.w(TAG, "Failed to update the timestamps list");
        }
      }
    });
  }

  /**
   * Writes the given sample to file.
   */
  public void writeSampleData(int trackIndex, ByteBuffer encodedData,
      MediaCodec.BufferInfo bufferInfo) {

    // Get the initial timestamp.
    if (mInitialPresentationTimeUs < 0) {
      // Latches the first sample's time. A negative time here would not latch, and the next sample
      // would be tried instead.
      mInitialPresentationTimeUs = bufferInfo.presentationTimeUs;
    }

    // Write the timestamps to be sure that the metadata matches the mp4 timestamps.
    writeTimestampToFile(bufferInfo.presentationTimeUs);

    // Move the timestamp from absolute to relative time to be able to match with tango time.
    bufferInfo.presentationTimeUs -= mInitialPresentationTimeUs;

    // The timestamps passed to the MediaMuxer are always in micro-seconds, regardlessly of the
    // base that the Surface Texture is using. These timestamps must be increasing or the Muxer
    // will fail.
    bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs / 1000;
    mMediaMuxer.writeSampleData(trackIndex, encodedData, bufferInfo);
  }
}
