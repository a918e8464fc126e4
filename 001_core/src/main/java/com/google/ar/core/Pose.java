/*
 * Rigid-body math shared by the package: compose chains frames, inverse reverses one, and
 * transformPoint, rotateVector and toMatrix apply a pose to data, all built on one rotation
 * routine. Each instance holds private copies of its arrays, so no result aliases a caller's
 * buffer. Two fixed quarter turns convert between the service's z-up frames and GL's y-up frames,
 * and fromTangoPlanePose places a service pose between them.
 */
package com.google.ar.core;

import com.google.atap.tangoservice.TangoPoseData;

/**
 * An immutable rigid transform: a rotation (unit quaternion x, y, z, w) followed by a
 * translation. A pose named A_T_B maps points of frame B into frame A.
 */
public final class Pose {
    /**
     * √½ fills both non-zero parts of a quarter-turn quaternion: (±√½, 0, 0, √½) turns 90° about
     * x.
     */
    private static final float SQRT_HALF = (float) Math.sqrt(0.5);

    public static final Pose IDENTITY = new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});

    /**
     * The service's start-of-service frame has x right, y forward and z up; the GL world has
     * x right, y up and z backward: a quarter turn about x.
     */
    static final Pose GL_WORLD_T_START_OF_SERVICE =
            makeRotation(new float[] {-SQRT_HALF, 0, 0, SQRT_HALF});

    /**
     * A service plane's frame has x right, y forward and z up; a Plane's has x right, y up and z
     * backward.
     */
    private static final Pose TANGO_PLANE_T_PLANE =
            makeRotation(new float[] {SQRT_HALF, 0, 0, SQRT_HALF});

    private final float[] translation;
    private final float[] quaternion;

    /** Copies both arrays. */
    public Pose(float[] translation, float[] rotation) {
        // Cloning gives each Pose its own arrays, so callers may reuse their buffers and the
        // shared IDENTITY cannot be changed through them.
        this.translation = translation.clone();
        this.quaternion = rotation.clone();
    }

    public static Pose makeTranslation(float x, float y, float z) {
        return new Pose(new float[] {x, y, z}, new float[] {0, 0, 0, 1});
    }

    public static Pose makeRotation(float[] quaternion) {
        return new Pose(new float[] {0, 0, 0}, quaternion);
    }

    /** The GL world pose of a Plane given by the service's pose of a plane. */
    static Pose fromTangoPlanePose(TangoPoseData pose) {
        // Read right to left: Plane frame to service plane frame, then to start of service, then
        // to the GL world.
        return GL_WORLD_T_START_OF_SERVICE
                .compose(new Pose(pose.getTranslationAsFloats(), pose.getRotationAsFloats()))
                .compose(TANGO_PLANE_T_PLANE);
    }

    /** this * rhs: rhs applied first. */
    public Pose compose(Pose rhs) {
        // The product's translation is this rotation applied to rhs's translation plus this
        // translation, R_a·t_b + t_a.
        float[] t = new float[3];
        rotateVector(rhs.translation, 0, t, 0);
        for (int i = 0; i < 3; i++) {
            t[i] += translation[i];
        }
        float ax = quaternion[0], ay = quaternion[1], az = quaternion[2], aw = quaternion[3];
        float bx = rhs.quaternion[0], by = rhs.quaternion[1], bz = rhs.quaternion[2];
        float bw = rhs.quaternion[3];
        // Hamilton product of the two quaternions, this one on the left; the result is not
        // renormalized.
        return new Pose(t, new float[] {
                aw * bx + ax * bw + ay * bz - az * by,
                aw * by - ax * bz + ay * bw + az * bx,
                aw * bz + ax * by - ay * bx + az * bw,
                aw * bw - ax * bx - ay * by - az * bz});
    }

    public Pose inverse() {
        // Negating x, y and z gives the conjugate, which is the inverse rotation only for a unit
        // quaternion, and the constructor does not normalize.
        Pose rotation = makeRotation(new float[] {-quaternion[0], -quaternion[1], -quaternion[2],
                quaternion[3]});
        float[] t = new float[3];
        rotation.rotateVector(translation, 0, t, 0);
        // The inverse translation is -R⁻¹·t: a pure translation (1, 2, 3) inverts to (-1, -2, -3).
        return new Pose(new float[] {-t[0], -t[1], -t[2]}, rotation.quaternion);
    }

    /** Rotates and translates a point; in and out may be one array. */
    public void transformPoint(float[] in, int inOffset, float[] out, int outOffset) {
        rotateVector(in, inOffset, out, outOffset);
        for (int i = 0; i < 3; i++) {
            out[outOffset + i] += translation[i];
        }
    }

    /** Rotates a vector; in and out may be one array. */
    public void rotateVector(float[] in, int inOffset, float[] out, int outOffset) {
        float qx = quaternion[0], qy = quaternion[1], qz = quaternion[2], qw = quaternion[3];
        // Every input is read into locals before any output is written, which is what lets in and
        // out share one array and offset.
        float vx = in[inOffset], vy = in[inOffset + 1], vz = in[inOffset + 2];
        // v' = v + 2w (q x v) + 2 q x (q x v)
        float cx = 2 * (qy * vz - qz * vy);
        float cy = 2 * (qz * vx - qx * vz);
        float cz = 2 * (qx * vy - qy * vx);
        // With c = 2(q × v), each output is v + w·c + q × c: for q = (-√½, 0, 0, √½) and v = (0,
        // 1, 0), c = (0, 0, -√2) and the result is (0, 0, -1).
        out[outOffset] = vx + qw * cx + (qy * cz - qz * cy);
        out[outOffset + 1] = vy + qw * cy + (qz * cx - qx * cz);
        out[outOffset + 2] = vz + qw * cz + (qx * cy - qy * cx);
    }

    /** Writes the 4 x 4 matrix in column-major order, as GL takes it. */
    public void toMatrix(float[] dest, int offset) {
        float[] axis = new float[3];
        // Column j of the rotation block is unit axis j after rotation; each column takes four
        // floats with 0 in the last, and the translation fills elements 12 to 14.
        for (int column = 0; column < 3; column++) {
            float[] unit = new float[3];
            unit[column] = 1;
            rotateVector(unit, 0, axis, 0);
            System.arraycopy(axis, 0, dest, offset + column * 4, 3);
            dest[offset + column * 4 + 3] = 0;
        }
        System.arraycopy(translation, 0, dest, offset + 12, 3);
        dest[offset + 15] = 1;
    }

    public void getTranslation(float[] dest, int offset) {
        System.arraycopy(translation, 0, dest, offset, 3);
    }

    public void getRotationQuaternion(float[] dest, int offset) {
        System.arraycopy(quaternion, 0, dest, offset, 4);
    }

    /** The pose's y axis in the outer frame. */
    public float[] getYAxis() {
        // The identity gives (0, 1, 0); HitTestTest reads this axis of a plane hit's pose as the
        // plane's normal.
        float[] axis = new float[3];
        rotateVector(new float[] {0, 1, 0}, 0, axis, 0);
        return axis;
    }
}
