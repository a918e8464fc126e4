package com.google.atap.tangoservice;

/** Stand-in for the device service's client API: a base and a target coordinate frame. */
public class TangoCoordinateFramePair {
    public int baseFrame;
    public int targetFrame;

    public TangoCoordinateFramePair(int baseFrame, int targetFrame) {
        this.baseFrame = baseFrame;
        this.targetFrame = targetFrame;
    }
}
