/*
 * Immutable record of a ray passing near a cloud point: HitResult holds the hit pose and distance,
 * and this class adds the cloud, the cloud's pose and the point's position in the buffer.
 */
package com.google.ar.core;

/**
 * A hit near a point of a {@link PointCloud}.
 */
public class PointCloudHitResult extends HitResult {
    private final PointCloud pointCloud;
    private final Pose pointCloudPose;
    /** Float offset of the point in the cloud's buffer. */
    private final int pointOffset;

    /**
     * pointOffset counts floats, not points: in DeviceFixture's clouds of four floats per point,
     * the second point starts at offset 4.
     */
    PointCloudHitResult(Pose pose, float distance, PointCloud pointCloud, Pose pointCloudPose,
                        int pointOffset) {
        super(pose, distance);
        this.pointCloud = pointCloud;
        this.pointCloudPose = pointCloudPose;
        this.pointOffset = pointOffset;
    }
}
