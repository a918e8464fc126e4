package com.google.ar.core;

import java.nio.FloatBuffer;

/**
 * Contains a collection of detected points in the scene.
 */
public final class PointCloud {

  final FloatBuffer points;
  final long timestampNs;

  PointCloud(FloatBuffer points, long timestampNs) {
    // The buffer is kept as given. getPoints returns this same instance, so position changes are
    // shared by all readers.
    this.points = points;
    this.timestampNs = timestampNs;
  }

  /**
   * @return A list of points in the point cloud. Each set of components is [x, y, z, ignored]
   */
  public FloatBuffer getPoints() {
    return points;
  }

  /**
   * @return The timestamp (nanoseconds) of this point cloud.
   */
  public long getTimestampNs() {
    return timestampNs;
  }
}
