/*
 * Immutable holder of a validity flag and a pixel intensity; the instance from createInvalid
 * carries zero intensity, which isValid distinguishes from a real reading.
 */
package com.google.ar.core;

public class LightEstimate {

    private final boolean isValid;
    private final float pixelIntensity;

    LightEstimate(boolean isValid, float pixelIntensity) {
        this.isValid = isValid;
        this.pixelIntensity = pixelIntensity;
    }

    static LightEstimate createInvalid() {
        return new LightEstimate(false, 0.0f);
    }

    public boolean isValid() {
        return this.isValid;
    }

    public float getPixelIntensity() {
        return this.pixelIntensity;
    }
}
