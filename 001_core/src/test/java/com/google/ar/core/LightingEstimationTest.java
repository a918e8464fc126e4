/*
 * Checks LightingEstimation's pixel intensity from a byte array and from a ByteBuffer, and its
 * luminance from exposure values. The two intensity calls share the estimator's filter state, so
 * their order fixes the expected values.
 */
package com.google.ar.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Runs outside Robolectric, so the estimator's filter starts from zero here. */
public class LightingEstimationTest {
    @Test
    public void intensityIsTheFilteredLinearMeanOfTheCentralBand() {
        // 640 x 480 is cropped to its central 16:9 band, rows 60 to 419: only they are grey.
        byte[] image = new byte[640 * 480];
        // 360 rows is 640 × 9 / 16, the 16:9 band of a 640-wide image.
        Arrays.fill(image, 60 * 640, 420 * 640, (byte) 128);
        float linear = (float) Math.pow(128 / 255.0, 2.2);
        // The mean of 128 / 255 is made linear with exponent 2.2, and the filter moves halfway
        // from 0, giving 0.5 of that value; the second call moves halfway again, giving 0.5 + 0.25
        // = 0.75.
        assertEquals(0.5f * linear, LightingEstimation.getPixelIntensity(image, 640, 480, 640),
                1e-5f);
        assertEquals(0.75f * linear, LightingEstimation.getPixelIntensity(ByteBuffer.wrap(image),
                640, 480, 640), 1e-5f);
    }

    @Test
    public void luminanceComesFromTheExposure() {
        assertEquals(4f, LightingEstimation.getLuminance(10_000_000L, 100, 2f), 1e-5f);
    }
}
