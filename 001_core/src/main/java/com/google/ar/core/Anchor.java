package com.google.ar.core;

import java.util.UUID;

/**
 * Anchors represent a fixed position and orientation in the real world. The pose is kept relative
 * to the device pose at the time the anchor was placed, so it follows corrections of that pose.
 */
public final class Anchor {
    /**
     * A new random id is drawn for each instance, so ids are unique per object and are not kept
     * across runs.
     */
    private final UUID uuid = UUID.randomUUID();

    /**
     * This stays fixed after construction. Only the device pose at placement is corrected later,
     * and the world pose is rebuilt from it.
     */
    private final Pose deviceTAnchor;
    private final double timestampPlaced;

    private Pose worldTAnchor;
    private TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Pose worldTAnchor, Pose worldTDevice, double timestampPlaced) {
        // Expresses the anchor in the device frame. Composing worldTDevice with this value gives
        // back exactly worldTAnchor.
        this.deviceTAnchor = worldTDevice.inverse().compose(worldTAnchor);
        this.timestampPlaced = timestampPlaced;
        this.worldTAnchor = worldTAnchor;
    }

    /**
     * Returns the unique identifier of this anchor.
     */
    public String getId() {
        return uuid.toString();
    }

    /**
     * Returns the {@link Pose} that this Anchor is positioned at and oriented with, in world
     * coordinates.
     */
    public Pose getPose() {
        return worldTAnchor;
    }

    /**
     * Get the current state of this anchor.
     */
    public TrackingState getTrackingState() {
        return trackingState;
    }

    /**
     * State of the {@link Anchor}.
     */
    public enum TrackingState {
        /**
         * The pose being tracked by the anchor is valid.
         */
        TRACKING,
        /**
         * The pose being tracked by the Anchor is temporarily invalid.
         *
         * <p>An Anchor may become tracked again later.
         */
        NOT_CURRENTLY_TRACKING,
        /**
         * The Anchor has been removed and will no longer be updated.
         */
        STOPPED_TRACKING
    }

    double getTimestampWhenPlaced() {
        return timestampPlaced;
    }

    void updateDevicePoseWhenPlaced(Pose worldTDevice) {
        // Rebuilds the world pose from a corrected device pose at placement time. It also sets
        // TRACKING whatever the previous state was.
        worldTAnchor = worldTDevice.compose(deviceTAnchor);
        trackingState = TrackingState.TRACKING;
    }

    void setTrackingState(TrackingState trackingState) {
        this.trackingState = trackingState;
    }
}
