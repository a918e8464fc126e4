package com.google.ar.core.exceptions;

/** The device pose is not valid, so no anchor can be placed. */
public class NotTrackingException extends Exception {
}
