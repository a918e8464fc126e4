package com.google.atap.tangoservice.experimental;

import com.google.atap.tangoservice.TangoPoseData;

/**
 * Stand-in for the device service's client API: a detected plane. Its pose is in the
 * start-of-service frame; the plane's own frame has x right, y forward and z up, and its centre,
 * yaw and boundary (x, y pairs) are given in that frame.
 */
public class TangoPlaneData {
    public int id;
    /** Id of the plane that took this one in, or a negative value. */
    public int subsumedBy = -1;
    public double timestamp;
    public boolean isValid;
    public TangoPoseData pose;
    public double centerX;
    public double centerY;
    public double yaw;
    public double width;
    public double height;
    public double[] boundaryPolygon;
}
