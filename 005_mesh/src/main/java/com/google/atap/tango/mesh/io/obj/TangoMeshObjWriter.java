/*
 * Writes a TangoMesh as Wavefront OBJ text: a count header, an optional mtllib line, all vertex
 * lines (with colours appended), then normals, texture coordinates and faces, with faces grouped
 * under usemtl lines. When the mesh has textures, it then writes an MTL file and one PNG per
 * texture beside the OBJ, sharing its base name. Progress runs through the instance fields
 * mCurrentStep, mElementsWritten and mElementsPerUpdate, which saveMeshToFile resets before any
 * line is written, and it ends with a final MAX_STEPS of MAX_STEPS call.
 * calculateMeshFileSizeInBytes reuses the same line builders to total the text length without
 * touching disk.
 */
package com.google.atap.tango.mesh.io.obj;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileByteUtils;
import com.google.atap.tango.mesh.io.TangoMeshFileType;
import com.google.atap.tango.mesh.io.TangoMeshFileWriter;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Utility to output a &TangoMesh to a file in Wavefront OBJ format.
 *
 */
public class TangoMeshObjWriter implements TangoMeshFileWriter {

  private static final String TAG = TangoMeshObjWriter.class.getSimpleName();
  /**
   * Also the total passed in every onProgress call, and the step reported once every file is
   * written.
   */
  private static final int MAX_STEPS = 100; // Split steps within this limit.

  private int mCurrentStep = 0; // Current task within all progress updates.
  private int mElementsWritten; // Number of vertices/faces written to file.
  /**
   * Set by calculateElementsPerUpdate before the first element is written and always at least 1,
   * so the modulo in reportProgress never divides by zero.
   */
  private int mElementsPerUpdate; // Number of vertices/faces per update.

  private TangoMeshIOProgressListener mListener; // Handles progress updates.

  /**
   * Write a @TangoMesh to a file in Wavefront OBJ file format.
   * When the mesh has textures, an MTL file and one PNG file per texture are written next to the
   * obj file, using the same base name.
   * If the destination file already exists, it will be overwritten.
   *
   * @param baseMesh Mesh to be written to file.
   * @param path Destination file path.
   * @param listener Progress listener, can be null.
   * @throws IOException Thrown during IO errors.
   */
  @Override
  public void writeMesh(TangoMesh baseMesh, String path,
      TangoMeshIOProgressListener listener) throws IOException {
    // Kept in a field so reportProgress and the final completion call can reach it; a null
    // listener turns all progress reporting off.
    mListener = listener;
    saveMeshToFile(path, baseMesh);
  }

  /**
   * Fires a step on element 0 and on every mElementsPerUpdate-th element after it. With 250
   * elements the step size is 3, so steps fire at elements 0, 3, …, 249 (84 calls), and the final
   * call then jumps to 100.
   */
  private void reportProgress() {
    if (mListener == null) {
      return;
    }

    // The test comes before the increment, so the very first element already reports step 1.
    if (mElementsWritten % mElementsPerUpdate == 0) {
      mCurrentStep++;
      mListener.onProgress(mCurrentStep, MAX_STEPS);
    }
    mElementsWritten++;
  }

  /**
   * Save mesh to OBJ file. If the mesh has textures, also write an MTL material library and
   * a png file for each mesh texture.
   */
  private void saveMeshToFile(String path, TangoMesh mesh) throws IOException {

    // Get OBJ file path/name and truncate to modify that value below; Assume mesh file string
    // ends in ".obj."
    String[] splitFilepath = path.split(File.separator);
    // The last path segment is the file name. Dropping as many trailing characters as the OBJ
    // extension has leaves the base name used for the mtllib line and the map_Kd PNG names, which
    // are therefore relative to the OBJ's directory.
    String meshName = splitFilepath[splitFilepath.length - 1];
    meshName = meshName.substring(0,
        meshName.length() - TangoMeshFileType.getFileExtension(TangoMeshFileType.OBJ).length());

    // Create obj file at path.
    File file = new File(path);

    // The buffered stream allows you to "batch" stream writes, reducing the overall performance
    // overhead of massive amounts of small writes to file, which requires interaction with the OS.
    // Instead of directly writing to disk, the buffered stream will write to an internal buffer
    // until a certain capacity is reached.
    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

    // Calculate number of elements written per progress update.
    mElementsPerUpdate = calculateElementsPerUpdate(mesh);
    // Reset on every call so a reused writer starts its progress from zero.
    mElementsWritten = 0;
    mCurrentStep = 0;

    try {
      // Header line with the vertex and face counts.
      String header = "#tango v " + mesh.numVertices + " f " + mesh.numFaces + "\n";
      bos.write(header.getBytes());

      // If we're saving textures, add material library to OBJ file.
      if (mesh.hasTextures) {
        // Matches the MTL file written later at the full path minus the extension, plus ".mtl".
        bos.write(("mtllib " + meshName + ".mtl\n").getBytes());
      }

      // A single buffer is reused for every line; setLength(0) clears it before each element.
      StringBuffer fileContent = new StringBuffer();
      Log.d(TAG, "Saving vertices to file.");

      // Save out remaining vertex, vertex normal, texCoord, and index data.
      for (int i = 0; i < mesh.numVertices; i++) {
        fileContent.setLength(0);
        vertexToString(mesh, fileContent, i);
        bos.write(fileContent.toString().getBytes());
        reportProgress();
      }

      Log.d(TAG, "Saving normals to file.");
      // Vertices, normals and texture coordinates are written as separate lists, one entry per
      // vertex in the same order. This lets faceToString use the same index for all three.
      if (mesh.hasNormals) {
        for (int i = 0; i < mesh.numVertices; i++) {
          fileContent.setLength(0);
          vertexNormalToString(mesh, fileContent, i);
          bos.write(fileContent.toString().getBytes());
          reportProgress();
        }
      }

      Log.d(TAG, "Saving texture coordinates to file.");
      if (mesh.hasTexCoords) {
        for (int i = 0; i < mesh.numVertices; i++) {
          fileContent.setLength(0);
          texCoordsToString(mesh, fileContent, i);
          bos.write(fileContent.toString().getBytes());
          reportProgress();

        }
      }

      Log.d(TAG, "Saving faces to file.");
      TangoMeshFaceGroup[] faceGroups = mesh.faceGroups;
      if (faceGroups == null) {
        // A mesh without groups, such as a merged one, is written as one group of all its faces.
        faceGroups = new TangoMeshFaceGroup[] {new TangoMeshFaceGroup()};
        faceGroups[0].numFaces = mesh.numFaces;
      }
      for (int i = 0; i < faceGroups.length; i++) {
        TangoMeshFaceGroup faceGroup = faceGroups[i];

        if (mesh.hasTextures) {
          // The material name uses the group's textureId, while the MTL block names use the
          // texture's array index. The texture id must therefore be an index into mesh.textures.
          bos.write(String.format("usemtl material%d\n", faceGroup.textureId).getBytes());
        }

        // The end is exclusive: startFace 10 with numFaces 5 writes faces 10 through 14.
        int endFace = faceGroup.startFace + faceGroup.numFaces;

        for (int j = faceGroup.startFace; j < endFace; j++) {
          fileContent.setLength(0);
          faceToString(mesh, fileContent, j);
          bos.write(fileContent.toString().getBytes());
          reportProgress();
        }
      }

      Log.d(TAG, "Obj save completed.");
    } finally {
      // The finally block closes the OBJ stream even if a write throws. Texture files are only
      // attempted after the OBJ has been written without an exception.
      bos.flush();
      bos.close();
    }

    // NOTE this will overwrite any textures that may already have the same name.
    if (mesh.hasTextures) {
      Log.d(TAG, "Starting to save " + mesh.textures.length + " texture(s).");
      // Write out MTL texture material library file.
      String filepathBase = path.substring(0,
          path.length() - TangoMeshFileType.getFileExtension(TangoMeshFileType.OBJ).length());
      // With a base of "/x/room", this gives "/x/room.mtl" here and "/x/room0.png",
      // "/x/room1.png", … below.
      file = new File(filepathBase + ".mtl");
      bos = new BufferedOutputStream(new FileOutputStream(file));
      try {
        // Save each texture as a png file, ensuring that stream is closed immediately.
        for (int i = 0; i < mesh.textures.length; i++) {
          TangoTexture texture = mesh.textures[i];
          // A skipped texture gets neither a PNG nor a newmtl block. Later textures keep their own
          // index i in both names.
          if (texture.width == 0 || texture.height == 0 || texture.data.capacity() <= 0) {
            Log.w(TAG, "Invalid texture found: " + i);
            continue;
          }

          // Create and save texture PNG into a new bitmap object.
          Bitmap textureBitmap =
              Bitmap.createBitmap(texture.width, texture.height, Bitmap.Config.ARGB_8888);
          // copyPixelsFromBuffer on an ARGB_8888 bitmap consumes 4 bytes per pixel, so the 3-byte
          // texture data is expanded first.
          ByteBuffer textureByteBuffer =
              TangoMeshUtils.convertRGBtoRGBA(texture.data, texture.width, texture.height);
          textureBitmap.copyPixelsFromBuffer(textureByteBuffer);

          // Convert that bitmap object to a PNG file.
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(filepathBase + i + ".png");
            // PNG is lossless, so Android ignores the quality argument here.
            textureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            // Write Tango texture as material to MTL file
            bos.write(String.format("newmtl material%d\n", i).getBytes());
            bos.write("Ka 1.000000 1.000000 1.000000\n".getBytes());
            bos.write("Kd 1.000000 1.000000 1.000000\n".getBytes());
            bos.write("Ks 0.000000 0.000000 0.000000\n".getBytes());
            bos.write("Tr 1.000000\n".getBytes());
            bos.write("illum 1\n".getBytes());
            bos.write("Ns 0.000000\n".getBytes());
            bos.write(("map_Kd " + meshName + i + ".png\n").getBytes());
          } finally {
            // Each PNG stream is closed in its own finally block before the next texture, even
            // when the bitmap compression or an MTL write throws.
            if (fos != null) {
              fos.close();
            }
          }
        }
      } finally {
        bos.flush();
        bos.close();
      }
      Log.d(TAG, mesh.textures.length + " texture(s) saved.");
    }
    // Reached only when the OBJ and all texture files were written without an exception.
    if (mListener != null) {
      mListener.onProgress(MAX_STEPS, MAX_STEPS);
    }
  }

  /*
   * Counts the total number of vertices and faces, if possible, then calculates the number of
   * vertices/faces per progress update.
   */
  public int calculateElementsPerUpdate(TangoMesh baseMesh) {
    // Counts one element per line the loops emit: each vertex, each face, and one more per vertex
    // for normals and for texture coordinates. Colours share the vertex line, so they add nothing.
    int totalElements = baseMesh.numVertices + baseMesh.numFaces;
    if (baseMesh.hasNormals) {
      totalElements += baseMesh.numVertices;
    }
    if (baseMesh.hasTexCoords) {
      totalElements += baseMesh.numVertices;
    }

    // Split into MAX_STEPS updates, or 1 element per update for very short meshes.
    int elementsPerUpdate = (totalElements + MAX_STEPS - 1) / MAX_STEPS;
    return Math.max(elementsPerUpdate, 1);
  }

  /*
   * Emits obj file vertex string from Tango vertex data.
   */
  private void vertexToString(TangoMesh mesh, StringBuffer fileContent, int i) {
    // Three floats per vertex, read with absolute get, so the buffer's position is left unchanged.
    // This method can also be used by the size estimate.
    fileContent.append("v ").append(mesh.vertices.get(i * 3)).append(" ")
        .append(mesh.vertices.get(i * 3 + 1))
        .append(" ")
        .append(mesh.vertices.get(i * 3 + 2));

    // Colours take numColorChannels bytes per vertex, so vertex i starts at i*numColorChannels;
    // with 4 channels, vertex 2 reads bytes 8 to 11.
    if (mesh.hasColors) {
      // Obj files don't really support vertex colors that well. We need to export
      // colors as a non-standard extension of the obj file spec to the end of the
      // vertex as RGB floats. Depending on the obj reader used, this may be ignored,
      // which results in a loss of data, or may result in a obj file that's much larger
      // than it needs to be.
      fileContent.append(" ")
          .append(TangoMeshFileByteUtils.convertUByteToFloat(
              mesh.colors.get(i * mesh.numColorChannels)))
          .append(" ")
          .append(TangoMeshFileByteUtils.convertUByteToFloat(
              mesh.colors.get(i * mesh.numColorChannels + 1)))
          .append(" ")
          .append(TangoMeshFileByteUtils.convertUByteToFloat(
              mesh.colors.get(i * mesh.numColorChannels + 2)));

      // Append alpha data when present.
      if (mesh.numColorChannels > 3) {
        fileContent.append(" ").append(TangoMeshFileByteUtils.convertUByteToFloat(
            mesh.colors.get(i * mesh.numColorChannels + 3)));
      }
    }

    fileContent.append("\n");
  }

  /*
   * Emits obj file texture coordinate string from Tango texture coordinate data.
   */
  private void texCoordsToString(TangoMesh mesh, StringBuffer fileContent, int i) {
    // Two floats per vertex, so vertex i reads positions 2i and 2i+1.
    fileContent.append("vt ").append(mesh.texCoords.get(i * 2))
        .append(" ")
        .append(mesh.texCoords.get(i * 2 + 1));

    fileContent.append("\n");
  }

  /*
   * Emits obj file vertex normal string from Tango normal data.
   */
  private void vertexNormalToString(TangoMesh mesh, StringBuffer fileContent, int i) {
    fileContent.append("vn ").append(mesh.normals.get(i * 3))
        .append(" ")
        .append(mesh.normals.get(i * 3 + 1))
        .append(" ")
        .append(mesh.normals.get(i * 3 + 2));

    fileContent.append("\n");
  }

  /*
   * Emits obj file face string from Tango face data, using 1-based indices.
   */
  private void faceToString(TangoMesh mesh, StringBuffer fileContent, int i) {
    int[] faces = new int[3];
    // Face indices are stored zero-based, three per face, but OBJ counts vertices from 1.
    faces[0] = mesh.faces.get(i * 3) + 1;
    faces[1] = mesh.faces.get(i * 3 + 1) + 1;
    faces[2] = mesh.faces.get(i * 3 + 2) + 1;

    fileContent.append("f");
    for (int j = 0; j < 3; j++) {
      // Each corner is written as v/vt/vn with one shared index. Zero-based 0,1,2 gives "f 1/1/1
      // 2/2/2 3/3/3" when the mesh has texture coordinates and normals, and "f 1// 2// 3//" when
      // it has neither.
      fileContent.append(" ").append(faces[j]).append("/");
      if (mesh.hasTexCoords) {
        fileContent.append(faces[j]);
      }
      fileContent.append("/");

      if (mesh.hasNormals) {
        fileContent.append(faces[j]);
      }
    }
    fileContent.append("\n");
  }

  /**
   * Returns an estimate of the file size based on the mesh's data.
   *
   * @param mesh Mesh containing buffers.
   * @return The expected size of the OBJ file once saved to disk.
   */
  @Override
  public long calculateMeshFileSizeInBytes(TangoMesh mesh) {
    // Sums the same header, vertex, normal, texture-coordinate and face strings the writer emits,
    // counting characters, which equal bytes for this ASCII text. The mtllib and usemtl lines and
    // the MTL and PNG files are not counted. A null mesh gives 0.
    long size = 0;

    // Approximate size of file in bytes.
    if (mesh != null) {
      size += ("#tango v " + mesh.numVertices + " f " + mesh.numFaces + "\n").getBytes().length;

      StringBuffer fileContent = new StringBuffer();
      // Calculate remaining vertex, vertex normal, texCoord, and index data.
      for (int i = 0; i < mesh.numVertices; i++) {
        fileContent.setLength(0);
        vertexToString(mesh, fileContent, i);
        size += fileContent.length();
      }

      if (mesh.hasNormals) {
        for (int i = 0; i < mesh.numVertices; i++) {
          fileContent.setLength(0);
          vertexNormalToString(mesh, fileContent, i);
          size += fileContent.length();
        }
      }

      if (mesh.hasTexCoords) {
        for (int i = 0; i < mesh.numVertices; i++) {
          fileContent.setLength(0);
          texCoordsToString(mesh, fileContent, i);
          size += fileContent.length();
        }
      }

      for (int i = 0; i < mesh.numFaces; i++) {
        fileContent.setLength(0);
        faceToString(mesh, fileContent, i);
        size += fileContent.length();
      }
    }

    return size;
  }
}
