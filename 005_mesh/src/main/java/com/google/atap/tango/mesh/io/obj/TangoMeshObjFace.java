/*
 * Holds one parsed face as three parallel index arrays, each filled by its setter, which keeps the
 * given array itself rather than a copy.
 */
package com.google.atap.tango.mesh.io.obj;

/**
 * One triangle of an OBJ file: zero-based indices of its vertices, texture coordinates and
 * normals.
 */
class TangoMeshObjFace {

    int[] vertices;

    int[] texCoords;

    int[] normals;

    void setVertices(int[] vertices) {
        this.vertices = vertices;
    }

    void setTexCoords(int[] texCoords) {
        this.texCoords = texCoords;
    }

    void setNormals(int[] normals) {
        this.normals = normals;
    }
}
