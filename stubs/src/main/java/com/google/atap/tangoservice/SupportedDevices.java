package com.google.atap.tangoservice;

import android.content.Context;

/** Stand-in for the device service's client API: whether this device has the service. */
public class SupportedDevices {
    public static boolean isSupported(Context context) {
        return Tango.device().isSupported();
    }
}
