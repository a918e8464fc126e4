package com.google.ar.core;

import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculates and manages anchors and planes in the AR scene.
 */
class AnchorManager {
    /**
     * Reference frame information.  Tango provides support for querying poses specified as a pair of
     * coordinate frames.  SOS_T_DEVICE specifies the pose of the device with respect to Start of
     * Service, which is a fixed position and orientation of the world reference frame.
     */
    private static final TangoCoordinateFramePair SOS_T_DEVICE =
            new TangoCoordinateFramePair(
                    TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE,
                    TangoPoseData.COORDINATE_FRAME_DEVICE);

    /**
     * Minimum gap, in milliseconds, between two plane queries to the service.
     */
    private static final int PLANE_UPDATE_DURATION_MS = 100;
    private ITango tango;
    private final ArrayList<Plane> planes = new ArrayList<>();
    /**
     * Keyed by the service's plane id. Planes are added to and removed from this map in step with
     * the planes list.
     */
    private final Map<Integer, Plane> planeMap = new HashMap<>();
    private long lastPlaneUpdatedTimeMs = 0;
    /**
     * Result of the previous plane query, which may be null. It lets a null result mark planes as
     * not tracking only on the first null after data.
     */
    private List<TangoPlaneData> lastTangoPlaneDataList = null;
    private final ArrayList<Anchor> anchors = new ArrayList<>();
    /**
     * Anchors placed while not relocalized. Losing tracking stops and removes them; relocalizing
     * clears this list and keeps them.
     */
    private final ArrayList<Anchor> anchorsNotLocalizedSinceReset = new ArrayList<>();
    private boolean isRelocalized = false;
    private boolean isTracking = false;

    /**
     * Keeps track of the state of plane finding within the Session.
     */
    private enum PlanesEnabledState {
        /**
         * Disabled. {@code updatePlanes()} will only return {@code PLANES_EMPTY_LIST}.
         */
        DISABLED,
        /**
         * Disabled pending one last call in {@code updatePlanes()} to stop tracking and drop all
         * current planes.
         */
        DISABLED_PENDING_UPDATE,
        /**
         * Run plane finding as normal.
         */
        ENABLED,
    }

    private PlanesEnabledState planesEnabledState =
            PlanesEnabledState.ENABLED;

    public AnchorManager() {
    }

    /**
     * Assigns the {@code Tango} instance for this Session.
     */
    synchronized void setTango(ITango tango) {
        this.tango = tango;
    }

    /**
     * Returns all {@code Anchor} instances currently held by this manager.
     */
    synchronized ArrayList<Anchor> getAllAnchors() {
        // Returns the internal list itself, so changes made by the caller change this manager's
        // anchors.
        return anchors;
    }

    /**
     * Returns all {@code Plane} instances currently held by this manager.
     */
    synchronized ArrayList<Plane> getAllPlanes() {
        // Returns the internal list itself, not a copy.
        return planes;
    }

    /**
     * Removes referenced {@code anchorList} from the AnchorManager.
     */
    synchronized void removeAnchors(Collection<Anchor> anchorList) {
        anchors.removeAll(anchorList);
        for (Anchor anchor : anchorList) {
            anchor.setTrackingState(Anchor.TrackingState.STOPPED_TRACKING);
        }
    }

    /**
     * Create a new Anchor at the given Pose.
     *
     * @param gl_T_anchor The pose, in GL world coordinates.
     * @return A new anchor.
     */
    synchronized Anchor addAnchor(Pose gl_T_anchor, double timestamp)
            throws NotTrackingException {
        if (tango == null) {
            // A null tango means the session is paused, so no pose can be queried.
            throw new SessionPausedException();
        }
        TangoPoseData tangoPose_SOS_T_device =
                tango.getPoseAtTime(timestamp, SOS_T_DEVICE);
        // The device pose at the given timestamp must be valid, otherwise no anchor is created.
        if (tangoPose_SOS_T_device.statusCode != TangoPoseData.POSE_VALID) {
            throw new NotTrackingException();
        }
        Pose sosTDevice =
                new Pose(tangoPose_SOS_T_device.getTranslationAsFloats(),
                        tangoPose_SOS_T_device.getRotationAsFloats());
        // The device pose is moved into GL world coordinates, so both poses given to Anchor share
        // one frame.
        Anchor anchor =
                new Anchor(
                        gl_T_anchor, Pose.GL_WORLD_T_START_OF_SERVICE.compose(sosTDevice), timestamp);
        anchors.add(anchor);
        if (!isRelocalized) {
            // Anchors placed before relocalization are stopped if tracking is lost before then.
            anchorsNotLocalizedSinceReset.add(anchor);
        }
        return anchor;
    }

    /**
     * Update anchors with the new tracking information.
     *
     * @param isTracking        Whether or not we're tracking.
     * @param isRelocalized     Whether or not we're currently relocalized.
     * @param frameTimestampSec The earliest timestamp whose pose data changed, or a negative value if
     *                          none changed.
     * @return A list of anchors that have been updated.
     */
    synchronized ArrayList<Anchor> updateAnchors(
            boolean isTracking,
            boolean isRelocalized,
            double frameTimestampSec) {
        // A negative timestamp means no pose data changed, so no anchor needs a new pose.
        boolean comUpdated = (tango != null && frameTimestampSec >= 0);
        // The transitions are found by comparing with the previous call's flags, so they must be
        // read before the flags are stored below.
        boolean justRelocalized = (!this.isRelocalized && isRelocalized); // true upon localize
        boolean trackingLost = (this.isTracking && !isTracking); // true upon lose tracking
        boolean shouldUpdateAnchors = comUpdated || justRelocalized || trackingLost;
        this.isRelocalized = isRelocalized;
        this.isTracking = isTracking;

        if (!shouldUpdateAnchors) {
            // We don't have anything to calculate here.
            return Frame.ANCHORS_EMPTY_LIST;
        }

        ArrayList<Anchor> anchorsUpdated = new ArrayList<>();
        if (comUpdated) {
            for (Anchor anchor : anchors) {
                // Only anchors placed at or after the earliest changed timestamp get a new pose.
                // For example, with 10.0, an anchor placed at 9.5 is skipped and one placed at
                // 10.0 is updated.
                if (anchor.getTimestampWhenPlaced() < frameTimestampSec) {
                    continue;
                }
                TangoPoseData tangoPose_SOS_T_device =
                        tango.getPoseAtTime(anchor.getTimestampWhenPlaced(), SOS_T_DEVICE);
                if (tangoPose_SOS_T_device.statusCode == TangoPoseData.POSE_VALID) {
                    Pose sosTDevice =
                            new Pose(tangoPose_SOS_T_device.getTranslationAsFloats(),
                                    tangoPose_SOS_T_device.getRotationAsFloats());
                    // This is the GL world pose of the device at placement time, which
                    // updateDevicePoseWhenPlaced expects.
                    Pose newWorldTAnchor = Pose.GL_WORLD_T_START_OF_SERVICE.compose(sosTDevice);
                    anchor.updateDevicePoseWhenPlaced(newWorldTAnchor);
                    anchorsUpdated.add(anchor);
                } else if (anchor.getTrackingState() == Anchor.TrackingState.TRACKING) {
                    anchor.setTrackingState(Anchor.TrackingState.NOT_CURRENTLY_TRACKING);
                    anchorsUpdated.add(anchor);
                }
            }
        }
        // Loss and relocalization exclude each other. If both happen in one call, only the loss
        // handling runs.
        if (trackingLost) {
            // Officially lose tracking on anchors that were never relocalized.
            anchors.removeAll(anchorsNotLocalizedSinceReset);
            for (Anchor anchor : anchorsNotLocalizedSinceReset) {
                anchor.setTrackingState(Anchor.TrackingState.STOPPED_TRACKING);
                // The contains checks keep each anchor once in the result, because the pose loop
                // above may already have added it.
                if (!anchorsUpdated.contains(anchor)) {
                    anchorsUpdated.add(anchor);
                }
            }
            anchorsNotLocalizedSinceReset.clear();

            // Update the remaining anchors.
            for (Anchor anchor : anchors) {
                if (anchor.getTrackingState() == Anchor.TrackingState.NOT_CURRENTLY_TRACKING) {
                    // Already marked as not tracking.
                    continue;
                }
                anchor.setTrackingState(Anchor.TrackingState.NOT_CURRENTLY_TRACKING);
                if (!anchorsUpdated.contains(anchor)) {
                    anchorsUpdated.add(anchor);
                }
            }
        } else if (justRelocalized) {
            // Officially gain tracking on anchors that existed during this moment of gaining tracking.
            anchorsNotLocalizedSinceReset.clear();

            for (Anchor anchor : anchors) {
                if (anchor.getTrackingState() == Anchor.TrackingState.TRACKING) {
                    // Already marked as tracking.
                    continue;
                }
                anchor.setTrackingState(Anchor.TrackingState.TRACKING);
                if (!anchorsUpdated.contains(anchor)) {
                    anchorsUpdated.add(anchor);
                }
            }
        }

        return anchorsUpdated;
    }

    synchronized void configurePlaneUpdates(Config.PlaneFindingMode planeFindingMode) {
        // DISABLED only requests a stop, so the next updatePlanes still reports the stopped
        // planes. HORIZONTAL before that call cancels the stop and keeps the planes.
        switch (planeFindingMode) {
            case DISABLED:
                planesEnabledState = PlanesEnabledState.DISABLED_PENDING_UPDATE;
                break;

            case HORIZONTAL:
                planesEnabledState = PlanesEnabledState.ENABLED;
                break;

            default:
                break;
        }
    }

    synchronized ArrayList<Plane> updatePlanes() {
        // Returns the shared empty list, which callers must not modify.
        if (planesEnabledState== PlanesEnabledState.DISABLED) {
            return Frame.PLANES_EMPTY_LIST;
        }
        if (planesEnabledState == PlanesEnabledState.DISABLED_PENDING_UPDATE) {
            planesEnabledState = PlanesEnabledState.DISABLED;

            for (Plane plane : planes) {
                plane.setTrackingState(Plane.TrackingState.STOPPED_TRACKING);
            }
            // The copy is taken before clearing, so the caller still receives the planes that were
            // just stopped.
            ArrayList<Plane> returnedPlanes = new ArrayList<>(planes);
            planes.clear();
            planeMap.clear();
            return returnedPlanes;
        }

        ArrayList<Plane> updatedPlanes = new ArrayList<>();

        long curTimeMs = System.currentTimeMillis();
        // Queries are throttled. Calls in between, or with no tango, return an empty list and
        // leave the timer unchanged.
        if (curTimeMs - lastPlaneUpdatedTimeMs >= PLANE_UPDATE_DURATION_MS
                && tango != null) {
            lastPlaneUpdatedTimeMs = curTimeMs;

            List<TangoPlaneData> tangoPlanes = tango.getPlanes();
            Plane plane;
            // A null result marks all planes NOT_CURRENTLY_TRACKING once, and only when the
            // previous result held data.
            if (tangoPlanes == null) {
                if (this.lastTangoPlaneDataList != null) {
                    for (Plane p : planes) {
                      p.setTrackingState(Plane.TrackingState.NOT_CURRENTLY_TRACKING);
                    }
                    updatedPlanes.addAll(planes);
                }
            }
            else {
                Set<Plane> foundPlanes = new HashSet<>();
                for (TangoPlaneData tangoPlaneData : tangoPlanes) {
                    // This is null when no known plane has the subsuming id.
                    Plane subsumingPlane = planeMap.get(tangoPlaneData.subsumedBy);
                    plane = planeMap.get(tangoPlaneData.id);

                    if (plane == null) {
                        // Unknown planes are created only when not subsumed. An unknown subsumed
                        // plane is ignored.
                        if (tangoPlaneData.subsumedBy < 0) {
                            plane = new Plane(tangoPlaneData, subsumingPlane);
                            planeMap.put(tangoPlaneData.id, plane);
                            updatedPlanes.add(plane);
                            this.planes.add(plane);
                        }
                    } else {
                        // Only strictly newer data updates an existing plane.
                        if (tangoPlaneData.timestamp > plane.getTimestampSec()) {
                            plane.updatePlaneData(tangoPlaneData, subsumingPlane);
                            updatedPlanes.add(plane);
                        }
                    }
                    // Subsumed planes stay out of this set, so the sweep below stops and removes
                    // them.
                    if (plane != null && plane.getSubsumedBy() == null) {
                        foundPlanes.add(plane);
                    }
                }

                // Update plane tracking status and remove planes that are no longer reported
                Iterator<Plane> iter = this.planes.iterator();
                while (iter.hasNext()) {
                    plane = iter.next();
                    // A plane missing from the latest list, or subsumed, leaves both the list and
                    // the map. The map removal relies on getInternalPlaneId matching the id used
                    // at insertion.
                    if (!foundPlanes.contains(plane)) {
                        plane.setTrackingState(Plane.TrackingState.STOPPED_TRACKING);
                        // A plane updated above as it became subsumed is listed already.
                        if (!updatedPlanes.contains(plane)) {
                            updatedPlanes.add(plane);
                        }
                        iter.remove();
                        planeMap.remove(plane.getInternalPlaneId());
                    }
                }
            }
            // Stored even when null, for the null check on the next query.
            lastTangoPlaneDataList = tangoPlanes;
        }

        return updatedPlanes;
    }

    void testForcePlaneUpdate() {
        // Zero makes the next updatePlanes query at once, because the elapsed time then exceeds
        // the 100 ms gap.
        lastPlaneUpdatedTimeMs = 0;
    }
}
