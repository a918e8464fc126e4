/*
 * Tests TangoClient against a StandInTangoService that is bound through the Tango intent under
 * Robolectric. bindStandIn registers the service before each test. A client binds in its
 * constructor, but its calls reach the service only after connect idles the main looper and the
 * connection is delivered. The service counts steps, holds the last status and frame set on it,
 * and reports the depth resolution it was built with. Each test checks what the client passes
 * through, and what it returns when the binding is absent or a remote call fails.
 */
package com.google.atap.tangoclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.atap.tangoapi.VioStatus;
import com.google.atap.tangoservice.StandInTangoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TangoClientTest {
    static final int WIDTH = 64;
    static final int HEIGHT = 48;

    Activity activity;
    StandInTangoService service;

    @Before
    public void bindStandIn() {
        activity = Robolectric.setupActivity(Activity.class);
        // The client binds with an implicit intent, which only apps targeting KitKat may send.
        activity.getApplicationInfo().targetSdkVersion = android.os.Build.VERSION_CODES.KITKAT;
        // The last two arguments, 32 and 24, are what depthGetResolution later returns.
        service = new StandInTangoService(WIDTH, HEIGHT, 32, 24);
        bind(service);
    }

    void bind(StandInTangoService binder) {
        // The action and category must match what the client sends, or the bind finds no service.
        Intent intent = new Intent("com.google.atap.action.USE_TANGO")
                .addCategory("com.google.atap.category.TANGO");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("device", "TangoService"), binder);
    }

    static TangoClient connect(Activity activity) {
        TangoClient client = new TangoClient(activity, true, true, true, null);
        // Binding completes asynchronously, and idling delivers the connection so the returned
        // client is ready to use.
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    /**
     * Rotation, y, z and the flags are fixed, and only x and the timestamp vary, so tests can tell
     * statuses apart.
     */
    static VioStatus status(float x, double timestamp) {
        VioStatus status = new VioStatus();
        status.translation = new float[] {x, 2, 3};
        status.rotation = new float[] {0, 0, 1, 0};
        status.timestamp = timestamp;
        status.relocalized = true;
        status.statusCode = 1;
        return status;
    }

    @Test
    public void stepsReportsStatusAndSavesMapThroughTheBoundService() throws Exception {
        TangoClient client = connect(activity);
        assertEquals(TangoClient.SUCCESS, client.applicationDoStep());
        assertEquals(1, service.getSteps());

        // Until setStatus is called the service holds no status, and the client returns null.
        assertNull("no status yet", client.getLatestStatus(TangoClient.POSE_ESTIMATOR));
        service.setStatus(status(1, 2.5));
        VioStatus status = client.getLatestStatus(TangoClient.POSE_ESTIMATOR);
        assertArrayEquals(new float[] {1, 2, 3}, status.translation, 0);
        assertArrayEquals(new float[] {0, 0, 1, 0}, status.rotation, 0);
        assertEquals(2.5, status.timestamp, 0);
        assertTrue(status.relocalized);

        File map = File.createTempFile("map", ".bin");
        assertEquals(TangoClient.SUCCESS, client.saveSparseMap(map.getPath()));
        // The saved map text starts with the service's step count, which is one here.
        assertTrue(new String(Files.readAllBytes(map.toPath())).startsWith("steps 1"));
        assertArrayEquals(new int[] {32, 24}, client.depthGetResolution());
    }

    @Test
    public void everyConstructorBindsTheService() {
        TangoClient[] clients = {
            new TangoClient(activity, true),
            new TangoClient(activity, true, true),
            new TangoClient(activity, true, true, false),
        };
        // One idle connects all three clients, and each step reaches the same service, so the
        // count is 3.
        shadowOf(Looper.getMainLooper()).idle();
        for (TangoClient client : clients) {
            assertEquals(TangoClient.SUCCESS, client.applicationDoStep());
        }
        assertEquals(3, service.getSteps());
    }

    @Test
    public void callsBeforeBindingAndAfterShutdownFail() {
        TangoClient client = new TangoClient(activity, true);
        // Before the main looper idles there is no binding: the step fails, the status is null and
        // saveSparseMap throws NullPointerException.
        assertEquals(TangoClient.FAIL, client.applicationDoStep());
        assertNull(client.getLatestStatus(TangoClient.POSE_ESTIMATOR));
        assertThrows(NullPointerException.class, () -> client.saveSparseMap("/tmp/unused"));
        shadowOf(Looper.getMainLooper()).idle();
        // After shutdown the same calls fail again, and the zero step count shows that none of
        // them reached the service.
        client.shutdown();
        assertEquals(TangoClient.FAIL, client.applicationDoStep());
        assertNull(client.getLatestStatus(TangoClient.POSE_ESTIMATOR));
        assertThrows(NullPointerException.class, client::getVideoFrameBitmap);
        assertEquals(0, service.getSteps());
    }

    @Test
    public void failedRemoteCallIsNotReportedAsSaved() {
        // This service throws RemoteException from the save, which checks that the client maps the
        // failure to FAIL.
        bind(new StandInTangoService(WIDTH, HEIGHT, 1, 1) {
            @Override
            public int vioSaveSparseMap(String path) throws RemoteException {
                throw new RemoteException("service died");
            }
        });
        TangoClient client = connect(activity);
        assertEquals(TangoClient.FAIL, client.saveSparseMap("/tmp/unused"));
    }

    @Test
    public void videoFrameBitmapHasTheServiceResolution() {
        TangoClient client = connect(activity);
        assertNull("no frame yet", client.getVideoFrameBitmap());
        service.setFrame(new byte[WIDTH * HEIGHT * 3 / 2], 1.0);
        Bitmap bitmap = client.getVideoFrameBitmap();
        assertNotNull(bitmap);
        assertEquals(WIDTH, bitmap.getWidth());
        assertEquals(HEIGHT, bitmap.getHeight());
        // Repeat calls hand back the same Bitmap object.
        assertTrue("one bitmap is reused", bitmap == client.getVideoFrameBitmap());
    }

    /** Hands each frame over through a named pipe in two writes, as a device pipe may. */
    static class PipedFrameService extends StandInTangoService {
        /**
         * Set to true only after the writer's second write returns, and left false if opening the
         * pipe or either write throws.
         */
        final AtomicBoolean allConsumed = new AtomicBoolean();

        PipedFrameService() {
            super(WIDTH, HEIGHT, 1, 1);
        }

        @Override
        protected ParcelFileDescriptor deliver(final byte[] frame) throws java.io.IOException {
            // A fresh temp directory keeps the FIFO name from colliding with another frame's pipe.
            final File fifo = new File(Files.createTempDirectory("frame").toFile(), "fifo");
            try {
                // waitFor makes sure the named pipe exists before either end opens it.
                new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            // Opening a FIFO for writing blocks until a reader opens it, so the writer runs on its
            // own thread while this method opens the read end.
            new Thread(() -> {
                try (FileOutputStream out = new FileOutputStream(fifo)) {
                    out.write(frame, 0, 100);
                    out.flush();
                    // The 200 ms gap means a reader that takes only what is already available gets
                    // the first 100 bytes on their own.
                    Thread.sleep(200);
                    // If the reader has already closed its end, this write fails with a broken
                    // pipe and the flag stays false.
                    out.write(frame, 100, frame.length - 100);
                    allConsumed.set(true);
                } catch (Exception e) {
                    allConsumed.set(false);
                }
            }).start();
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void aFrameArrivingInPiecesIsReadWhole() throws Exception {
        PipedFrameService piped = new PipedFrameService();
        piped.setFrame(new byte[WIDTH * HEIGHT * 3 / 2], 1.0);
        bind(piped);
        TangoClient client = connect(activity);
        assertNotNull(client.getVideoFrameBitmap());
        // 400 ms covers the writer's 200 ms gap between its two writes.
        Thread.sleep(400);
        assertTrue("the client read the whole frame", piped.allConsumed.get());
    }
}
