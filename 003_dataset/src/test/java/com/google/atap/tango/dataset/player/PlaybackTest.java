/*
 * Tests VideoDecoder directly and TangoDatasetPlayer on fixture videos. The decoder test puts an
 * audio track ahead of the video and steps the decoder until it reports completion, then checks
 * that stepping stays off after completion and after release. The player test reads the metadata,
 * gets a zero duration and a completion for an empty video, and shows that an image reader holding
 * no image gives no frame.
 */
package com.google.atap.tango.dataset.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.media.MediaFormat;

import com.google.atap.tango.dataset.DatasetFixtures;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host decodes with a pass-through codec and renders nothing into surfaces, so the tests
 * announce each rendered frame themselves, as the surface would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void decoderStopsAskingForStepsOnceTheVideoHasEnded() throws Exception {
        // The video's first track is sound, which has no size.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(
                new File(temp.getRoot(), "dataset.mp4").getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[0]);
        File folder = DatasetFixtures.playable(temp.getRoot(), 2);
        VideoDecoder decoder = new VideoDecoder(new File(folder, "dataset.mp4"),
                new VideoDecoder.Callback() {
                    @Override
                    public void onDurationAvailable(long duration) {
                        events.add("duration " + duration);
                    }

                    @Override
                    public void onVideoCompleted() {
                        events.add("completed");
                    }
                }, null);
        // Two frames of 33333 µs give 66666.
        assertEquals("duration 66666", next());
        assertEquals(64, decoder.getWidth());
        int steps = 0;
        // Steps while advanceFrame returns true or no event has arrived yet; the cap of 10 steps
        // makes a decoder that never completes fail the test rather than loop.
        while (decoder.advanceFrame() || events.isEmpty()) {
            assertTrue("steps end", ++steps < 10);
        }
        assertEquals("completed", next());
        // After completion, advanceFrame asks for no further step.
        assertFalse(decoder.advanceFrame());
        decoder.release();
        // advanceFrame also returns false once the decoder is released.
        assertFalse("released", decoder.advanceFrame());
    }

    @Test
    public void playerReadsTheMetadataAndReportsDurationAndCompletion() throws Exception {
        // A video with zero frames and a single metadata timestamp.
        TangoDatasetPlayer player = new TangoDatasetPlayer(
                DatasetFixtures.playable(temp.getRoot(), 0, 1500000000L));
        assertEquals(48, player.getIntrinsics().height);
        assertEquals(5, player.getExtrinsics().targetFrame);
        player.setCallback(new TangoDatasetPlayer.Callback() {
            @Override
            public void onFrameReady(TangoImageBuffer imageBuffer) {
                events.add("frame");
            }

            @Override
            public void onDurationAvailable(long duration) {
                events.add("duration " + duration);
            }

            @Override
            public void onVideoCompleted() {
                events.add("completed");
            }
        });
        player.start();
        // 0 × 33333 gives a duration of 0, and completion follows with no frame event before it.
        assertEquals("duration 0", next());
        assertEquals("completed", next());
        // A new reader has nothing queued, so no frame callback may follow.
        player.onImageAvailable(ImageReader.newInstance(64, 48, ImageFormat.YUV_420_888, 1));
        // poll without a timeout returns at once, so only an event already queued could fail this.
        assertNull("an image already taken is skipped", events.poll());
        player.stop();
        // A player on a folder with metadata and no video must construct and stop without
        // throwing.
        new TangoDatasetPlayer(DatasetFixtures.withoutVideo(temp.newFolder("silent"))).stop();
    }
}
