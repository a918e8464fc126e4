package com.google.ar.core;

import android.os.SystemClock;

/**
 * Placeholder session values for features that are not backed by the service.
 */
class DummySessionValues {
    /**
     * Supplies a dummy LightEstimate whose intensity oscillates slowly over time.
     */
    static LightEstimate buildLightEstimate() {
        // elapsedRealtime is in milliseconds, so this gives seconds since boot.
        double totalSec = SystemClock.elapsedRealtime() * 0.001;
        // Dividing by 3 gives a period of about 18.8 seconds. At time zero the intensity is 1.0.
        double cosX = Math.cos(totalSec / 3.0);
        float intensity = (float) (0.625 + 0.375 * cosX);
        // intensity will range from 0.25 to 1.0.
        return new LightEstimate(true, intensity);
    }
}
