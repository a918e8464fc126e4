/*
 * Plays a three-frame fixture whose metadata lists only two timestamps, through
 * TangoDatasetOesPlayer. It checks that intrinsics and extrinsics are read from the metadata, and
 * that callbacks come in order: the duration, then one frame per surface frame fed in, then
 * completion. A second test stops a player built on a folder without video.
 */
package com.google.atap.tango.dataset.player;

import static org.junit.Assert.assertEquals;

import com.google.atap.tango.dataset.DatasetFixtures;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host decodes with a pass-through codec and renders nothing into surfaces, so the test
 * announces each rendered frame itself, as the surface would. 004_dataset runs it on its own
 * player.
 */
@RunWith(RobolectricTestRunner.class)
public class OesPlayerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    String next() throws InterruptedException {
        // Returns null after 5 s with no event, so a missing callback fails an assertion rather
        // than hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void oesPlayerLabelsFramesWithTheMetadataTimesInSeconds() throws Exception {
        TangoDatasetOesPlayer player = new TangoDatasetOesPlayer(
                DatasetFixtures.playable(temp.getRoot(), 3, 1500000000L, 2500000000L));
        assertEquals(64, player.getIntrinsics().width);
        assertEquals(51, player.getIntrinsics().fy, 0);
        assertEquals(0.02, player.getExtrinsics().translation[1], 0);
        player.setCallback(new TangoDatasetOesPlayer.Callback() {
            @Override
            public void onFrameReady(double frameTimestamp, int externalTextureHandle) {
                events.add("frame " + frameTimestamp);
            }

            @Override
            public void onDurationAvailable(long duration, double firstTimestamp) {
                events.add("duration " + duration + " from " + firstTimestamp);
            }

            @Override
            public void onVideoCompleted() {
                events.add("completed");
            }
        });
        player.start();
        // 3 × 33333 gives 99999 µs, and the first timestamp, 1500000000 ns, reads as 1.5 s.
        assertEquals("duration 99999 from 1.5", next());
        for (long surfaceTime : new long[] {7000000000L, 8000000000L, 9000000000L}) {
            // Three surface frames at 7, 8 and 9 s, in nanoseconds.
            player.onFrameAvailable(surfaceTime, 1);
        }
        assertEquals("frame 1.5", next());
        assertEquals("frame 2.5", next());
        // The third frame has no metadata line, so its label comes from the surface time:
        // 9000000000 ns is 9.0 s.
        assertEquals("without metadata: the surface's time", "frame 9.0", next());
        assertEquals("completed", next());
        player.stop();
    }

    @Test
    public void oesPlayerWithoutAVideoStops() throws Exception {
        // A player built on metadata with no video must be stoppable without throwing.
        new TangoDatasetOesPlayer(DatasetFixtures.withoutVideo(temp.newFolder("silent"))).stop();
    }
}
