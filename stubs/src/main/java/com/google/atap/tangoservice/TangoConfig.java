package com.google.atap.tangoservice;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the device service's client API: named settings for a connection. */
public class TangoConfig {
    final Map<String, Object> mValues = new HashMap<>();

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }
}
