/*
 * Turns integer status codes from reconstruction calls into unchecked exceptions, returning
 * quietly on 0.
 */
package com.google.atap.tango.reconstruction.exceptions;

/**
 * A 3D reconstruction call failed.
 */
public class TangoMeshProcessingException extends RuntimeException {

    public TangoMeshProcessingException(String message) {
        super(message);
    }

    /**
     * Throws for a failed status: -1 invalid input, -2 insufficient space, anything else but 0 an
     * error.
     */
    public static void throwTangoExceptionIfNeeded(int status) {
        switch (status) {
            case 0:
                return;
            case -1:
                // Invalid input gets its own subclass, which handlers of this type still catch.
                throw new TangoMeshProcessingInvalidException();
            case -2:
                throw new TangoMeshProcessingException("Insufficient space");
            default:
                // Any other code keeps its number in the message; for example, -3 gives Error -3.
                throw new TangoMeshProcessingException("Error " + status);
        }
    }
}
