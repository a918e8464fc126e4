package com.google.ar.core;

import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.google.ar.core.math.Ray;
import com.google.atap.tangoservice.TangoCameraIntrinsics;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector2f;

/**
 * Contains information about a state of the AR system at one update: the device pose, estimated
 * lighting, point cloud, detected planes and the anchors and planes updated since the last frame.
 */
public final class Frame {

    private static final String TAG = Frame.class.getSimpleName();
    /**
     * Shared by many frames and managers, so these lists must stay empty and unmodified.
     */
    static final ArrayList<Anchor> ANCHORS_EMPTY_LIST = new ArrayList<>();
    static final ArrayList<Plane> PLANES_EMPTY_LIST = new ArrayList<>();

    Session session;
    double timestamp;
    StatefulPose displayPose;
    int displayRotation;
    boolean viewGeometryChanged;

    LightEstimate lightEstimate;

    PointCloud pointCloud;
    StatefulPose pointCloudPose;

    ArrayList<Plane> planes;

    ArrayList<Anchor> updatedAnchors;
    ArrayList<Plane> updatedPlanes;


    /**
     * Creates a placeholder {@code Frame} instance, which is initialized to sane default values.
     */
    static Frame createNoCameraImageYetFrame(Session session) {
        Frame frame = new Frame();
        frame.session = session;
        frame.timestamp = 0;
        frame.displayPose = new StatefulPose(Pose.IDENTITY, StatefulPose.State.UNKNOWN);
        frame.displayRotation = -1;
        frame.viewGeometryChanged = false;
        frame.lightEstimate = LightEstimate.createInvalid();
        frame.pointCloud = null;
        frame.pointCloudPose = null;
        frame.planes = Frame.PLANES_EMPTY_LIST;
        frame.updatedAnchors = Frame.ANCHORS_EMPTY_LIST;
        frame.updatedPlanes = Frame.PLANES_EMPTY_LIST;

        return frame;
    }

    Frame() {
    }

    /**
     * Writes the current view matrix transformation corresponding to the coordinate transform returned
     * by {@link #getPose()} in column-major order.
     */
    public void getViewMatrix(float[] viewmtx, int offset) {
        // The view matrix is the inverse of the camera pose in world space.
        Pose cameraInverse = getPose().inverse();
        cameraInverse.toMatrix(viewmtx, offset);
    }

    /**
     * Return {@code true} if the display rotation has changed since the previous {@code Frame}.
     */
    public boolean isDisplayRotationChanged() {
        return viewGeometryChanged;
    }

    /**
     * Transforms the given UV coordinates for this frame's display rotation and writes them to
     * {@code uvs}. The positions of both buffers are restored afterwards.
     *
     * @param coordsNdc input coordinates.
     * @param uvs       output coordinates.
     */
    public void transformDisplayUvCoords(FloatBuffer coordsNdc, FloatBuffer uvs) {
        // Read before the call, because restoring the positions assumes both buffers advance by
        // exactly this many floats. uvs needs at least that much room.
        int numFloats = coordsNdc.remaining();
        session.transformDisplayUvCoordinates(coordsNdc, uvs, displayRotation);
        coordsNdc.position(coordsNdc.position() - numFloats);
        uvs.position(uvs.position() - numFloats);
    }

    /**
     * Gets the image timestamp in nanoseconds.
     */
    public long getTimestampNs() {
        // The timestamp is held in the service's time base in seconds and converted here.
        return Session.timeFromTangoTime(timestamp);
    }

    /**
     * Return the {@link TrackingState} of this frame.
     *
     * @return {@link TrackingState#TRACKING} if and only if the frame has a valid pose;
     * {@link TrackingState#NOT_TRACKING} otherwise.
     */
    public TrackingState getTrackingState() {
        // A frame without a display pose counts as not tracking.
        return (displayPose == null || !displayPose.state.isValid()) ? TrackingState.NOT_TRACKING : TrackingState.TRACKING;
    }

    /**
     * State of the ArCore tracking system.
     */
    public enum TrackingState {
        /**
         * The device camera is actively being tracked.
         */
        TRACKING,
        /**
         * The device camera is not being tracked.
         */
        NOT_TRACKING,
    }

    /**
     * Retrieve the pose of the device in world space.
     */
    public Pose getPose() {
        return displayPose.pose;
    }

    /**
     * Retrieve the lighting estimate for this update.
     *
     * @return Lighting estimate for when the frame's image was acquired.
     * @throws IllegalStateException if no lighting estimate is available.
     */
    @NonNull
    public LightEstimate getLightEstimate() {
        if (lightEstimate == null) {
            throw new IllegalStateException("Lighting is not enabled.");
        }
        return lightEstimate;
    }

    /**
     * Retrieve the point cloud that is associated with this update.
     */
    public PointCloud getPointCloud() {
        return pointCloud;
    }

    /**
     * Retrieve the world coordinate pose of the point cloud that is associated with this update.
     */
    public Pose getPointCloudPose() {
        // The placeholder frame has no point cloud pose, so it returns null.
        return pointCloudPose == null ? null : pointCloudPose.pose;
    }

    /**
     * Casts a ray from the given screen point against the detected planes and the point cloud.
     * Results are sorted by distance.
     *
     * @param x the x of the touch event, in pixels on the screen.
     * @param y the y of the touch event, in pixels on the screen.
     */
    public List<HitResult> hitTest(float x, float y) {
        TangoCameraIntrinsics intrinsics =
                session.getCameraIntrinsics(session.displayRotation);
        float[] projMtx = new float[16];
        // Near and far planes of 0.1 and 100 only shape the matrix used to unproject the touch
        // point.
        session.projectionMatrixFromCameraIntrinsics(intrinsics, projMtx, 0, 0.1f, 100.0f);
        float[] viewMtx = new float[16];
        getViewMatrix(viewMtx, 0);
        float[] vpMtx = new float[16];
        // The product is projection times view, the order needed to map world points to clip
        // space.
        Matrix.multiplyMM(vpMtx, 0, projMtx, 0, viewMtx, 0);
        Ray ray = Ray.screenPointToRay(
                new Vector2f(x, y),
                new Vector2f(session.viewWidth, session.viewHeight),
                vpMtx);

        ArrayList<HitResult> hitResults;
        // Sized for plane hits only; at most one point-cloud hit is added afterwards.
        hitResults = new ArrayList<>(planes.size());
        HitTest.appendPlaneHitResults(ray, planes, hitResults);

        // A point hit is tried only when both the cloud and its pose are present.
        if (pointCloud != null && pointCloudPose != null) {
            PointCloudHitResult hitPoint = HitTest.hitNearestPoint(ray, pointCloud, getPointCloudPose());
            if (hitPoint != null) {
                hitResults.add(hitPoint);
            }
        }

        // Sorting after both kinds are added interleaves plane and point hits by distance.
        Collections.sort(hitResults, new HitTest.SortHitResultByDistance());
        return hitResults;
    }

    /**
     * Performs {@link #hitTest(float, float)} at the position of the given motion event.
     *
     * @param motionEvent motion event to query with.
     */
    public List<HitResult> hitTest(MotionEvent motionEvent) {
        return hitTest(motionEvent.getX(), motionEvent.getY());
    }

    public Collection<Anchor> getUpdatedAnchors() {
        // This may be the shared empty list, which must not be modified.
        return updatedAnchors;
    }

    public Collection<Plane> getUpdatedPlanes() {
        return updatedPlanes;
    }
}
