package com.google.atap.tangoservice;

import java.nio.ByteBuffer;

/** Stand-in for the device service's client API: a camera image, plane by plane. */
public class TangoImage {
    public int width;
    public int height;
    public ByteBuffer[] planeData;
    public int[] planeRowStride;
}
