package com.google.ar.core;

import android.text.TextUtils;

import com.google.ar.core.math.Ray;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * Internal class for performing hit test to generate HitResults.
 */
class HitTest {
  private static final String TAG = HitTest.class.getSimpleName();

  // Fixed vector along Y-axis.
  private static final Vector3f UNIT_Y = new Vector3f(0.0f, 1.0f, 0.0f);

  // Thresholds.
  private static final float MIN_CROSS_LENGTH = 1e-3f;
  /**
   * Cosine of 5 degrees, about 0.9962. Points whose direction from the ray origin has a smaller
   * cosine lie outside the hit cone.
   */
  private static final float MIN_HIT_COS_ANGLE = (float) Math.cos(Math.toRadians(5.0));

  /**
   * Transforms the original ray by the given Pose. Output is returned in a new Ray.
   */
  static Ray transformRay(Pose worldTransform, Ray orgRay) {
    float[] rayOriginVector = new float[] {orgRay.origin.x, orgRay.origin.y, orgRay.origin.z};
    float[] rayDirectionVector =
        new float[] {orgRay.direction.x, orgRay.direction.y, orgRay.direction.z};

    float[] origin = new float[3];
    float[] direction = new float[3];

    // The origin is a position, so it gets rotation and translation. The direction below only gets
    // rotated.
    worldTransform.transformPoint(rayOriginVector, 0, origin, 0);
    worldTransform.rotateVector(rayDirectionVector, 0, direction, 0);

    return new Ray(new Vector3f(origin), new Vector3f(direction));
  }

  /**
   * Tests whether a 2D point lies within a planar polygon (all points are assumed to belong to the same plane).
   */
  static boolean isPointInConvexPolygon2d(FloatBuffer polygon, Vector2f point) {
    // Rewind first so remaining() counts the whole buffer, wherever the caller left its position.
    polygon.rewind();
    // Each vertex is an (x, z) pair. For example, 5 floats cannot form whole vertices.
    if (polygon.remaining() % 2 != 0) {
      throw new RuntimeException(
          String.format(
              "Polygon must have an even number of floating point entries; polygon.remaining()=%d",
              polygon.remaining()));
    }

    // Polygon must have three or more 2D points
    if (polygon.remaining() < 6) {
      throw new RuntimeException(
          String.format(
              "Polygon must have at least three vertices; polygon.remaining()=%d",
              polygon.remaining()));
    }

    Vector2f vFirst = new Vector2f();
    Vector2f vPoint = new Vector2f();
    Vector2f vVector = new Vector2f();
    Vector2f vSide = new Vector2f();

    try {
      // Start from the last point of the polygon so the closing edge is tested too.
      polygon.position(polygon.limit() - 2);
      // The first edge tested runs from the last vertex to the first one.
      vFirst.set(polygon.get(), polygon.get());

      polygon.rewind();
      while (polygon.remaining() > 0) {
        vVector.set(polygon.get(), polygon.get());
        vSide.sub(vVector, vFirst);
        vPoint.sub(point, vFirst);

        // Vector2D approach: if vSide is clockwise from vPoint, then point lies outside of convex polygon
        if (vSide.x * vPoint.y > vPoint.x * vSide.y) {
          // A zero cross product does not reject, so points on an edge count as inside. With
          // vertices (0,0),(0,1),(1,1),(1,0), the point (0.5,0.5) passes every edge; listing them
          // in reverse order rejects it on the first edge.
          return false;
        }
        vFirst.set(vVector);
      }
    } finally {
      // Always leave the position at 0, including on exceptions. The same buffer is handed out by
      // Plane.getPlanePolygon.
      polygon.rewind();
    }

    return true;
  }

  /**
   * @param worldRay Ray to test against the planes.
   * @param planeList List of Planes to test.
   * @param hitResults List of planar HitResulst to append.
   */
  static void appendPlaneHitResults(Ray worldRay, ArrayList<Plane> planeList, ArrayList<HitResult> hitResults) {
    // Scratch arrays are reused for every plane in the loop.
    float[] worldDirection = new float[3];
    float[] worldOrigin = new float[3];
    worldRay.direction.get(worldDirection);
    worldRay.origin.get(worldOrigin);

    float[] localDirection = new float[3];
    float[] localOrigin = new float[3];
    float[] localCollisionCenter = new float[3];
    float[] worldCollisionCenter = new float[3];
    float[] rotationQuaternion = new float[4];
    for (Plane plane : planeList) {
      // Don't hit non-tracking planes.
      if (plane.getTrackingState() != Plane.TrackingState.TRACKING) {
        continue;
      }

      Pose worldTlocal = plane.getCenterPose();
      // In the plane's own frame the plane is y = 0, so the intersection reduces to one division.
      Pose localTworld = worldTlocal.inverse();
      localTworld.rotateVector(worldDirection, 0, localDirection, 0);
      localTworld.transformPoint(worldOrigin, 0, localOrigin, 0);

      // Intersect the ray with the plane (y = 0 in the plane local frame); skip hits
      // behind the ray origin and undefined results.
      float t = -localOrigin[1] / localDirection[1];
      // Example: local origin y = 2 and direction y = -0.5 give t = 4. An origin on the plane with
      // a direction parallel to it gives 0/0 = NaN.
      if (t < 0 || Float.isNaN(t)) {
        continue;
      }
      localCollisionCenter[0] = localOrigin[0] + t * localDirection[0];
      localCollisionCenter[1] = localOrigin[1] + t * localDirection[1];
      localCollisionCenter[2] = localOrigin[2] + t * localDirection[2];

      float absX = Math.abs(localCollisionCenter[0]);
      float absZ = Math.abs(localCollisionCenter[2]);
      // Hits beyond the extents are dropped. With extentX = 4, hits with |x| up to 4 are kept and
      // count as inside only when |x| <= 2.
      if (absX > plane.getExtentX() || absZ > plane.getExtentZ()) {
        continue;
      }

      // By default, hits "inside" a plane must lie in the central half of the plane.
      boolean isHitInside =
          (absX <= 0.5f * plane.getExtentX()) && (absZ <= 0.5f * plane.getExtentZ());

      // If the plane has a complex polygon, hits must lie within the polygon.
      boolean isHitInsidePolygon = isHitInside;
      FloatBuffer planePolygon = plane.getPlanePolygon();
      // The polygon is only tested for hits already inside, so isHitInsidePolygon is never true
      // when isHitInside is false.
      if (isHitInside && planePolygon != null) {
        Vector2f localCollisionCenter2d = new Vector2f(localCollisionCenter[0], localCollisionCenter[2]);
        isHitInsidePolygon = isPointInConvexPolygon2d(planePolygon, localCollisionCenter2d);
      }

      // The same t is valid in the world frame, because a rigid transform maps origin + t*dir to
      // the transformed origin + t times the rotated dir.
      worldCollisionCenter[0] = worldOrigin[0] + t * worldDirection[0];
      worldCollisionCenter[1] = worldOrigin[1] + t * worldDirection[1];
      worldCollisionCenter[2] = worldOrigin[2] + t * worldDirection[2];

      // This is refilled for every plane. The plane's own rotation is kept for non-horizontal
      // planes and when the ray runs nearly along the normal.
      worldTlocal.getRotationQuaternion(rotationQuaternion, 0);
      if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING || plane.getType() == Plane.Type.HORIZONTAL_DOWNWARD_FACING)
      {
        // Compute an orientation for the hit pose on horizontal planes.
        Vector3f orientationAxis0 = new Vector3f(worldTlocal.getYAxis());
        // The hit pose's Y axis is the plane normal and its X axis is perpendicular to the ray. Z
        // = X cross Y completes a right-handed frame.
        Vector3f orientationAxis2 = new Vector3f();
        orientationAxis2.cross(worldRay.direction, orientationAxis0);
        float crossLength = orientationAxis2.length();
        // Below this length the ray is almost parallel to the normal and the cross direction is
        // unstable.
        if (crossLength > MIN_CROSS_LENGTH) {
          orientationAxis2.scale(1.0f / crossLength);
          Vector3f orientationAxis1 = new Vector3f();
          orientationAxis1.cross(orientationAxis2, orientationAxis0);
          float[] data = {
              orientationAxis2.x, orientationAxis2.y, orientationAxis2.z,
              orientationAxis0.x, orientationAxis0.y, orientationAxis0.z,
              orientationAxis1.x, orientationAxis1.y, orientationAxis1.z,
          };
          Quaternion worldQuaternion = Quaternion.fromMatrix(data,    // matrix
                                                             0,       // offset
                                                             3);      // size of one side
          worldQuaternion.getValues(rotationQuaternion, 0);
        }
      }
      Pose worldTintersect = new Pose(worldCollisionCenter, rotationQuaternion);

      // Front-face hits come from a ray origin on the positive-normal side of the plane.
      boolean isHitOnFront = localOrigin[1] > 0;
      // t is the ray parameter; it equals the distance only for a unit-length direction.
      hitResults.add(new PlaneHitResult(worldTintersect, t, plane, isHitOnFront, isHitInside, isHitInsidePolygon));
    }
  }

  /**
   * @param worldRay Ray point hit test.
   * @param pointCloud Cloud of 4-component points to test against the Ray.
   * @param pointCloudPose Pose of the point cloud in the world frame.
   * @return PointCloudHitResult for the point nearest to the ray, or null if no point lies within the hit cone.
   */
  static PointCloudHitResult hitNearestPoint(Ray worldRay, PointCloud pointCloud, Pose pointCloudPose)
  {
    Pose wTp = pointCloudPose;
    // Points are stored in the cloud's frame, so the ray is moved there instead of moving every
    // point.
    Pose pTw = wTp.inverse();

    Ray localRay = transformRay(pTw, worldRay);

    FloatBuffer floatBuffer = pointCloud.getPoints();
    // Rewind so the loop reads from float 0 and remaining() covers the whole buffer.
    floatBuffer.rewind();
    int coordsPerPoint = 4;
    int numPointsFail = floatBuffer.remaining() % coordsPerPoint;
    if (numPointsFail != 0) {
      throw new RuntimeException(
          String.format(
              "Point cloud length must be a multiple of 4; points.remaining()=%s",
              floatBuffer.remaining()));
    }

    try {
      float minSumDistance = 0;
      int bestPos = -1;
      // Any point inside the cone has a cosine of at least 0.996, so the first such point always
      // replaces this 0.
      float bestCosAngle = 0;

      // For performance reasons, use a workspace Vector3f rather than instantiating new ones.
      Vector3f vLocalPoint = new Vector3f();
      // i is the float offset of each point; for example, the third point starts at i = 8. bestPos
      // stores this offset, not a point index.
      for (int i = 0, limit = floatBuffer.limit(); i < limit; i += coordsPerPoint) {
        vLocalPoint.set(floatBuffer.get(),     // x
                        floatBuffer.get(),     // y
                        floatBuffer.get());    // z
        floatBuffer.get(); // ignore w

        // Distance of the point along the ray direction.
        vLocalPoint.sub(localRay.origin);
        // This is the projection length along the ray. The cosine below assumes a unit-length
        // direction.
        float sumDistance = localRay.direction.dot(vLocalPoint);

        // Ignore points located behind the ray origin.
        if (sumDistance < 0) continue;

        // Cosine of the angle between the ray and the direction to the point.
        float cosAngle = sumDistance / vLocalPoint.length();

        // Ignore points beyond a 5-degree cone centered on the ray.
        if (cosAngle < MIN_HIT_COS_ANGLE) continue;

        // Prefer the point with the smallest angle relative to the ray.
        if (cosAngle > bestCosAngle) {
          // A point exactly at the ray origin gives 0/0 = NaN, which fails both comparisons and is
          // never chosen. Ties keep the earlier point.
          bestPos = i;
          bestCosAngle = cosAngle;
          minSumDistance = sumDistance;
        }
      }
      if (bestPos < 0) {
        return null;
      }
      // The hit position is the nearest point projected onto the world ray, not the point itself.
      // vLocalPoint is reused here as world-frame scratch.
      vLocalPoint.set(worldRay.direction);
      vLocalPoint.scale(minSumDistance);
      vLocalPoint.add(worldRay.origin);

      // Create a normal in world coordinates.
      Vector3f worldAxis0 = UNIT_Y;
      // worldAxis0 is the shared static UNIT_Y. It is only read and must not be written through.
      Vector3f worldAxis2 = new Vector3f();
      worldAxis2.cross(worldRay.direction, worldAxis0);
      float crossLength = worldAxis2.length();
      // For a ray nearly along Y, the world X axis stands in for the cross product.
      if (crossLength < MIN_CROSS_LENGTH) {
        worldAxis2.set(1, 0, 0);
      } else {
        float scale = 1.0f / crossLength;
        worldAxis2.scale(scale);
      }
      Vector3f worldAxis1 = new Vector3f();
      worldAxis1.cross(worldAxis2, worldAxis0);
      float[] rotation = {
          worldAxis2.x, worldAxis2.y, worldAxis2.z,
          worldAxis0.x, worldAxis0.y, worldAxis0.z,
          worldAxis1.x, worldAxis1.y, worldAxis1.z,
      };
      Quaternion worldQuaternion = Quaternion.fromMatrix(rotation, 0, 3);

      // Hit values to initialize pose:
      float[] translation = new float[]{vLocalPoint.x, vLocalPoint.y, vLocalPoint.z};
      float[] rotationQuaternion = new float[4];
      worldQuaternion.getValues(rotationQuaternion, 0);

      // Create the hit pose in world coordinates.
      Pose worldTpose = new Pose(translation, rotationQuaternion);

      return new PointCloudHitResult(worldTpose, minSumDistance, pointCloud, pointCloudPose, bestPos);
    } finally {
      // Leave the shared point buffer at position 0 for other readers.
      floatBuffer.rewind();
    }
  }

  /**
   * Only used for log debug formatting.
   */
  static String debugFormat(float[] data) {
    // Example: {1.0, 2.5} gives "new float[] {1.0f, 2.5f}". An empty array gives "new float[] {}"
    // without a stray f.
    return String.format(Locale.ENGLISH, "new float[] %s",
            Arrays.toString(data)
        .replace(", ", "f, ")
        .replace("[", "{")
        .replace("]", (data.length > 0 ? "f}" : "}")));
  }

  /**
   * Only used for log debug formatting.
   */
  static String debugFormat(Pose pose) {
    float[] translation = new float[3];
    float[] rotation = new float[4];
    pose.getTranslation(translation, 0);
    pose.getRotationQuaternion(rotation, 0);
    return String.format(Locale.ENGLISH, "new Pose(%s, %s)", debugFormat(translation), debugFormat(rotation));
  }

  /**
   * Only used for log debug formatting.
   */
  static String debugFormat(Vector2f vector) {
    // Locale.ENGLISH keeps '.' as the decimal separator, so the output reads as a Java literal.
    return String.format(Locale.ENGLISH, "new Vector2f(%ff, %ff)", vector.x, vector.y);
  }

  /**
   * Only used for log debug formatting.
   */
  static String debugFormat(Vector3f vector) {
    return String.format(Locale.ENGLISH, "new Vector3f(%ff, %ff, %ff)", vector.x, vector.y, vector.z);
  }

  /**
   * Only used for log debug formatting.
   */
  static String debugFormat(Ray ray) {
    return String.format(Locale.ENGLISH, "new Ray(%s, %s)", debugFormat(ray.origin), debugFormat(ray.direction));
  }

  /**
   * Only used for log debug formatting.
   */
  static String debugFormatPlanes(List<Plane> planes) {
    ArrayList<String> planesOutput = new ArrayList<>();
    for (Plane plane : planes) {
      planesOutput.add(String.format(Locale.ENGLISH, "new Plane(%s, %ff, %ff)",
                                     debugFormat(plane.getCenterPose()),
                                     plane.getExtentX(),
                                     plane.getExtentZ()));
    }
    return TextUtils.join(", ", planesOutput);
  }

  /**
   * Only used for log debug formatting.
   */
  static String debugFormatHits(List<HitResult> hitResults) {
    ArrayList<String> hitsOutput = new ArrayList<>();
    for (HitResult hitResult : hitResults) {
      // Hit results of other kinds are left out of the output.
      if (hitResult instanceof PlaneHitResult) {
        PlaneHitResult planeHitResult = (PlaneHitResult)hitResult;
        hitsOutput.add(String.format(Locale.ENGLISH, "{%s, %ff, %s, %s, %s}",
                                     debugFormat(planeHitResult.getHitPose()),
                                     planeHitResult.getDistance(),
                                     planeHitResult.isHitOnFrontFace(),
                                     planeHitResult.isHitInExtents(),
                                     planeHitResult.isHitInPolygon()));
      }
    }
    return TextUtils.join(", ", hitsOutput);
  }

  /**
   * Only used for log debug formatting.
   */
  static String debugFormatHitResults(List<Plane> planes, Ray worldRay, List<HitResult> hitResults) {
      return String.format("Hit test: planes={%s}, worldRay={%s}, hits={%s}",
          debugFormatPlanes(planes),
          debugFormat(worldRay),
          debugFormatHits(hitResults));
  }
  
  /**
   * Comparator that sorts HitResults by ascending distance.
   */
  static class SortHitResultByDistance implements Comparator<HitResult> {
   @Override
   public int compare(HitResult left, HitResult right) {
       // Taking the signum before the cast maps any difference to -1, 0 or 1. Casting the raw
       // difference would turn 0.3 into 0 and report equal distances.
       return (int)Math.signum(left.getDistance() - right.getDistance());
     }
  }
}
