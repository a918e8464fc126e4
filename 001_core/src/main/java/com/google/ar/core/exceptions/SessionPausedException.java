package com.google.ar.core.exceptions;

/** The session is paused or not connected yet. */
public class SessionPausedException extends RuntimeException {
}
