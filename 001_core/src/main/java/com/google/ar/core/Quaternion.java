/*
 * Builds a unit-length rotation from the 3 x 3 block of a column-major matrix and writes it out in
 * Pose's x, y, z, w order. fromMatrix picks one of four closed forms according to which of the
 * trace and the diagonal entries is largest, so the divisor s comes from the largest component.
 * The constructor then rescales the four values to unit length.
 */
package com.google.ar.core;

/**
 * A rotation as a unit quaternion.
 */
final class Quaternion {
    private final float x;
    private final float y;
    private final float z;
    private final float w;

    private Quaternion(float x, float y, float z, float w) {
        // Dividing by the norm absorbs rounding in the matrix, so every instance has unit length.
        float norm = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        this.x = x / norm;
        this.y = y / norm;
        this.z = z / norm;
        this.w = w / norm;
    }

    /**
     * The rotation of a matrix whose columns, size values each, follow one another from offset:
     * the new frame's x, y and z axes.
     */
    static Quaternion fromMatrix(float[] m, int offset, int size) {
        // Element (row, column) of the rotation.
        float m00 = m[offset], m10 = m[offset + 1], m20 = m[offset + 2];
        // size is the column stride: 4 for a GL 4 x 4 matrix such as Pose.toMatrix writes, 3 for a
        // packed 3 x 3.
        float m01 = m[offset + size], m11 = m[offset + size + 1], m21 = m[offset + size + 2];
        float m02 = m[offset + 2 * size], m12 = m[offset + 2 * size + 1];
        float m22 = m[offset + 2 * size + 2];
        float trace = m00 + m11 + m22;
        if (trace > 0) {
            // s is four times the dominant component: the identity has trace 3, so s = 4 and the
            // result is (0, 0, 0, 1).
            float s = (float) Math.sqrt(trace + 1) * 2;
            return new Quaternion((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, s / 4);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            return new Quaternion(s / 4, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            return new Quaternion((m01 + m10) / s, s / 4, (m12 + m21) / s, (m02 - m20) / s);
        }
        float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
        return new Quaternion((m02 + m20) / s, (m12 + m21) / s, s / 4, (m10 - m01) / s);
    }

    /** Writes x, y, z, w, the order Pose takes. */
    void getValues(float[] dest, int offset) {
        dest[offset] = x;
        dest[offset + 1] = y;
        dest[offset + 2] = z;
        dest[offset + 3] = w;
    }
}
