package com.google.atap.tangoservice;

/** Stand-in for the device service's client API: the service reported an error. */
public class TangoErrorException extends TangoException {
    public TangoErrorException(String message) {
        super(message);
    }
}
