/*
 * Checked exception carrying only a message, so methods that throw it must declare it and callers
 * must handle it.
 */
package com.google.ar.core.exceptions;

/** The camera stream failed while the session was streaming. */
public class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }
}
