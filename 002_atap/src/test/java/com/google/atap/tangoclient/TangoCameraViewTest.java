/*
 * Runs TangoCameraView's preview against a StandInTangoService that is bound through the Tango
 * intent, and checks the statuses and frames it delivers. Each status goes into the statuses
 * queue, which the tests drain with a timeout. service.getSteps() counts how often the service was
 * stepped, which shows whether the preview keeps running, waits or has stopped.
 */
package com.google.atap.tangoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.atap.tangoapi.VioStatus;
import com.google.atap.tangoservice.StandInTangoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TangoCameraViewTest {
    final LinkedBlockingQueue<VioStatus> statuses = new LinkedBlockingQueue<>();

    TangoCameraView startedView(StandInTangoService service) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The KitKat target and the intent registration match TangoClientTest.bind, so the view's
        // client can find the service.
        activity.getApplicationInfo().targetSdkVersion = android.os.Build.VERSION_CODES.KITKAT;
        service.setStatus(TangoClientTest.status(4, 1.5));
        // The frame is 64 x 48 x 3 / 2 = 4608 bytes: a full luma plane plus chroma at a quarter of
        // the size.
        service.setFrame(new byte[TangoClientTest.WIDTH * TangoClientTest.HEIGHT * 3 / 2], 1.5);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new android.content.Intent("com.google.atap.action.USE_TANGO")
                        .addCategory("com.google.atap.category.TANGO"),
                new android.content.ComponentName("device", "TangoService"), service);
        TangoCameraView view = new TangoCameraView(activity);
        activity.setContentView(view);
        return view;
    }

    VioStatus nextStatus() throws InterruptedException {
        // Returns null after 5 s with no status, which makes the callers' assertions fail.
        return statuses.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void continuousPreviewDeliversStatusesAndTheFrameUntilStopped() throws Exception {
        StandInTangoService service =
                new StandInTangoService(TangoClientTest.WIDTH, TangoClientTest.HEIGHT, 1, 1);
        TangoCameraView view = startedView(service);
        TangoClient client = TangoClientTest.connect((Activity) view.getContext());
        view.startPreview(client, statuses::add, false);
        for (int i = 0; i < 3; i++) {
            assertEquals(4, nextStatus().translation[0], 0);
        }
        // Idling the main looper runs the posted work that sets the drawable.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.getDrawable());
        assertEquals(TangoClientTest.WIDTH, view.getDrawable().getIntrinsicWidth());
        view.stopPreview();
        // The first sleep lets a step that is already under way finish before counting starts, and
        // the second sleep shows the count no longer moves.
        Thread.sleep(100);
        statuses.clear();
        int steps = service.getSteps();
        Thread.sleep(100);
        assertEquals("stopped", steps, service.getSteps());
    }

    @Test
    public void strictSyncGivesOneFrameForEachUpdate() throws Exception {
        StandInTangoService service =
                new StandInTangoService(TangoClientTest.WIDTH, TangoClientTest.HEIGHT, 1, 1);
        TangoCameraView view = startedView(service);
        TangoClient client = TangoClientTest.connect((Activity) view.getContext());
        view.startPreview(client, statuses::add, true);
        assertNotNull(nextStatus());
        // In strict mode no second status arrives within 200 ms until getUpdate asks for one, and
        // each request adds exactly one step.
        assertNull(statuses.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(1, service.getSteps());
        view.getUpdate();
        assertNotNull(nextStatus());
        assertEquals(2, service.getSteps());
    }
}
