package com.google.atap.tango.dataset.player;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A player for datasets. Use this player if your OpenGL texture needs to be an OES texture.
 */
public class TangoDatasetOesPlayer implements ExternalOesSurface.Callback {

    private static final String TAG = TangoDatasetOesPlayer.class.getSimpleName();

    private static final double NANOSECONDS_IN_SECOND = 1E9;

    private File mDatasetFolder;
    private File mDatasetMp4File;
    private File mDatasetMetadataFile;

    private VideoDecoder mVideoDecoder;

    private HandlerThread mThread;
    private Handler mHandler;
    private final Object mSyncBlock = new Object();

    private Callback mCallback;

    private ArrayList<Double> mTimestamps;
    private int mCurrentFrameNumber = 0;

    private ExternalOesSurface mExternalOesSurface;
    private TangoCameraIntrinsics mIntrinsics;
    private TangoPoseData mExtrinsics;

    public TangoDatasetOesPlayer(File datasetFolder) throws IOException {
        setup(datasetFolder);
    }

    private void setup(File datasetFolder) throws IOException {
        mDatasetFolder = datasetFolder;
        mDatasetMp4File = new File(mDatasetFolder, "dataset.mp4");
        mDatasetMetadataFile = new File(mDatasetFolder, "dataset.metadata");

        parseMetadata();

        // Create the handler thread to handle all the events
        mThread = new HandlerThread(TAG);
        mThread.start();

        mHandler = new Handler(mThread.getLooper()); // Create a triggered-only Handler

        // The surface and decoder are built on the handler thread, so only metadata errors reach
        // the caller. A video error is printed, mVideoDecoder stays null and advanceFrame() then
        // does nothing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Determine the size of the video track
                    MediaFormat format = VideoDecoder.extractVideoFormat(mDatasetMp4File);
                    mExternalOesSurface = new ExternalOesSurface(format.getInteger(MediaFormat.KEY_WIDTH),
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
        BufferedReader bufferedReader = new BufferedReader(new FileReader(
                mDatasetMetadataFile.getAbsolutePath()));

        mTimestamps = new ArrayList<Double>();
        try {
            // The first line holds the intrinsics and the second the extrinsics; timestamps start on
            // the third line.
            mIntrinsics = TangoDatasetPlayerUtils.parseIntrinsics(bufferedReader.readLine());
            mExtrinsics = TangoDatasetPlayerUtils.parseExtrinsics(bufferedReader.readLine());

            // Timestamps follow, one per line, until the end of the file or an empty line
            String timestamp;
            while ((timestamp = bufferedReader.readLine()) != null && !timestamp.isEmpty()) {
                // Timestamps are stored in nanoseconds and converted to seconds here, so 1500000000
                // becomes 1.5. A line that is not a whole number throws NumberFormatException out of
                // the constructor.
                mTimestamps.add(Long.valueOf(timestamp) / NANOSECONDS_IN_SECOND);
            }
        } finally {
            bufferedReader.close();
        }
    }

    public interface Callback {
        /**
         * Called when the video duration is known. This method will be called on the playback
         * thread.
         *
         * @param durationUs     the duration of the video in microseconds.
         * @param firstTimestamp the first timestamp of the dataset, in seconds.
         */
        void onDurationAvailable(final long durationUs,
                                 final double firstTimestamp);

        /**
         * Called when a new frame is available.
         *
         * @param timestampSec the timestamp, in seconds.
         */
        void onFrameReady(double timestampSec, int textureId);

        /**
         * Called when the video playback has completed. This method will be called on the
         * playback thread.
         */
        public void onVideoCompleted();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onFrameAvailable(long surfaceTimestamp, int textureId) {
        synchronized (mSyncBlock) {
            if (mCallback != null) {
                // Frame N is labelled with the Nth metadata timestamp. Once the frames outnumber
                // the timestamps, or there are none, the surface timestamp, in nanoseconds, is
                // passed on in seconds instead.
                if (mTimestamps != null && mTimestamps.size() > 0 &&
                        mCurrentFrameNumber < mTimestamps.size()) {
                    mCallback.onFrameReady(mTimestamps.get(mCurrentFrameNumber), textureId);
                } else {
                    mCallback.onFrameReady(surfaceTimestamp / NANOSECONDS_IN_SECOND, textureId);
                }

                // The next frame is requested only after this one is delivered, so playback is
                // paced by frame arrival. With no callback set, no further frame is requested.
                mCurrentFrameNumber++;
                advanceFrame();
            }
        }
    }

    /**
     * Get the camera intrinsics.
     *
     * @return The camera intrinsics.
     */
    public TangoCameraIntrinsics getIntrinsics() {
        return mIntrinsics;
    }

    /**
     * Get the camera extrinsics.
     *
     * @return The extrinsics read from the dataset metadata.
     */
    public TangoPoseData getExtrinsics() {
        return mExtrinsics;
    }

    private final VideoDecoder.Callback mVideoDecoderCallback = new VideoDecoder.Callback() {
        @Override
        public void onVideoCompleted() {
            if (mCallback != null) {
                // Decoder events are reposted so the listener always hears them on the playback
                // thread.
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
                                mTimestamps.size() > 0 ? mTimestamps.get(0) : 0);
                    }
                });
            }
        }
    };

    /** Start playing the video. */
    public void start() {
        advanceFrame();
    }

    private void advanceFrame() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mSyncBlock) {
                    // stop() nulls these fields under the same lock, so a run that is already
                    // queued must check them first.
                    if (mVideoDecoder == null || mHandler == null) {
                        return; // already released
                    }
                    // Will cause onFrameAvailable(), which will call advanceFrame() again
                    if (mVideoDecoder.advanceFrame()) {
                        // The decoder asks to be called again while a step renders no frame. A
                        // step that renders one ends this run, and onFrameAvailable() posts the
                        // next.
                        mHandler.post(this);
                    } // otherwise we are done with the video
                }
            }
        });
    }

    /** Release all resources. */
    public void stop() {

        // Make sure we have OpenGl context to delete texture ID
        final CountDownLatch latch = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Null if the video failed to open.
                if (mExternalOesSurface != null) {
                    mExternalOesSurface.release();
                }
                latch.countDown();
            }
        });
        try {
            // The wait ends after 5 seconds even if the release has not run, and teardown
            // continues.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "timeout waiting for mExternalOesSurface.release()", e);
        }

        synchronized (mSyncBlock) {
            // Queued frame requests are dropped before the thread quits. After this, mHandler is
            // null, so neither start() nor stop() can be called again.
            mHandler.removeCallbacksAndMessages(null);
            if (mVideoDecoder != null) {
                mVideoDecoder.release();
            }
            mThread.quit();
            mThread = null;
            mHandler = null;
            mCallback = null;
            mExternalOesSurface = null;
        }
    }
}
