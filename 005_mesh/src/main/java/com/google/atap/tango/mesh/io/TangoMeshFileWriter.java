package com.google.atap.tango.mesh.io;

import com.google.atap.tango.mesh.TangoMesh;

import java.io.IOException;

/**
 * Writes a TangoMesh to a file of one format.
 */
public interface TangoMeshFileWriter {
  /**
   * Writes the mesh to the given path, overwriting any file there.
   *
   * @param mesh Mesh to be written to file.
   * @param path Destination file path.
   * @param listener Progress listener, can be null.
   * @throws IOException Thrown during IO errors.
   */
  void writeMesh(TangoMesh mesh, String path, TangoMeshIOProgressListener listener)
      throws IOException;

  /**
   * @return The expected size in bytes of the mesh file once written.
   */
  long calculateMeshFileSizeInBytes(TangoMesh mesh);
}
