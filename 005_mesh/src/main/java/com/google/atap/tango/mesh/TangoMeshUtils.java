package com.google.atap.tango.mesh;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Various utilities to help with operations on TangoMesh objects.
 */
public class TangoMeshUtils {
  private final static String TAG = TangoMeshUtils.class.getSimpleName();


  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Native calls and initialization.
  ////////////////////////////////////////////////////////////////////////////////////////////////


  static {
    // Loaded when the class initializes, so every native method below is bound before its first
    // use.
    System.loadLibrary("tango_java_mesh_lib");
  }

  /**
   * Convenience method that computes the representative color (color average) of a mesh.
   *
   * @param mesh The mesh whose color to compute.
   * @return A four element array of floats representing red, green, blue and alpha in the range 0.0
   * - 1.0. Each color is the average of all colors in the texture map.
   */
  public static float[] getAverageColor(TangoMesh mesh) {
    // A mesh without colors gets opaque black and never reaches the native call.
    if (!mesh.hasColors) {
      // Dummy None values.
      return new float[]{0, 0, 0, 1.0f};
    } else {
      return getNativeAvgColor(mesh);
    }

  }

  /**
   * Merge the input mesh array into a single mesh.
   *
   * @param meshes Array of meshes to merge.
   * @return The merged result.
   */
  public static TangoMesh mergeMeshes(TangoMesh[] meshes) {
    // Two passes over the input: the first sums buffer sizes and counts, the second copies data.
    // Null meshes and meshes without a vertex buffer are skipped in both passes, and one textured
    // mesh makes the whole merge return null.
    int totalNumVertices = 0;
    int totalNumFaces = 0;

    int totalVerticesCapacity = 0;
    int totalFacesCapacity = 0;
    int totalNormalsCapacity = 0;
    int totalColorsCapacity = 0;

    int numColorChannels = 4;
    // Find the total space required by the combined mesh.
    for (TangoMesh mesh : meshes) {
      if (mesh == null || mesh.verticesByteBuffer == null)
        continue; // Skip empty meshes.

      if(mesh.hasTextures)
      {
        Log.e(TAG,"Cannot merge meshes with textures");
        return null;
      }

      // Sizes come from buffer capacities, not from numVertices or numFaces.
      totalVerticesCapacity += mesh.verticesByteBuffer.capacity();
      totalFacesCapacity += mesh.facesByteBuffer.capacity();
      if (mesh.hasNormals)
        totalNormalsCapacity += mesh.normalsByteBuffer.capacity();

      if (mesh.hasColors)
        totalColorsCapacity += mesh.colors.capacity();

      totalNumVertices += mesh.numVertices;
      totalNumFaces += mesh.numFaces;

      // The last mesh that is not skipped decides the channel count; with no such mesh it stays 4.
      numColorChannels = mesh.numColorChannels;
    }

    // Holds the final merged result.
    TangoMesh mergedMesh = new TangoMesh();

    // Native byte order lets the float and int views read the same layout the native code writes.
    mergedMesh.verticesByteBuffer = ByteBuffer.allocateDirect(totalVerticesCapacity).
                                               order(ByteOrder.nativeOrder());
    mergedMesh.facesByteBuffer = ByteBuffer.allocateDirect(totalFacesCapacity).
                                               order(ByteOrder.nativeOrder());
    // Normal and color buffers exist only if some mesh added to them; otherwise they stay null and
    // the has-flags below come out false.
    if(totalNormalsCapacity > 0) {
      mergedMesh.normalsByteBuffer = ByteBuffer.allocateDirect(totalNormalsCapacity).
                                                order(ByteOrder.nativeOrder());
    }
    if(totalColorsCapacity > 0) {
      mergedMesh.colors = ByteBuffer.allocateDirect(totalColorsCapacity).
                                     order(ByteOrder.nativeOrder());
    }

    int currentNumFaces = 0;
    int currentNumVertices = 0;

    // Merge the individual meshes, writing the transformed index data into the
    // current position of the merge buffer.
    for (TangoMesh mesh : meshes) {
      if (mesh == null || mesh.verticesByteBuffer == null)
        continue; // Skip empty meshes.

      // put() copies from the source position to its limit. It reads through duplicates, so the
      // sources keep their positions and can be merged again.
      mergedMesh.verticesByteBuffer.put(mesh.verticesByteBuffer.duplicate());

      // Only what the first pass counted is copied: normals and colors of the meshes that flag
      // them.
      if(mergedMesh.normalsByteBuffer != null && mesh.hasNormals)
        mergedMesh.normalsByteBuffer.put(mesh.normalsByteBuffer.duplicate());

      if(mergedMesh.colors != null && mesh.hasColors)
        mergedMesh.colors.put(mesh.colors.duplicate());

      // The face offset counts indices (faces * 3), not faces. If the first mesh has 4 vertices
      // and 2 faces, the second mesh's indices are raised by 4 and written from index 6.
      mergeFaces(mesh.facesByteBuffer, mesh.numFaces * 3,
          mergedMesh.facesByteBuffer, currentNumFaces, currentNumVertices);

      currentNumFaces += mesh.numFaces * 3;
      currentNumVertices += mesh.numVertices;
    }

    // The views made below start at the buffer position, so each buffer is rewound first.
    mergedMesh.verticesByteBuffer.position(0);
    mergedMesh.facesByteBuffer.position(0);

    if(mergedMesh.normalsByteBuffer != null) {
      mergedMesh.normalsByteBuffer.position(0);
      mergedMesh.normals = mergedMesh.normalsByteBuffer.asFloatBuffer();
    }

    if(mergedMesh.colors != null) {
      mergedMesh.colors.position(0);
    }

    mergedMesh.vertices = mergedMesh.verticesByteBuffer.asFloatBuffer();
    mergedMesh.faces = mergedMesh.facesByteBuffer.asIntBuffer();

    mergedMesh.hasColors = (mergedMesh.colors != null);
    mergedMesh.hasNormals = (mergedMesh.normalsByteBuffer != null);
    mergedMesh.hasTextures = false;
    mergedMesh.hasTexCoords = false;
    mergedMesh.numColorChannels = numColorChannels;
    mergedMesh.numVertices = totalNumVertices;
    mergedMesh.numFaces = totalNumFaces;

    return mergedMesh;
  }

  /**
   * Merges a conventional face array (3 elements per triangle) into a native public buffer.
   *
   * @param source         The source face array to merge.
   * @param sourceFaceLen  The number of indexes in the source.
   * @param target         The target public buffer holding the merged result.
   * @param pFaceOffset    A destination offset in the target face array.
   * @param verticesOffset An offset added to the vertex indexes.
   * @return The target.
   */
  public static ByteBuffer mergeFaces(ByteBuffer source, int sourceFaceLen,
                                      ByteBuffer target, int pFaceOffset, int verticesOffset) {
    nativeMergeFaces(source, sourceFaceLen, target, pFaceOffset, verticesOffset);
    // Moves the target position forward by sourceFaceLen.
    target.position(target.position() + sourceFaceLen);
    return target;
  }

  /**
   * This method can be used to obtain the bounding box around a mesh.
   *
   * @param mesh The mesh whose bounding box is computed.
   * @return A float array containing the six bounding box values.
   */
  public static float[] getMeshBoundingBox(TangoMesh mesh) {
    // An empty mesh gives six zeros without a native call.
    if (mesh.numVertices == 0) {
      return new float[]{0, 0, 0, 0, 0, 0};
    }

    float[] result = getNativeMeshBbx(mesh);

    // Only the first six native values are copied into the result.
    return new float[]{result[0], result[1], result[2], result[3], result[4], result[5]};
  }

  /**
   * Convert a ByteBuffer representation of an RGB image to an RGBA
   * one.
   *
   * @param inputImageData The data of the RGB input image.
   * @param width          The image width in pixels.
   * @param height         The image height in pixels.
   * @return A new ByteBuffer containing the RGBA byte representation.
   */
  public static ByteBuffer convertRGBtoRGBA(ByteBuffer inputImageData, int width, int height) {
    // A zero width, a zero height or an empty input gives null instead of a buffer.
    if (width == 0 || height == 0 || inputImageData.capacity() <= 0) {
      return null;
    }

    // 4 bytes per pixel, so a 640x480 image needs 1,228,800 bytes.
    ByteBuffer outputImageData = ByteBuffer.allocateDirect(width * height * (Byte.SIZE * 4 / 8));

    convertNativeRGBtoRGBA(inputImageData, outputImageData, width, height);

    return outputImageData;
  }

  /**
   * Convert a ByteBuffer representation of an RGBA image to an RGB
   * one. Alpha channel information will be lost.
   *
   * @param inputImageData The data of the RGBA input image.
   * @param width          The image width in pixels.
   * @param height         The image height in pixels.
   * @return A new ByteBuffer containing the RGB byte representation.
   */
  public static ByteBuffer convertRGBAtoRGB(ByteBuffer inputImageData, int width, int height) {
    if (width == 0 || height == 0 || inputImageData.capacity() <= 0) {
      return null;
    }

    // 3 bytes per pixel, so a 640x480 image needs 921,600 bytes.
    ByteBuffer outputImageData = ByteBuffer.allocateDirect(width * height * (Byte.SIZE * 3 / 8));

    convertNativeRGBAtoRGB(inputImageData, outputImageData, width, height);

    return outputImageData;
  }

  /**
   * To be called once we are done using a mesh and to allow the underlying layers to free their
   * memory.
   *
   * @param mesh The mesh to release.
   */
  public static void releaseMesh(TangoMesh mesh) {
    // The handle is zeroed, so a later resetMesh() or finalize() does not release it again.
    releaseTangoMesh(mesh.getNativeHandle());
    mesh.mNativeHandle = 0;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Native calls.
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private static native float[] getNativeAvgColor(TangoMesh mesh);

  private static native float[] getNativeMeshBbx(TangoMesh mesh);

  private static native void convertNativeRGBtoRGBA(ByteBuffer inputImageData,
                                                    ByteBuffer outputImageData,
                                                    int width, int height);

  private static native void convertNativeRGBAtoRGB(ByteBuffer inputImageData,
                                                    ByteBuffer outputImageData,
                                                    int width, int height);

  /**
   * faceOffset is counted in indices, matching the currentNumFaces passed in by mergeMeshes.
   */
  private static native void nativeMergeFaces(ByteBuffer source, int sourceFaceLen,
                                              ByteBuffer target, int faceOffset, int indexOffset);

  private static native int releaseTangoMesh(long meshHandle);

}
