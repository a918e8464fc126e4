/*
 * Creates a session on create, resumes it with the default config on each resume and pauses it on
 * pause. onSurfaceReady and onDrawFrame take the place of a GL renderer's callbacks, which the
 * caller invokes itself. Each drawn frame updates the session and, while tracking, prints the
 * camera pose, light, point cloud, planes and hits at a given view point. An anchor is set at the
 * first hit ever found and reported on every later frame.
 */
package local.arproject.examples;

import android.app.Activity;
import android.os.Bundle;

import com.google.ar.core.Anchor;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.PlaneHitResult;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.util.Arrays;
import java.util.List;

/** AR session (001): resumes a session and, frame by frame, reports what it tracks. */
public class SessionExampleActivity extends Activity {
    private Session mSession;
    /**
     * Null until a frame's hit test returns a result; it is never replaced after that.
     */
    private Anchor mAnchor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSession = new Session(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSession.resume(Config.createDefaultConfig());
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSession.pause();
        System.out.println("session paused");
    }

    /** What a GL renderer does once its surface exists. */
    public void onSurfaceReady(int cameraTexture, int width, int height) {
        // Expected before the first onDrawFrame, as Host calls it; the texture name and display
        // size come from the caller.
        mSession.setCameraTextureName(cameraTexture);
        mSession.setDisplayGeometry(width, height);
    }

    static String format(Pose pose) {
        // A fresh 3-float translation and 4-float quaternion per call, filled from offset 0.
        float[] translation = new float[3];
        float[] rotation = new float[4];
        pose.getTranslation(translation, 0);
        pose.getRotationQuaternion(rotation, 0);
        return "at " + Arrays.toString(translation) + " turned " + Arrays.toString(rotation);
    }

    /** What a GL renderer does for each frame it draws. */
    public void onDrawFrame(float viewCenterX, float viewCenterY) throws Exception {
        Frame frame = mSession.update();
        System.out.println("frame at " + frame.getTimestampNs() + " ns: "
                + frame.getTrackingState());
        // When not tracking, only the timestamp and state are printed; poses, planes, hits and the
        // anchor are skipped.
        if (frame.getTrackingState() != Frame.TrackingState.TRACKING) {
            return;
        }
        System.out.println("  camera " + format(frame.getPose()));
        System.out.println("  light intensity " + frame.getLightEstimate().getPixelIntensity());
        // Four floats per point, so remaining / 4 is the point count: Host's 12 floats give 3
        // points.
        System.out.println("  point cloud of " + frame.getPointCloud().getPoints().remaining() / 4
                + " points, camera " + format(frame.getPointCloudPose()));
        for (Plane plane : mSession.getAllPlanes()) {
            System.out.println("  plane " + plane.getType() + " " + plane.getExtentX() + " x "
                    + plane.getExtentZ() + " m, centre " + format(plane.getCenterPose()));
        }
        // Coordinates are in view pixels; Host passes (320, 240), the centre of its 640 × 480
        // display.
        List<HitResult> hits = frame.hitTest(viewCenterX, viewCenterY);
        for (HitResult hit : hits) {
            System.out.println("  hit at the view centre, " + hit.getDistance() + " m away on "
                    + (hit instanceof PlaneHitResult ? "a plane" : "the point cloud") + ", "
                    + format(hit.getHitPose()));
        }
        // Anchors at the first hit in list order, only on the first frame that has any hit.
        if (mAnchor == null && !hits.isEmpty()) {
            mAnchor = mSession.addAnchor(hits.get(0).getHitPose());
        }
        if (mAnchor != null) {
            System.out.println("  anchor " + mAnchor.getTrackingState() + " "
                    + format(mAnchor.getPose()));
        }
    }
}
