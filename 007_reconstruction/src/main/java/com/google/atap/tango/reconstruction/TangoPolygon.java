package com.google.atap.tango.reconstruction;

import java.util.List;

/**
 * Represents a {@code TangoPolygon} as returned by 3D Reconstruction.
 * This is a 2D polygon used for creating floor plans.
 */
public class TangoPolygon {

    /**
     * The types of floor plan layers that describe the {@code TangoPolygon}.
     */
    public static final int TANGO_3DR_LAYER_SPACE = 0;
    /**
     * Values 1 and 2 continue the layer list started by TANGO_3DR_LAYER_SPACE.
     */
    public static final int TANGO_3DR_LAYER_WALLS = 1;
    public static final int TANGO_3DR_LAYER_FURNITURE = 2;

    /**
     * Whether this polygon is closed (true) or open (false).
     */
    public boolean isClosed;
    /**
     * Represents the layer it comes from.
     * It should be set to one of the constants:
     * {@link #TANGO_3DR_LAYER_FURNITURE}, {@link #TANGO_3DR_LAYER_SPACE} or
     * {@link #TANGO_3DR_LAYER_WALLS}
     */
    public int layer;
    /**
     * Area of the polygon.
     */
    public double area;
    /**
     * List in which each element is a 2D vertex given as a float array of x and y.
     */
    public List<float[]> vertices2d;

    /**
     * For example, a closed wall polygon of area 2.5 with one vertex (1,2) prints
     * "TangoPolygon[closed,1,2.5|(1.0,2.0),]".
     */
    @Override
    public String toString() {
        String ret = "TangoPolygon[";
        ret += isClosed ? "closed" : "open";
        ret += "," + layer + "," + area + "|";
        // vertices2d must not be null, and each vertex needs at least two entries; extra entries
        // are ignored.
        for (float[] vertex : vertices2d) {
            ret += "(" + vertex[0] + "," + vertex[1] + "),";
        }
        ret += "]";
        return ret;
    }
}
