/*
 * Estimates brightness in one of two ways: from a camera image, by averaging a sparse,
 * gamma-decoded sample of the Y plane and smoothing it across calls, or from exposure settings, as
 * aperture squared over ISO times exposure time. The sampling offset and the filtered average are
 * static, so every image fed in shares one running estimate.
 */
package com.google.ar.core;

import java.nio.ByteBuffer;

public class LightingEstimation {

    /**
     * Runs from 0 to 99 and picks which pixel of each 10x10 block is read, so 100 consecutive
     * calls cover every offset.
     */
    private static int offsetCounter = 0;
    private static final float filteringFactor = 0.5f;
    private static float avgIntensityFiltered = 0.0f;

    /**
     * Table from an 8-bit luma code to linear intensity; code 128 maps to about 0.22.
     */
    private static float[] linearIntensityLUT = new float[256];

    private static final float GAMMA = 2.2f;
    private static final float ASPECT_16_9 = 9.0f / 16f;
    private static final float EPSILON = 0.0001f;

    static {
        linearIntensityLUT[0] = 0.0f;
        for (int i = 1; i < linearIntensityLUT.length; i++) {
            linearIntensityLUT[i] = (float) Math.pow(i / 255f, GAMMA);
        }
    }


    /**
     * Returns the temporally filtered average intensity of the image's Y plane in linear space.
     */
    public static float getPixelIntensity(ByteBuffer yuvImage, int width, int height, int rowStride) {
        return getPixelIntensityInternal(new ByteSamplerCallback() {
            @Override
            public byte get(int idx) {
                return yuvImage.get(idx);
            }
        }, width, height, rowStride);
    }

    /**
     * Returns the temporally filtered average intensity of the image's Y plane in linear space.
     */
    public static float getPixelIntensity(byte[] yuvImage, int width, int height, int rowStride) {
        return getPixelIntensityInternal(new ByteSamplerCallback() {
            @Override
            public byte get(int idx) {
                return yuvImage[idx];
            }
        }, width, height, rowStride);
    }

    private static float getPixelIntensityInternal(ByteSamplerCallback sampler, int width, int height, int rowStride) {

        // calculate whether image is cropped
        int startOffsetV = 0;
        int endOffsetV = height;
        float aspect = height / (float) width;
        float newHeight = width * ASPECT_16_9;
        // A 640x480 frame gives newHeight 360, so only rows 60 to 419, the centered 16:9 band, are
        // sampled; frames already 16:9 or wider keep all rows.
        if (Math.abs(ASPECT_16_9 - aspect) > EPSILON && newHeight < height) {
            startOffsetV = (int) ((height - newHeight) / 2.0f);
            endOffsetV = startOffsetV + (int) newHeight;
        }


        float avgIntensity = 0.0f;
        int kSubsampleFactor = 10;
        float total = 0.0f;
        int numPixels = 0;

        // Each call samples a different pixel of every subsample block.
        int startV = startOffsetV + offsetCounter / kSubsampleFactor;
        int startU = offsetCounter % kSubsampleFactor;
        for (int v = startV; v < endOffsetV; v += kSubsampleFactor) {
            for (int u = startU; u < width; u += kSubsampleFactor) {

                // calculate intensity for current pixel
                int idx = v * rowStride + u;
                // Masking with 0xFF turns the signed byte into a value from 0 to 255 for the table
                // lookup.
                total += linearIntensityLUT[(sampler.get(idx) & 0xFF)];
                numPixels++;
            }
        }

        ++offsetCounter;
        if (offsetCounter >= kSubsampleFactor * kSubsampleFactor) {
            offsetCounter = 0;
        }

        // When no sample position falls inside the band, numPixels is 0 and this division gives
        // NaN.
        avgIntensity = total / numPixels;
        // Each call halves the weight of older frames: a prior value of 0.2 and a new average of
        // 0.6 give 0.4.
        avgIntensityFiltered = avgIntensityFiltered * filteringFactor + avgIntensity * (1.f - filteringFactor);
        return avgIntensityFiltered;
    }

    /**
     * Returns the luminance constructed from the given camera parameters
     */
    public static float getLuminance(long exposureDurationNs, int sensitivityIso, float lensAperture) {

        // Luminance from exposure settings: N^2 / (ISO * t).
        double shutterSpeedSec = exposureDurationNs * 1e-9;

        double calibrationConstant = 1.0;
        // At f/2, ISO 100 and 10 ms this is 4 / (100 * 0.01) = 4.
        double luminance = calibrationConstant * ((double) lensAperture * lensAperture) / (sensitivityIso * shutterSpeedSec);

        return (float) luminance;
    }


    private interface ByteSamplerCallback {
        byte get(int idx);
    }
}
