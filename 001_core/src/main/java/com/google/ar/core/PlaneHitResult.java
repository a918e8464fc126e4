/*
 * Immutable record of a ray hitting a Plane: HitResult holds the hit pose and distance, and the
 * three flags are computed by whoever builds the result and are only read back here.
 */
package com.google.ar.core;

/**
 * A hit on a {@link Plane}.
 */
public class PlaneHitResult extends HitResult {
    private final Plane plane;
    private final boolean isHitOnFrontFace;
    private final boolean isHitInExtents;
    private final boolean isHitInPolygon;

    /**
     * Package-private, so only code in com.google.ar.core builds these results; the flags are
     * independent, so a hit can fall in the extents but outside the polygon, as HitTestTest
     * checks.
     */
    PlaneHitResult(Pose pose, float distance, Plane plane, boolean isHitOnFrontFace,
                   boolean isHitInExtents, boolean isHitInPolygon) {
        super(pose, distance);
        this.plane = plane;
        this.isHitOnFrontFace = isHitOnFrontFace;
        this.isHitInExtents = isHitInExtents;
        this.isHitInPolygon = isHitInPolygon;
    }

    /** Whether the ray came from the side the plane's normal points to. */
    public boolean isHitOnFrontFace() {
        return isHitOnFrontFace;
    }

    /** Whether the hit lies in the central half of the plane's extents. */
    public boolean isHitInExtents() {
        return isHitInExtents;
    }

    /** Whether the hit lies in the plane's polygon as well. */
    public boolean isHitInPolygon() {
        return isHitInPolygon;
    }
}
