package com.google.atap.tango.mesh.io;

import java.util.ArrayList;

/**
 * Helper class to deal with mesh file types.
 */
public final class TangoMeshFileType {
  public static final int OBJ = 0;
  public static final int PLY = 1;
  public static final int UNSUPPORTED_EXTENSION = -1;

  /**
   * This class is not instantiable.
   */
  private TangoMeshFileType() {
  }

  /**
   * Test whether the supplied integer constant represents a supported file type.
   *
   * @return true if the file type is supported.
   */
  static boolean isMeshFileType(final int fileType) {
    // The range must grow with any new constant; getSupportedFileTypeExtensions walks it from 0.
    return fileType >= OBJ && fileType <= PLY;
  }

  /**
   * Obtain the file type associated with the supplied file extension.
   *
   * @param extension String representing the file extension <b>including</b> the dot.
   * @return The file type as defined in {@link TangoMeshFileType}, or UNSUPPORTED_EXTENSION.
   */
  public static int getFileExtension(String extension) {
    int fileType = UNSUPPORTED_EXTENSION;
    // The match is exact and case-sensitive with the dot included, so ".PLY" and "ply" both give
    // UNSUPPORTED_EXTENSION.
    if (extension.equals(".ply")) {
      fileType = TangoMeshFileType.PLY;
    } else if (extension.equals(".obj")) {
      fileType = TangoMeshFileType.OBJ;
    }
    return fileType;
  }

  /**
   * Obtain the extension as String associated with the supplied file type.
   *
   * @param fileType The file type id as defined in {@link TangoMeshFileType}
   * @return The string of the file extension
   */
  public static String getFileExtension(final int fileType) {
    String fileExtension;
    switch (fileType) {
      case TangoMeshFileType.OBJ:
        fileExtension = ".obj";
        break;
      case TangoMeshFileType.PLY:
        fileExtension = ".ply";
        break;
      default:
        // An unknown type, UNSUPPORTED_EXTENSION among them, maps to null.
        fileExtension = null;
        break;
    }
    return fileExtension;
  }

  /**
   * Get a list of valid (supported) file type extensions.
   */
  public static String[] getSupportedFileTypeExtensions() {

    ArrayList<String> supportedFileTypes = new ArrayList<String>();

    // The loop stops at the first unsupported value, so types must be numbered without gaps from
    // 0. The result here is {".obj", ".ply"}.
    for (int i = 0; isMeshFileType(i); i++) {
      supportedFileTypes.add(getFileExtension(i));
    }

    return supportedFileTypes.toArray(new String[supportedFileTypes.size()]);
  }
}
