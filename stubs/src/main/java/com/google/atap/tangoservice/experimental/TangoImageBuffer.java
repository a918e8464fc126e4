/*
 * Holds one image's size, stride, frame number, timestamp, format, pixel buffer and exposure.
 */
package com.google.atap.tangoservice.experimental;

import java.nio.ByteBuffer;

/** Stand-in for the device service's client API: an image in one buffer. */
public class TangoImageBuffer {
    public int width;
    public int height;
    public int stride;
    public long frameNumber;
    public double timestamp;
    public int format;
    public ByteBuffer data;
    public long exposureDurationNs;

    public TangoImageBuffer() {
    }

    public TangoImageBuffer(int width, int height, int stride, long frameNumber, double timestamp,
                            int format, ByteBuffer data, long exposureDurationNs) {
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.frameNumber = frameNumber;
        this.timestamp = timestamp;
        this.format = format;
        this.data = data;
        this.exposureDurationNs = exposureDurationNs;
    }
}
