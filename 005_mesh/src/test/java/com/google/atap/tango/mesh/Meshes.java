/*
 * Builds small meshes the way the native side fills TangoMesh: direct, native-ordered byte buffers
 * with typed views, counts and flags set by hand, and one face group over the faces.
 * texturedSquare and twoTexturedFaces each start from the builder before them and change it. The
 * floats, ints and bytes helpers copy a buffer's first values out for array assertions.
 */
package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Small meshes for the tests, built as the native side fills TangoMesh. */
public final class Meshes {
    private Meshes() {
    }

    static ByteBuffer direct(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /** A unit square of two triangles at height z, with RGBA colours and normals. */
    public static TangoMesh square(float z) {
        TangoMesh mesh = new TangoMesh();
        mesh.numVertices = 4;
        mesh.numFaces = 2;
        // Sizes are count times components times bytes: 4 vertices × 3 floats × 4 = 48, faces 2 ×
        // 3 ints × 4 = 24, colours 4 vertices × 4 RGBA bytes = 16.
        mesh.verticesByteBuffer = direct(4 * 3 * 4);
        mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
        // put leaves the view's position at its end; the helpers below read with absolute get, so
        // they do not depend on it.
        mesh.vertices.put(new float[] {0, 0, z, 1, 0, z, 1, 1, z, 0, 1, z});
        mesh.facesByteBuffer = direct(2 * 3 * 4);
        mesh.faces = mesh.facesByteBuffer.asIntBuffer();
        mesh.faces.put(new int[] {0, 1, 2, 0, 2, 3});
        mesh.normalsByteBuffer = direct(4 * 3 * 4);
        mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
        mesh.normals.put(new float[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1});
        mesh.hasNormals = true;
        mesh.colors = direct(4 * 4);
        // Vertex colours are opaque red, green, blue and white, so each colour channel averages to
        // 127.5 of 255, that is 0.5.
        mesh.colors.put(new byte[] {(byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255,
                0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255});
        // put advanced the colour buffer to 16; rewinding returns its position to 0.
        mesh.colors.rewind();
        mesh.hasColors = true;
        TangoMeshFaceGroup group = new TangoMeshFaceGroup();
        group.numFaces = 2;
        mesh.faceGroups = new TangoMeshFaceGroup[] {group};
        return mesh;
    }

    /** The square with per-vertex texture coordinates and one 2 x 2 RGB texture. */
    public static TangoMesh texturedSquare() {
        TangoMesh mesh = square(0);
        mesh.texCoordsByteBuffer = direct(4 * 2 * 4);
        mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer();
        mesh.texCoords.put(new float[] {0, 0, 1, 0, 1, 1, 0, 1});
        mesh.hasTexCoords = true;
        TangoTexture texture = new TangoTexture();
        texture.width = 2;
        texture.height = 2;
        texture.stride = 2;
        texture.data = direct(2 * 2 * 3);
        texture.data.put(new byte[] {(byte) 200, 10, 10, 10, (byte) 200, 10, 10, 10, (byte) 200,
                50, 60, 70});
        texture.data.rewind();
        mesh.textures = new TangoTexture[] {texture};
        mesh.hasTextures = true;
        // Links the single face group to textures[0].
        mesh.faceGroups[0].textureId = 0;
        return mesh;
    }

    /** The textured square with its two faces in two groups, each with a texture of its own. */
    public static TangoMesh twoTexturedFaces() {
        TangoMesh mesh = texturedSquare();
        TangoMeshFaceGroup second = new TangoMeshFaceGroup();
        second.startFace = 1;
        second.numFaces = 1;
        second.textureId = 1;
        // The first group now covers face 0 only and the new group face 1, with texture id 1.
        mesh.faceGroups[0].numFaces = 1;
        mesh.faceGroups = new TangoMeshFaceGroup[] {mesh.faceGroups[0], second};
        // Both entries are the same TangoTexture object, so the two ids carry identical pixel
        // data.
        mesh.textures = new TangoTexture[] {mesh.textures[0], mesh.textures[0]};
        return mesh;
    }

    public static float[] floats(java.nio.FloatBuffer buffer, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            // Absolute get copies value i without moving the buffer's position, so these helpers
            // can be called repeatedly and on buffers left at any position.
            values[i] = buffer.get(i);
        }
        return values;
    }

    public static int[] ints(java.nio.IntBuffer buffer, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.get(i);
        }
        return values;
    }

    public static byte[] bytes(ByteBuffer buffer, int count) {
        byte[] values = new byte[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.get(i);
        }
        return values;
    }
}
