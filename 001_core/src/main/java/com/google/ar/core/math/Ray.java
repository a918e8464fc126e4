/*
 * Builds a pick ray for a view pixel by inverting a view-projection matrix and unprojecting
 * clip-space points; origin and direction are public and mutable.
 */
package com.google.ar.core.math;

import android.opengl.Matrix;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * A ray from an origin along a direction.
 */
public class Ray {
    public Vector3f origin;
    public Vector3f direction;

    public Ray(Vector3f origin, Vector3f direction) {
        this.origin = origin;
        this.direction = direction;
    }

    /**
     * The ray from the camera through a point of the view, in pixels from its top left corner,
     * with a unit direction.
     */
    public static Ray screenPointToRay(Vector2f point, Vector2f viewSize, float[] viewProjection) {
        // Converts pixels to normalized device coordinates with y flipped: in a 640 x 480 view,
        // (320, 480) gives (0, -1), the bottom centre, and (0, 0) gives (-1, 1).
        float x = 2 * point.x / viewSize.x - 1;
        float y = 1 - 2 * point.y / viewSize.y;
        float[] inverse = new float[16];
        Matrix.invertM(inverse, 0, viewProjection, 0);
        // Unprojects points on the near (z = -1) and far (z = 1) clip planes under the same pixel;
        // their difference is the direction, and viewProjection must be invertible.
        Vector3f near = unproject(inverse, x, y, -1);
        Vector3f direction = unproject(inverse, x, y, 1);
        direction.sub(near);
        direction.normalize();
        // The camera is the clip-space direction (0, 0, 1, 0) in homogeneous form.
        return new Ray(unproject(inverse, 0, 0, 1, 0), direction);
    }

    private static Vector3f unproject(float[] inverse, float x, float y, float z) {
        return unproject(inverse, x, y, z, 1);
    }

    /**
     * Multiplies by the inverse matrix, then divides x, y and z by w to return a 3D point.
     */
    private static Vector3f unproject(float[] inverse, float x, float y, float z, float w) {
        float[] clip = {x, y, z, w};
        float[] world = new float[4];
        Matrix.multiplyMV(world, 0, inverse, 0, clip, 0);
        return new Vector3f(world[0] / world[3], world[1] / world[3], world[2] / world[3]);
    }
}
