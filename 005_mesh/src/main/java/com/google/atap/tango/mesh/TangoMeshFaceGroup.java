package com.google.atap.tango.mesh;

/**
 * A group of faces that share the same texture.
 */
public class TangoMeshFaceGroup {
  /**
   * The group covers numFaces faces beginning at startFace.
   */
  public int startFace;

  public int numFaces;

  // Texture index for this group of faces; -1 by default.
  public int textureId = -1;
}
