/*
 * Marks a reconstruction call refused for invalid input, always with the same message.
 */
package com.google.atap.tango.reconstruction.exceptions;

/**
 * A 3D reconstruction call was given invalid input.
 */
public class TangoMeshProcessingInvalidException extends TangoMeshProcessingException {

    public TangoMeshProcessingInvalidException() {
        super("Invalid input");
    }
}
