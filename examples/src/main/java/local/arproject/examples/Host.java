package local.arproject.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.atap.tangoapi.VioStatus;
import com.google.atap.tangoservice.StandInTangoService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs one example under Robolectric, which plays the host: this class does the host's part
 * (binds stand-ins, grants permissions, feeds the device stand-in) and nothing more.
 * Usage: Host NAME, with NAME one of the methods below.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Host.class, args[0]));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void client() {
        // The device: a 640 x 480 camera, one tracked pose and one grey camera frame.
        StandInTangoService service = new StandInTangoService(640, 480, 320, 180);
        VioStatus status = new VioStatus();
        status.translation = new float[] {0.5f, 0f, 1.25f};
        status.timestamp = 12.5;
        status.statusCode = 1;
        service.setStatus(status);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        service.setFrame(frame, 12.5);
        // The app targets KitKat, so the platform lets it bind the service by an implicit intent.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion =
                Build.VERSION_CODES.KITKAT;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.atap.action.USE_TANGO").addCategory("com.google.atap.category.TANGO"),
                new ComponentName("device", "TangoService"), service);

        ActivityController<ClientExampleActivity> app =
                Robolectric.buildActivity(ClientExampleActivity.class).create();
        idle();
        app.start().resume();
        app.pause().stop().destroy();
    }

    @Test
    public void mesh() throws Exception {
        MeshExample.run(java.nio.file.Files.createTempDirectory("mesh").toFile());
    }
}
