package com.google.ar.core;

import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.nio.FloatBuffer;

import javax.vecmath.Vector3f;

/**
 * Represents a real-world planar surface.
 *
 */
public final class Plane {

  /**
   * Types of planes recognized by ARCore
   */
  public enum Type {

    /**
     * A horizontal plane aligned with gravity, that faces upwards
     */
    HORIZONTAL_UPWARD_FACING,

    /**
     * A horizontal plane aligned with gravity, that faces downwards
     */
    HORIZONTAL_DOWNWARD_FACING,

    /**
     * Any type of plane that is not oriented horizontally and aligned with gravity
     */
    NON_HORIZONTAL
  }

  /**
   * Types of tracking states of a plane
   */
  public enum TrackingState {

    /**
     * This plane is currently being tracked
     */
    TRACKING,

    /**
     * During this frame, tracking of this plane was paused
     */
    NOT_CURRENTLY_TRACKING,

    /**
     * This plane has stopped tracking and will not resume tracking in future
     */
    STOPPED_TRACKING
  }

  // Unit Z-axis.
  private static final float[] UNIT_Z = {0.f, 0.f, 1.f};
  private static final Vector3f UNIT_Z_VEC = new Vector3f(UNIT_Z);

  // Threshold for determining whether a plane is horizontal.
  private static final float Z_ANGLE_TOLERANCE = 0.2f;

  // Plane type filed.
  private final Type planeType;
  
  // Plane that subsumes this one, or null if this plane is independent.
  private Plane subsumedBy = null;

  // Fields loaded from Tango service.
  private TrackingState trackingState = TrackingState.TRACKING;
  private double timestamp;
  private int internalPlaneId;
  private Pose worldTCenter = null;
  private float extentX = 0;
  private float extentZ = 0;
  private FloatBuffer polygon = null;

  /**
   * Creates an upward-facing plane from the given center pose, extents and polygon.
   */
  Plane(Pose worldTCenter, float extentX, float extentZ, FloatBuffer polygon) {
    // Planes built without Tango data are always upward-facing, keep the default TRACKING state,
    // and have timestamp 0 and id 0.
    this.planeType = Plane.Type.HORIZONTAL_UPWARD_FACING;
    updatePlaneData(worldTCenter, extentX, extentZ);
    this.polygon = polygon;
    subsumedBy = null;
  }
  
  /**
   * Creates an upward-facing plane from the given center pose and extents, without a polygon.
   */
  Plane(Pose worldTCenter, float extentX, float extentZ) {
    this(worldTCenter, extentX, extentZ, null);
  }
  
  /**
   * Create a new plane representing a single planar element given its corresponding TangoPlaneData object.
   *
   * @param tangoPlane
   * @param subsumedBy
   */
  Plane(TangoPlaneData tangoPlane, Plane subsumedBy) {
    // The type is fixed at construction; updatePlaneData never changes it.
    planeType = determinePlaneType(tangoPlane);
    updatePlaneData(tangoPlane, subsumedBy);
  }

  /**
   * Update center pose and extents.
   * 
   * @param worldTCenter
   * @param extentX
   * @param extentZ
   */
  void updatePlaneData(Pose worldTCenter, float extentX, float extentZ) {
    this.worldTCenter = worldTCenter;
    this.extentX = extentX;
    this.extentZ = extentZ;
  }
  
  /**
   * Update information from a TangoPlaneData object.
   *
   * @param tangoPlane
   * @param subsumedBy
   */
  void updatePlaneData(TangoPlaneData tangoPlane, Plane subsumedBy) {
    this.subsumedBy = subsumedBy;
    timestamp = tangoPlane.timestamp;
    extentX = (float) tangoPlane.width;
    extentZ = (float) tangoPlane.height;
    internalPlaneId = tangoPlane.id;
    // Invalid Tango data maps to NOT_CURRENTLY_TRACKING. STOPPED_TRACKING is only reached through
    // setTrackingState.
    trackingState = tangoPlane.isValid ? 
        TrackingState.TRACKING : 
        TrackingState.NOT_CURRENTLY_TRACKING;

    // Tango (x, y) in the plane becomes (x, 0, -y) here; a center of (1, 2) becomes (1, 0, -2).
    Pose worldTAnchor = Pose.fromTangoPlanePose(tangoPlane.pose);
    // Tango plane-relative coordinate system is X+ right, Y+ forward, Z+ up.
    // Get plane center pose relative to tango plane anchor pose at (0,0,0) with no rotation.
    // ARCore plane-relative is X+ right, Y+ up, Z+ backward.
    Pose anchorTCenter =
        new Pose(
            // The panel center point. In plane-relative coordinates, Y is always 0.
            new float[] {
              (float) tangoPlane.centerX, 0, -(float) tangoPlane.centerY
            },
            // Rotation about the Y axis by the plane's yaw.
            new float[] {
              0,
              (float) Math.sin(tangoPlane.yaw / 2),
              0,
              (float) Math.cos(tangoPlane.yaw / 2)
            });
    // The order is world-from-anchor, then anchor-from-center, giving the center pose in world
    // coordinates.
    worldTCenter = worldTAnchor.compose(anchorTCenter);
        
    // Set the polygon, if current plane is independent.
    if (subsumedBy == null) {
      // Boundary vertices are stored relative to the center, matching the center-local (x, z)
      // coordinates used by the hit test.
      updateBoundary(tangoPlane.boundaryPolygon, anchorTCenter);
    } else {
      // A subsumed plane drops its polygon; getPlanePolygon returns the root plane's instead.
      this.polygon = null;
    }
  }

  // Convert the boundary vertices to the correct coordinate system and store them.
  private void updateBoundary(double[] tangoPlaneBoundary, Pose anchorTCenter) {
    // Tango plane-relative coordinate system is X+ right, Y+ forward, Z+ up.
    // Get boundary vertices pose relative to plane center.
    // ARCore plane-relative coordinate system is X+ right, Y+ up, Z+ backward.
    Pose centerTAnchor = anchorTCenter.inverse();
    float[] newBoundary = new float[tangoPlaneBoundary.length];
    float[] anchorPpoint = new float[3];
    float[] centerPpoint = new float[3];
    for (int i = 0; i < tangoPlaneBoundary.length / 2; i++) {
      anchorPpoint[0] = (float) tangoPlaneBoundary[i * 2];
      anchorPpoint[1] = 0;
      anchorPpoint[2] = (float) -tangoPlaneBoundary[i * 2 + 1];
      // Move each vertex from the anchor frame to the center frame. Only x and z are kept, since y
      // is 0 on the plane.
      centerTAnchor.transformPoint(anchorPpoint, 0, centerPpoint, 0);

      newBoundary[i * 2] = centerPpoint[0];
      newBoundary[i * 2 + 1] = centerPpoint[2];
    }

    // Each update wraps a new array, so buffers returned earlier keep the old vertices.
    polygon = FloatBuffer.wrap(newBoundary);
  }

  private static Type determinePlaneType(TangoPlaneData tangoPlane) {
    // Determine plane type from the angle between the rotated Z axis of the plane pose and Z.
    Pose p = Pose.makeRotation(tangoPlane.pose.getRotationAsFloats());
    float[] rotatedZ = new float[3];
    p.rotateVector(UNIT_Z, 0, rotatedZ, 0);
    Vector3f rotatedZVec = new Vector3f(rotatedZ);
    // The angle is in radians. 0.2 rad is about 11.5 degrees, so up to that is upward-facing and
    // beyond pi - 0.2 is downward-facing.
    float zAngle = rotatedZVec.angle(UNIT_Z_VEC);
    if (zAngle < Z_ANGLE_TOLERANCE) {
      return Plane.Type.HORIZONTAL_UPWARD_FACING;
    }
    if (zAngle > Math.PI - Z_ANGLE_TOLERANCE) {
      return Plane.Type.HORIZONTAL_DOWNWARD_FACING;
    }
    return Plane.Type.NON_HORIZONTAL;
  }

  /**
   * Returns the type of this plane
   *
   * <p>NOTE: "Type" does not correspond to the internal representation of this plane. In other
   * words, two planes of the same "type" are not necessarily detected by the same physical object
   * or obstacle in the real world.
   *
   * @return The type of this plane
   */
  public Type getType() {
    return planeType;
  }
  
  /**
   * Returns the Plane that subsumes this Plane or null if this Plane is independent.  Result can be chained.
   * @return the Plane that this Plane is included in, or null if not included by any Plane.
   */
  public Plane getSubsumedBy () {
    // The link is rewritten to point at the root, so a chain A->B->C leaves A pointing at C after
    // the call.
    if (subsumedBy != null) {
        Plane parentParent = subsumedBy.getSubsumedBy();
        if (parentParent != null) {
            subsumedBy = parentParent;
        }
    }
    return subsumedBy;
  }

  /**
   * Returns the tracking state of this plane; see {@link TrackingState} for descriptions of the
   * different states.
   *
   * <p>Do not cache the return value of this method. It should be called each frame.
   *
   * @return the tracking state
   */
  public TrackingState getTrackingState() {
    // While subsumed, every getter here returns the root's values and ignores this plane's own
    // fields, except that a stopped plane reads STOPPED_TRACKING. getInternalPlaneId does not
    // forward.
    if (subsumedBy != null && trackingState != TrackingState.STOPPED_TRACKING) {
      return getSubsumedBy().getTrackingState();
    }
    return trackingState;
  }

  /**
   * Returns the pose of the center of this plane in the world frame of reference.
   *
   * <ul>
   *  <li> The origin of the frame is at the center of of the Plane.
   *  <li> The Y axis is normal to the plane, pointing outwards from the discovered surface.
   *  <li> The X and Z axes are orthogonal and parallel to the surface.
   * </ul>
   */
  public Pose getCenterPose() {
    if (subsumedBy != null) {
      return getSubsumedBy().getCenterPose();
    }
    return worldTCenter;
  }

  /**
   * The extent of this Plane in the X dimension.
   */
  public float getExtentX() {
    if (subsumedBy != null) {
      return getSubsumedBy().getExtentX();
    }
    return extentX;
  }

  /**
   * The extent of the plane in the Z dimension, rotated in the Plane's coordinate system.
   */
  public float getExtentZ() {
    if (subsumedBy != null) {
      return getSubsumedBy().getExtentZ();
    }
    return extentZ;
  }

  /**
   * A list of 2D vertices, (x, z) relative to the plane center, that outline this Plane.
   */
  public FloatBuffer getPlanePolygon() {
    if (subsumedBy != null) {
      return getSubsumedBy().getPlanePolygon();
    }
    return polygon;
  }

  double getTimestampSec() {
    if (subsumedBy != null) {
      return getSubsumedBy().getTimestampSec();
    }
    return timestamp;
  }

  void setTrackingState(TrackingState trackingState) {
    this.trackingState = trackingState;
  }

  int getInternalPlaneId() {
    return internalPlaneId;
  }
}
