package com.google.atap.tangoservice;

import java.nio.FloatBuffer;

/**
 * Stand-in for the device service's client API: a depth point cloud, x, y, z and confidence for
 * each point, in the depth camera's frame (x right, y down, z forward).
 */
public class TangoPointCloudData {
    public double timestamp;
    public int numPoints;
    public FloatBuffer points;
}
