package com.google.atap.tangoservice;

/** Stand-in for the device service's client API: a camera's calibration. Camera 0 is colour. */
public class TangoCameraIntrinsics {
    public int cameraId;
    public int calibrationType;
    public int width;
    public int height;
    public double fx;
    public double fy;
    public double cx;
    public double cy;
    public double[] distortion = new double[5];
}
