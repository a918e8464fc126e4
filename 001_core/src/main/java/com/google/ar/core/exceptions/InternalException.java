/*
 * Unchecked exception carrying only a message, so it passes through methods that do not declare
 * it.
 */
package com.google.ar.core.exceptions;

/** The session reached a state it should never be in. */
public class InternalException extends RuntimeException {
    public InternalException(String message) {
        super(message);
    }
}
