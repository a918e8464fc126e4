/*
 * Builds a TangoMesh from parsed OBJ records by writing them into direct, native-order NIO buffers
 * on the mesh. setDimensions must be called first: it allocates the vertex and face buffers, and
 * its vertex count also sizes the normal, UV and color buffers, which are created on first use.
 * Faces are grouped into ranges, each with a texture id. addFaceGroup opens a new range and
 * addFace extends the newest one. addTexture fills one texture slot per group, in order, and
 * setFaceGroups copies the finished groups into the mesh.
 */
package com.google.atap.tango.mesh.io.obj;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class TangoMeshObj {

    /**
     * Four bytes per float and per int. They size buffers as count × components × 4, e.g. 220
     * vertices × 3 × 4 = 2640 bytes.
     */
    private static final int BYTES_PER_FLOAT = Float.SIZE / Byte.SIZE;

    private static final int BYTES_PER_INT = Integer.SIZE / Byte.SIZE;

    private TangoMesh mMesh;

    private List<TangoMeshFaceGroup> mFaceGroups;

    /**
     * Index of the last filled slot in mMesh.textures. It starts at -1, so the first addTexture
     * call writes slot 0.
     */
    private int mLastAddedTextureId = -1;

    public TangoMeshObj(TangoMesh mesh) {
        mMesh = mesh;
    }

    /**
     * Relative puts advance the buffer position, so calls must come in file order after
     * setDimensions. Writing more than numVertices × 3 floats throws BufferOverflowException.
     */
    void addVertex(float[] vertexArray) {
        for (float vertex : vertexArray) {
            mMesh.vertices.put(vertex);
        }
    }

    void addNormal(float[] normals) {
        // Created on the first normal, with room for numVertices normals of three floats each.
        if (mMesh.normals == null) {
            mMesh.hasNormals = true;
            mMesh.normalsByteBuffer = ByteBuffer
                    .allocateDirect(mMesh.numVertices * 3 * BYTES_PER_FLOAT)
                    .order(ByteOrder.nativeOrder());
            mMesh.normals = mMesh.normalsByteBuffer.asFloatBuffer();
        }
        for (float normal : normals) {
            mMesh.normals.put(normal);
        }
    }

    public void addTexCoords(float[] texCoords) {
        if (mMesh.texCoords == null) {
            mMesh.hasTexCoords = true;
            mMesh.texCoordsByteBuffer = ByteBuffer
                    .allocateDirect(
                            mMesh.numVertices * 2 * BYTES_PER_FLOAT)
                    .order(ByteOrder.nativeOrder());

            mMesh.texCoords = mMesh.texCoordsByteBuffer.asFloatBuffer();
        }
        for (float texCoord : texCoords) {
            mMesh.texCoords.put(texCoord);
        }
    }

    void addColor(float[] vertexColor) {
        if (mMesh.colors == null) {
            mMesh.hasColors = true;
            // The first color seen fixes the channel count (3 or 4). The buffer then holds one
            // unsigned byte per channel per vertex, converted by convertFloatColorToUByte.
            mMesh.numColorChannels = vertexColor.length;
            mMesh.colors = ByteBuffer
                    .allocateDirect(mMesh.numVertices * mMesh.numColorChannels)
                    .order(ByteOrder.nativeOrder());
        }
        for (float color : vertexColor) {
            mMesh.colors.put(TangoMeshFileByteUtils.convertFloatColorToUByte(color));
        }
    }

    /**
     * Only the three vertex indexes are stored. If no group has been opened yet, a default group
     * starting at face 0 with textureId -1 is created; otherwise the newest group's count grows,
     * so each face belongs to the group opened last.
     */
    void addFace(TangoMeshObjFace face) {
        mMesh.faces.put(face.vertices[0]);
        mMesh.faces.put(face.vertices[1]);
        mMesh.faces.put(face.vertices[2]);

        if (mFaceGroups == null) {
            TangoMeshFaceGroup faceGroup = new TangoMeshFaceGroup();
            faceGroup.startFace = 0;
            faceGroup.numFaces = 1;
            faceGroup.textureId = -1;

            // If it is the first face group, create the list and add it
            // to the list of face groups.
            mFaceGroups = new ArrayList<TangoMeshFaceGroup>();
            mFaceGroups.add(faceGroup);
        } else {
            TangoMeshFaceGroup faceGroup = mFaceGroups.get(
                    mFaceGroups.size() - 1);
            faceGroup.numFaces += 1;
        }
    }

    /**
     * The new group starts right where the previous one ends. If the last group has startFace 10
     * and numFaces 5, the new one starts at 15 with zero faces, and addFace then grows it.
     */
    void addFaceGroup(int textureId) {
        if (mFaceGroups == null) {
            mFaceGroups = new ArrayList<TangoMeshFaceGroup>();
        }
        int startFace = 0;
        int numFaceGroups = mFaceGroups.size();
        if (numFaceGroups > 0) {
            TangoMeshFaceGroup lastFaceGroup = mFaceGroups.get(
                    numFaceGroups - 1);
            startFace = lastFaceGroup.startFace + lastFaceGroup.numFaces;
        }
        TangoMeshFaceGroup faceGroup = new TangoMeshFaceGroup();
        faceGroup.startFace = startFace;
        faceGroup.numFaces = 0;
        faceGroup.textureId = textureId;
        mFaceGroups.add(faceGroup);
    }

    void addTexture(TangoTexture texture) {
        // Textures fill slots in order, one per face group, and extras are ignored. With two
        // groups, slots 0 and 1 are filled and a third call returns here.
        if (mFaceGroups == null || mLastAddedTextureId >= mFaceGroups.size() - 1) {
            // Check whether there is a new texture defined for each face group.
            return;
        }
        if (!mMesh.hasTextures) {
            mMesh.hasTextures = true;
            // The array is sized by the number of groups present at the first texture, so all face
            // groups must be read before the material file.
            mMesh.textures = new TangoTexture[mFaceGroups.size()];
        }
        mLastAddedTextureId += 1;
        mMesh.textures[mLastAddedTextureId] = texture;
    }

    public TangoMesh getMesh() {
        return mMesh;
    }

    /**
     * Must run before any add call. Its counts size every buffer: vertices take numVertices × 12
     * bytes and faces take numFaces × 12 bytes.
     */
    public void setDimensions(int numVertices, int numFaces) {
        mMesh.numVertices = numVertices;
        mMesh.numFaces = numFaces;
        mMesh.verticesByteBuffer = ByteBuffer
                .allocateDirect(mMesh.numVertices * 3 * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder());
        mMesh.vertices = mMesh.verticesByteBuffer.asFloatBuffer();
        mMesh.facesByteBuffer = ByteBuffer
                .allocateDirect(numFaces * 3 * BYTES_PER_INT)
                .order(ByteOrder.nativeOrder());
        mMesh.faces = mMesh.facesByteBuffer.asIntBuffer();
    }

    /**
     * Call this only after all faces are added, because addFace keeps changing the last group's
     * count. With no faces or groups, mesh.faceGroups is left unchanged.
     */
    public void setFaceGroups() {
        if (mFaceGroups == null) {
            return;
        }
        mMesh.faceGroups = mFaceGroups.toArray(
                new TangoMeshFaceGroup[mFaceGroups.size()]);
    }
}
