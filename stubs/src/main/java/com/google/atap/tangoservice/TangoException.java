package com.google.atap.tangoservice;

/** Stand-in for the device service's client API: a failed service call. */
public class TangoException extends RuntimeException {
    public TangoException(String message) {
        super(message);
    }
}
