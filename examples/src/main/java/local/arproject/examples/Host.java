/*
 * Runs one example, named on the command line, as a Robolectric test method. main builds a JUnit
 * request for that single method and exits 0 only if it passed and exactly one test ran. Each test
 * prepares the device side first: a bound service, a camera permission, files on disk with a
 * content provider, or a paused animation clock. It then drives the example's activity or static
 * run method and advances the main looper so that posted work and frames execute.
 */
package local.arproject.examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.io.File;

import com.google.atap.tango.dataset.TangoDatasetAPI;
import com.google.atap.tango.ux.ConnectionExampleActivity;
import com.google.atap.tangoapi.VioStatus;
import com.google.atap.tangoservice.StandInTangoService;
import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoImage;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import local.arproject.stubs.dataset.StandInDatasetProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs one example under Robolectric, which plays the host: this class does the host's part
 * (binds stand-ins, grants permissions, feeds the device stand-in) and nothing more.
 * Usage: Host NAME, with NAME one of the methods below.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    public static void main(String[] args) {
        // The method name comes from args[0], so a missing argument throws before any test runs.
        Result result = new JUnitCore().run(Request.method(Host.class, args[0]));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Requires exactly one run as well as success, so a request that runs no method never
        // exits 0.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    /**
     * Runs only the main-looper tasks already due, without moving the clock.
     */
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
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of a 4:2:0 frame: 307200 bytes of full-size
        // luma plus 153600 bytes of quarter-size chroma.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        service.setFrame(frame, 12.5);
        // The app targets KitKat, so the platform lets it bind the service by an implicit intent.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion =
                Build.VERSION_CODES.KITKAT;
        // Routes a bind for this action and category to the service object, so the client's bind
        // resolves to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.atap.action.USE_TANGO").addCategory("com.google.atap.category.TANGO"),
                new ComponentName("device", "TangoService"), service);

        ActivityController<ClientExampleActivity> app =
                Robolectric.buildActivity(ClientExampleActivity.class).setup();
        // Advancing the clock by a full second lets the activity's 100 ms retries run until a step
        // succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // destroy reaches the activity's onDestroy, which cancels retries and shuts the client
        // down.
        app.pause().stop().destroy();
    }

    @Test
    public void session() throws Exception {
        // The device: a 640 x 480 camera, held 1.5 m up and looking 45 degrees down, sees a floor
        // plane and a few depth points where its view centre meets the floor.
        Tango.Device device = Tango.device();
        TangoCameraIntrinsics camera = new TangoCameraIntrinsics();
        camera.width = 640;
        camera.height = 480;
        camera.fx = camera.fy = 500;
        // Principal point at the image centre (320, 240) with a 500 px focal length on both axes.
        camera.cx = 320;
        camera.cy = 240;
        device.setIntrinsics(camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ActivityController<SessionExampleActivity> app =
                Robolectric.buildActivity(SessionExampleActivity.class).setup();
        // Runs work posted during setup before the surface is set up.
        idle();
        app.get().onSurfaceReady(1, 640, 480);
        // Draws once before any pose, plane or cloud is fed, so the first report shows the session
        // with nothing yet given to it.
        app.get().onDrawFrame(320, 240);

        TangoPlaneData floor = new TangoPlaneData();
        floor.id = 1;
        floor.timestamp = 1;
        floor.isValid = true;
        floor.pose = new TangoPoseData();
        floor.pose.translation = new double[] {0, 1.5, 0};
        floor.width = 2;
        floor.height = 2;
        // Corners (-1,-1), (1,-1), (1,1), (-1,1) as coordinate pairs: a square 2 wide and 2 high,
        // matching width and height.
        floor.boundaryPolygon = new double[] {-1, -1, 1, -1, 1, 1, -1, 1};
        device.setPlanes(java.util.Collections.singletonList(floor));
        for (int i = 1; i <= 3; i++) {
            TangoPoseData pose = new TangoPoseData();
            pose.baseFrame = TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE;
            pose.targetFrame = TangoPoseData.COORDINATE_FRAME_DEVICE;
            pose.timestamp = i;
            pose.statusCode = TangoPoseData.POSE_VALID;
            pose.translation = new double[] {0.01 * i, 0, 1.5};
            // Quaternion (x, y, z, w) = (sin π/8, 0, 0, cos π/8) is a turn of 2 · π/8 = 45° about
            // x.
            pose.rotation = new double[] {Math.sin(Math.PI / 8), 0, 0, Math.cos(Math.PI / 8)};
            device.addPose(pose);
            TangoPointCloudData cloud = new TangoPointCloudData();
            cloud.timestamp = i;
            // 2.1213 ≈ 1.5 · √2, the distance along a view tilted 45° down from 1.5 m height to
            // the floor. The three points sit at x 0 and ±0.2, each followed by a fourth value of
            // 1.
            cloud.points = java.nio.FloatBuffer.wrap(new float[] {
                    0, 0, 2.1213f, 1, 0.2f, 0, 2.1213f, 1, -0.2f, 0, 2.1213f, 1});
            cloud.numPoints = 3;
            device.pointCloud(cloud);
            TangoImage image = new TangoImage();
            image.width = 640;
            image.height = 480;
            byte[] luma = new byte[640 * 480];
            // Each frame gets brighter: luma 60, 120, 180 for i = 1, 2, 3, with 180 stored as an
            // unsigned byte.
            java.util.Arrays.fill(luma, (byte) (60 * i));
            image.planeData = new java.nio.ByteBuffer[] {java.nio.ByteBuffer.wrap(luma)};
            image.planeRowStride = new int[] {640};
            device.frame(0, i, image);
            app.get().onDrawFrame(320, 240);
        }
        // Pausing reaches the activity's onPause, which pauses the session.
        app.pause();
    }

    /** Writes each "path=content" under the folder, making its folders. */
    static void files(File folder, String... entries) throws Exception {
        for (String entry : entries) {
            // Splits at the first '=' only, so content may itself contain '='. An entry without
            // '=' makes parts[1] throw.
            String[] parts = entry.split("=", 2);
            File file = new File(folder, parts[0]);
            // The parent is never null, because the file is built from folder plus a name; mkdirs
            // also creates nested folders such as depth/.
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), parts[1].getBytes());
        }
    }

    @Test
    public void dataset() throws Exception {
        // Two recorded datasets on disk, and one on the device service, served by its provider.
        File base = java.nio.file.Files.createTempDirectory("datasets").toFile();
        // Dataset 3f2a holds video, notes and metadata; 9c41 holds only video and depth.
        files(base, "3f2a/dataset.mp4=video", "3f2a/notes.txt=lobby, first floor",
                "3f2a/dataset.metadata=0.1;0.2;0.0;0.0;0.0;480;640;0;0;320.0;240.0;500.0;500.0;\n"
                        + "0.0;0.0;0.0;0.0;0.0;0.0;1.0;4;5;1;0;0.0;0.0\n1500000000\n1533333333\n",
                "9c41/dataset.mp4=video", "9c41/depth.zip=depth");
        // Registers the provider under the authority that the dataset API queries, so the remote
        // listing finds it.
        StandInDatasetProvider service = Robolectric.setupContentProvider(
                StandInDatasetProvider.class, TangoDatasetAPI.TANGO_FILEPROVIDER_AUTHORITY_V1);
        // A remote dataset of 5000 + 3000 bytes, large enough that copy progress has steps to
        // report.
        files(service.getRoot(), "b7e0/dataset.mp4=" + "v".repeat(5000),
                "b7e0/depth/depth_0.zip=" + "d".repeat(3000));
        DatasetExample.run(RuntimeEnvironment.getApplication(), base);
    }

    @Test
    public void reconstruction() throws Exception {
        ReconstructionExample.run(java.nio.file.Files.createTempDirectory("room").toFile());
    }

    @Test
    public void ux() {
        // Animation frames come every 16 ms as the host's clock advances.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, a frame comes only when the clock passes another 16 ms.
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        ActivityController<ConnectionExampleActivity> app =
                Robolectric.buildActivity(ConnectionExampleActivity.class).setup();
        ConnectionExampleActivity activity = app.get();
        waitFor(16);
        activity.onConnecting();
        activity.onLean(20);
        activity.onShake();
        // Long enough for the shake message to give way, as the overlay test expects after the
        // same wait.
        waitFor(2500);
        activity.report("2.5 s later");
        activity.onConnected();
        waitFor(600);
        activity.report("0.6 s later");
    }

    static void waitFor(long millis) {
        // Advances in 16 ms steps, rounding up: 2500 ms takes 157 steps (2512 ms) and 600 ms takes
        // 38 steps (608 ms).
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    @Test
    public void mesh() throws Exception {
        MeshExample.run(java.nio.file.Files.createTempDirectory("mesh").toFile());
    }
}
