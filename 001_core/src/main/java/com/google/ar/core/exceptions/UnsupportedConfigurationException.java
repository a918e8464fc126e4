package com.google.ar.core.exceptions;

/** This device cannot run the session with the given config. */
public class UnsupportedConfigurationException extends RuntimeException {
}
