package com.google.atap.tango.dataset.exceptions;

/**
 * The dataset, or its base directory, does not exist.
 */
public class TangoDatasetNotFoundException extends TangoDatasetException {
}
