package com.google.atap.tango.mesh.io;

/**
 * Receives the progress of a mesh file being read or written.
 */
public interface TangoMeshIOProgressListener {
  /**
   * @param current The steps done so far.
   * @param total The steps in all.
   */
  void onProgress(long current, long total);
}
