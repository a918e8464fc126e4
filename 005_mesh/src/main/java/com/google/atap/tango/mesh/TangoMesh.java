package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Class for holding mesh data including vertices, faces and extra data such as a representative
 * color, normals and a color map.
 */
public class TangoMesh {
  private static final String TAG = TangoMesh.class.getName();

  // Native handle of this mesh, for Tango C API interoperability.
  // It is set to 0 when the mesh is not backed by a native mesh.
  // A non-zero handle is released by resetMesh().
  public long mNativeHandle = 0;

  // Number of vertices.
  public int numVertices;

  // Number of faces.
  public int numFaces;

  // The number of channels for the color data.
  public int numColorChannels = 4;

  // A size 3 array containing tile index information about the mesh,
  // specifically indices for x, y and z respectively.
  public int[] index = new int[3];

  // Vertices, one triple (x, y and z) for each vertex.
  //
  // Note: Ensure ByteBuffer is native order since we give access to the bytebuffers and their
  //       respective typed buffer versions.
  public ByteBuffer verticesByteBuffer;

  // Vertex index, one triple for each face.
  //
  // Note: Ensure ByteBuffer is native order since we give access to the bytebuffers and their
  //       respective typed buffer versions.
  public ByteBuffer facesByteBuffer;

  // Vertex normal, one triple (x, y and z) for each vertex.
  //
  // Note: Ensure ByteBuffer is native order since we give access to the bytebuffers and their
  //       respective typed buffer versions.
  public ByteBuffer normalsByteBuffer;

  // Texcoords, one tuple (u, v) for each vertex.
  //
  // Note: Ensure ByteBuffer is native order since we give access to the bytebuffers and their
  //       respective typed buffer versions.
  public ByteBuffer texCoordsByteBuffer;

  // Vertices coordinates, one triple (x, y and z) for each vertex.
  public FloatBuffer vertices;

  // Vertex index, one triple for each face.
  public IntBuffer faces;

  // Vertex normals, one normal triple (nx, ny, and nz) for each vertex.
  public FloatBuffer normals;

  // UV coordinates, one tuple (u, v) for each vertex.
  public FloatBuffer texCoords;

  // Vertex colors, one RGBA (red, green, blue, and alpha) tuple per vertex.
  // Values are in the range 0 to 255.
  //
  // Note: Always 4 bytes per vertex. Even if hasColors is not set!
  public ByteBuffer colors;

  public boolean hasColors;

  public boolean hasNormals;

  // Tango texture data.
  public boolean hasTextures;

  public boolean hasTexCoords;

  // Groups of faces, each sharing one texture.
  public TangoMeshFaceGroup []  faceGroups;

  // All textures for this mesh.
  public TangoTexture [] textures;



  /** @return Size of the vertex array, in bytes. */
  public int sizeOfVertices() {
    // Three 4-byte floats per vertex, so 100 vertices take 100 * 3 * 4 = 1200 bytes.
    return numVertices * 3 * (Float.SIZE / 8);
  }

  /** @return Size of the face array, in bytes. */
  public int sizeOfFaces() {
    // Three 4-byte indices per face, so 10 faces take 10 * 3 * 4 = 120 bytes.
    return numFaces * 3 * (Integer.SIZE / 8);
  }

  /** @return Size of the normal vector array, in bytes. */
  public int sizeOfNormals() {
    return numVertices * 3 * (Float.SIZE / 8);
  }

  /** @return Size of the texcoord pairs array, in bytes. */
  public int sizeOfTexCoords() {
    // Two 4-byte floats per vertex, so 100 vertices take 800 bytes.
    return numVertices * 2 * (Float.SIZE / 8);
  }

  /** @return Size of the color array, in bytes. */
  public int sizeOfColors() {
    // Fixed at 4 bytes per vertex whatever numColorChannels or hasColors hold.
    return numVertices * 4;  // Sizeof the color array is always 4 bytes per vertex!
  }

  /** @return Native handle of the mesh. */
  public long getNativeHandle() {
    return mNativeHandle;
  }

  /** Reset fields. */
  public void resetMesh() {
    // The ByteBuffer fields, texCoords, hasTextures, hasTexCoords, faceGroups and textures are
    // left as they are.
    index = new int[3];
    numVertices = 0;
    numFaces = 0;
    hasNormals = false;
    hasColors = false;
    vertices = null;
    faces = null;
    normals = null;
    colors = null;

    // The handle is zeroed after release so that a later resetMesh() or finalize() does not
    // release it a second time.
    if (mNativeHandle != 0) {
      TangoMeshUtils.releaseMesh(this);
      mNativeHandle = 0;
    }
  }

  @Override
  public void finalize() throws Throwable {
    // Reclaiming the object also frees the native mesh if resetMesh() was never called.
    resetMesh();  // Ensure the mesh releases any native handle.
    super.finalize();
  }
}
