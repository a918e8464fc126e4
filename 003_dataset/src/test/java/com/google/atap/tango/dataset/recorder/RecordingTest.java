/*
 * Tests recording on the host. One test drives TangoDatasetRecorder with two image formats, a GL
 * frame callback and a queued GL task, then stops it from another thread while its recording
 * thread is blocked, and checks that no thread crashed and the dataset files exist. Another stops
 * a recorder whose folder cannot be made, one checks that DatasetMuxer keeps every timestamp up to
 * stop, and one checks the YUV shader's colour coefficients by parsing them out of the shader
 * source.
 */
package com.google.atap.tango.dataset.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.google.atap.tango.dataset.DatasetFixtures;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import junit.framework.AssertionFailedError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GL draws nothing on the host and its encoder gets no frames through its input surface, so a
 * recording there holds the metadata header and no frames.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A 64 × 48 frame with stride 64 and timestamp 1.5, of the given format code, backed by a
     * direct buffer of the given size.
     */
    static TangoImageBuffer image(int format, int bytes) {
        return new TangoImageBuffer(64, 48, 64, 0, 1.5, format, ByteBuffer.allocateDirect(bytes),
                0);
    }

    @Test
    public void recorderDrawsEachKindOfFrameAndStopWritesTheDatasetFiles() throws Exception {
        DatasetFixtures.registerCodecs();
        File folder = new File(temp.getRoot(), "recording");
        TangoDatasetRecorder recorder = new TangoDatasetRecorder(folder,
                DatasetFixtures.intrinsics(), DatasetFixtures.extrinsics());
        // Taken at once: the frames wait behind the encoder's setup on the recording thread.
        CountDownLatch done = new CountDownLatch(2);
        // 64 × 48 × 3 / 2 = 4608 bytes for format 17.
        recorder.addColorImage(image(17, 64 * 48 * 3 / 2));
        // 64 × 48 × 3 = 9216 bytes for format 3.
        recorder.addColorImage(image(3, 64 * 48 * 3));
        // The callback supplies a 2 s timestamp in nanoseconds and counts the latch down once the
        // texture is drawn.
        recorder.frameAvailable(new TangoDatasetRecorder.FrameCallback() {
            @Override
            public long onUpdateTexture() {
                return 2000000000L;
            }

            @Override
            public void onTextureDrawn() {
                done.countDown();
            }
        });
        // The queued task gives the second count, so the await ends only after both the drawn
        // frame and this task have run, or fails after 5 s.
        recorder.runOnGlContext(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // A frame taken while the stop waits behind other work is dropped after the release.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the recording thread until busy is counted down, so the work of stop has to wait
        // behind this task.
        recorder.runOnGlContext(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Null means no thread ended with an uncaught exception while the steps ran.
        assertNull(crashWhile(() -> {
            // stop blocks, so it runs on its own thread; its assertion checks that stop returns
            // the recording folder.
            Thread stopping = new Thread(() -> {
                try {
                    assertEquals(folder, recorder.stop());
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            stopping.start();
            // Polls every 5 ms until the stopping thread is in a timed wait, which shows stop is
            // already waiting before the late image is added.
            while (stopping.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(5);
            }
            recorder.addColorImage(image(17, 64 * 48 * 3 / 2));
            busy.countDown();
            stopping.join();
            // Joins the recorder's handler thread, at most 5 s, so its last tasks finish before
            // crashWhile puts the old handler back; a later crash would go unseen.
            java.lang.reflect.Field thread =
                    TangoDatasetRecorder.class.getDeclaredField("mHandlerThread");
            thread.setAccessible(true);
            ((Thread) thread.get(recorder)).join(5000);
        }));
        assertTrue(new File(folder, "dataset.mp4").exists());
        // reset after stop fails with AssertionFailedError.
        assertThrows(AssertionFailedError.class, recorder::reset);

        // The metadata holds exactly the two header lines built from the fixture intrinsics and
        // extrinsics.
        assertEquals(java.util.Arrays.asList(
                "0.1;0.2;0.0;0.0;0.0;48;64;0;0;32.0;24.0;50.0;51.0;",
                "0.01;0.02;0.03;0.0;0.0;0.0;1.0;4;5;1;0;0.0;0.0"),
                Files.readAllLines(new File(folder, "dataset.metadata").toPath()));
    }

    /**
     * Lets a lambda throw checked exceptions.
     */
    interface Steps {
        void run() throws Exception;
    }

    /** What an uncaught exception ended on another thread while the steps ran, or null. */
    static Throwable crashWhile(Steps steps) throws Exception {
        // Only the last uncaught exception is kept, and only threads without their own handler
        // report here.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        try {
            steps.run();
        } finally {
            // The previous handler comes back even when the steps throw.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return crash.get();
    }

    @Test
    public void recorderThatCannotMakeItsFilesIsReleasedQuietly() throws Exception {
        DatasetFixtures.registerCodecs();
        // newFile creates a plain file, so the "recording" folder under it cannot be made.
        File folder = new File(temp.newFile(), "recording");
        assertNull(crashWhile(() -> {
            TangoDatasetRecorder recorder = new TangoDatasetRecorder(folder,
                    DatasetFixtures.intrinsics(), DatasetFixtures.extrinsics());
            // stop still returns the folder and nothing crashes.
            assertEquals(folder, recorder.stop());
            assertThrows(AssertionFailedError.class, recorder::reset);
        }));
    }

    @Test
    public void stopKeepsEveryTimestampWrittenBeforeIt() throws Exception {
        DatasetMuxer muxer = new DatasetMuxer(temp.getRoot(), DatasetFixtures.intrinsics(),
                DatasetFixtures.extrinsics());
        int track = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 64, 48));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Timestamps run from 1e9 + i × 1e6; the last, with i = 1999, is 1e9 + 1999e6 =
        // 2999000000.
        for (int i = 0; i < 2000; i++) {
            info.set(0, 1, 1000000000L + i * 1000000L, 0);
            muxer.writeSampleData(track, ByteBuffer.allocate(1), info);
        }
        muxer.stop();
        muxer.release();
        List<String> lines = Files.readAllLines(new File(temp.getRoot(), "dataset.metadata")
                .toPath());
        // Two header lines plus 2000 timestamps give 2002 lines, and index 2001 is the last
        // sample.
        assertEquals(2002, lines.size());
        assertEquals("2999000000", lines.get(2001));
    }

    /** BT.601 colours convert back through the shader's own coefficients. */
    @Test
    public void yuvShaderTurnsPureColoursBack() throws Exception {
        // The shader source is read through reflection from a private static field.
        java.lang.reflect.Field field = YuvTextureRenderer.class.getDeclaredField("PIXEL_SHADER");
        field.setAccessible(true);
        String shader = (String) field.get(null);
        float[][] colours = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (float[] rgb : colours) {
            // BT.601 luma. For red, y = 0.299, so v = 0.701 / 1.370705 ≈ 0.5114 and u = -0.299 /
            // 1.732446 ≈ -0.1726.
            double y = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
            double v = (rgb[0] - y) / 1.370705;
            double u = (rgb[2] - y) / 1.732446;
            for (int c = 0; c < 3; c++) {
                // "rgb".charAt(c) gives the variable r, g or b; the pattern needs "float r = y"
                // and takes everything up to the semicolon.
                Matcher line = Pattern.compile("float " + "rgb".charAt(c)
                        + " = y([^;]*);").matcher(shader);
                assertTrue(line.find());
                double value = y;
                // Each term has to be written as a sign, a space, a decimal weight, " * " and u or
                // v; its weight times that value is added or subtracted.
                Matcher term = Pattern.compile("([+-]) ([0-9.]+) \\* ([uv])").matcher(line.group(1));
                while (term.find()) {
                    double weight = Double.parseDouble(term.group(2));
                    value += (term.group(1).equals("+") ? 1 : -1) * weight
                            * (term.group(3).equals("u") ? u : v);
                }
                // Each channel has to come back within 0.005 of the pure colour.
                assertEquals("channel " + c, rgb[c], value, 0.005);
            }
        }
    }
}
