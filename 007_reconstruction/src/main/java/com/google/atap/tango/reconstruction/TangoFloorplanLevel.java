package com.google.atap.tango.reconstruction;

/**
 * Structure used to define a level of a floorplan by its vertical extent.
 */
public class TangoFloorplanLevel {
    /**
     * The level spans minZ to maxZ vertically; nothing here enforces minZ <= maxZ.
     */
    public float minZ;
    public float maxZ;
}
