package com.google.ar.core;

/**
 * A {@link HitResult} represents a point in physical space, estimated to lie on a plane or feature
 * detected by ArCore.
 *
 * <p>{@link HitResult}s are obtained by calling {@link Frame#hitTest}.
 *
 * <p>The pose of the {@link HitResult} is where a ray originating from the camera intersects a
 * plane or point cloud, and the distance is the distance from the camera to that intersection.
 */
public abstract class HitResult {
    /**
     * Both fields are final and set once, so a HitResult never changes after creation.
     */
    private final Pose pose;
    private final float distance;

    /**
     * This constructor is package-private, so only classes in this package can create subclasses.
     */
    HitResult(Pose pose, float distance) {
        this.pose = pose;
        this.distance = distance;
    }

    /**
     * Return the pose of where the ray intersects the trackable, of this
     * {@link HitResult}.
     */
    public Pose getHitPose() {
        return pose;
    }

    /**
     * Return the distance from the camera to the intersection described by this {@link HitResult}.
     */
    public float getDistance() {
        // This is the distance from the camera to the intersection, in the same units as the pose.
        return distance;
    }
}
