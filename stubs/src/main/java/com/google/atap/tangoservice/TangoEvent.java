package com.google.atap.tangoservice;

/** Stand-in for the device service's client API: a keyed event from the service. */
public class TangoEvent {
    public int eventType;
    public String eventKey;
    public String eventValue;
}
