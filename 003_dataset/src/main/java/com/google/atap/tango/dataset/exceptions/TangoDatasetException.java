package com.google.atap.tango.dataset.exceptions;

/**
 * A dataset operation failed.
 */
public class TangoDatasetException extends RuntimeException {
}
