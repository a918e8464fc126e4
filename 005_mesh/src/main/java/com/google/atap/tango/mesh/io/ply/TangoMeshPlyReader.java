/*
 * Loads a binary PLY file into a TangoMesh in two passes. setupMesh reads the text header line by
 * line, counting its bytes, taking element counts and property flags, and decoding texture files
 * named in "comment TextureFile" lines. It then checks the counts against the file length and
 * allocates native-order direct buffers. loadMesh reopens the file, skips the counted header
 * bytes, fills those buffers, builds face groups from runs of equal texture ids, and rewinds the
 * buffers. The progress total is taken from the parsed header, so it must be computed after
 * setupMesh.
 */
package com.google.atap.tango.mesh.io.ply;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Utility to read a PLY mesh from a file and output the data to a {@link TangoMesh}.
 *
 */
public class TangoMeshPlyReader {

  private static final String TAG = "TangoMeshPlyReader";
  private static final int SIZE_OF_INT = 4; // Size of an Integer in bytes.

  // The total number of steps which occur when loading a mesh.
  private int totalSteps = 0;
  // The current step which has been completed while loading a mesh.
  private int currentStep = 0;
  private TangoMeshIOProgressListener mListener; // Handles progress updates.

  /**
   * Reads a mesh from a PLY file.
   *
   * @param path Path to the ply file, including the ply file.
   * @param listener Callback for progress changes when loading, can be null.
   * @return The Tango Mesh that was read from the ply file.
   * @throws IOException Thrown during IO errors.
   */
  public TangoMesh loadMesh(String path, TangoMeshIOProgressListener listener) throws IOException {
    // Stored in a field for reportProgress; with a null listener, no step is counted or reported.
    mListener = listener;
    return loadMesh(path);
  }

  /**
   * Called once per attribute group per vertex and once per face, the same units
   * calculateTotalSteps counts, so the last call reports totalSteps of totalSteps.
   */
  private void reportProgress() {
    if (mListener != null) {
      currentStep++;
      mListener.onProgress(currentStep, totalSteps);
    }
  }

  private TangoMesh loadMesh(String path) throws IOException {
    TangoMesh mesh = new TangoMesh();

    // Parse the header of the ply. Sets up the ByteBuffers in the mesh.
    int headerByteCount = setupMesh(path, mesh);
    // Needs to occur after reading the ply header.
    totalSteps = calculateTotalSteps(mesh);
    // Reset so a reused reader starts counting from zero.
    currentStep = 0;

    // Use a DataInputStream to allow reading in of data types that are not Bytes.
    FileInputStream fis = new FileInputStream(path);
    // DataInputStream reads floats and ints big-endian; they are stored into native-order buffers
    // as values, so byte order only matters in the file.
    DataInputStream dis = new DataInputStream(fis);

    try {
      Log.d(TAG, "Reading vertices.");
      // Ignore header.
      dis.skipBytes(headerByteCount);

      // Vertices, faces, face groups, textures are handled per number of vertices/faces, which was
      // determined during the header read earlier. Reading this data in is mostly the buffers
      // getting filled.
      // Vertices and faces should only be read once!
      for (int i = 0; i < mesh.numVertices; i++) {
        // Relative puts advance each buffer's position. Per vertex, the fields are read as
        // position, colour, normal and texture coordinates, which must be the order the file
        // stores them; the header parse records only which properties exist.
        mesh.vertices.put(dis.readFloat()); // x
        mesh.vertices.put(dis.readFloat()); // y
        mesh.vertices.put(dis.readFloat()); // z
        reportProgress();
        if (mesh.hasColors) {
          mesh.colors.put(dis.readByte()); // r
          mesh.colors.put(dis.readByte()); // g
          mesh.colors.put(dis.readByte()); // b
          if (mesh.numColorChannels > 3) {
            mesh.colors.put(dis.readByte()); // a
          }
          reportProgress();
        }
        if (mesh.hasNormals) {
          mesh.normals.put(dis.readFloat()); // nx
          mesh.normals.put(dis.readFloat()); // ny
          mesh.normals.put(dis.readFloat()); // nz
          reportProgress();
        }
        if (mesh.hasTexCoords) {
          mesh.texCoords.put(dis.readFloat()); // u
          mesh.texCoords.put(dis.readFloat()); // v
          reportProgress();
        }
      }

      // Faces and face groups.
      Log.d(TAG, "Reading faces.");

      // Constants for handling vertex data.
      int faceVertIdxCount = 3;
      // Each face's texture list must hold six int-sized values, which are skipped below.
      int faceTexCount = 6;

      // Holder for face data.
      int[] faceIndices = new int[faceVertIdxCount];

      // Face group bookkeeping.
      int currentFaceGroupIdx = -1;
      // The two starting ids differ, so the first face always opens group 0. Without texture
      // coordinates, faceTextureId stays -1 and every face joins that one group.
      int faceTextureId = -1;
      int lastTextureId = -2;

      for (int i = 0; i < mesh.numFaces; i++) {
        // The value of this should be 3, corresponding to the face (vertex index)
        // count, which is assumed to be 3.
        int tempFaceVertIdxCount = dis.readByte();
        // A junit assertion failure is thrown as an Error, not an IOException, so callers catching
        // IOException will not see it.
        Assert.assertEquals(faceVertIdxCount, tempFaceVertIdxCount);

        faceIndices[0] = dis.readInt(); // vertex_index1
        faceIndices[1] = dis.readInt(); // vertex_index2
        faceIndices[2] = dis.readInt(); // vertex_index3
        mesh.faces.put(faceIndices[0]);
        mesh.faces.put(faceIndices[1]);
        mesh.faces.put(faceIndices[2]);

        // Read the integer texture indices.
        if (mesh.hasTexCoords) {
          int tempFaceTexCount = dis.readByte();
          Assert.assertEquals(faceTexCount, tempFaceTexCount);

          // Unused texture coodinate data.
          dis.skipBytes(tempFaceTexCount * SIZE_OF_INT);

          faceTextureId = dis.readInt();
        }

        // Face groups: a new one starts wherever the texture id changes.
        if (faceTextureId != lastTextureId) {
          // Face start index and size are assumed to begin at 0, and are modified based on what
          // face group index is being read.
          lastTextureId = faceTextureId;
          currentFaceGroupIdx += 1;
          // Every change of id opens a group, so the number of runs must not exceed
          // faceGroups.length. Ids 0,0,1,1,1 give group 0 (start 0, 2 faces) and group 1 (start 2,
          // 3 faces); ids 0,1,0 would need three groups.
          Assert.assertTrue(currentFaceGroupIdx < mesh.faceGroups.length);

          // Default assume the face group started at 0, but if it isn't the first face group, grab
          // the face data from the last face group and increment the start index.
          int startFace = 0;
          if (currentFaceGroupIdx > 0) {
            TangoMeshFaceGroup lastFaceGroup = mesh.faceGroups[currentFaceGroupIdx - 1];
            // Groups are contiguous: each starts right after the previous one ends.
            startFace = lastFaceGroup.startFace + lastFaceGroup.numFaces;
          }

          TangoMeshFaceGroup newFaceGroup = new TangoMeshFaceGroup();
          newFaceGroup.startFace = startFace;
          newFaceGroup.numFaces = 1;
          newFaceGroup.textureId = faceTextureId;

          mesh.faceGroups[currentFaceGroupIdx] = newFaceGroup;
        } else {
          // If the texture ID hasn't changed, then the face group the current face is below to must
          // be the face group at the current index.
          mesh.faceGroups[currentFaceGroupIdx].numFaces += 1;
        }
        reportProgress();
      }

      // Reset buffer index pointers.
      mesh.vertices.position(0);
      if (mesh.normals != null) {
        mesh.normals.position(0);
      }
      if (mesh.colors != null) {
        mesh.colors.position(0);
      }
      if (mesh.texCoords != null) {
        mesh.texCoords.position(0);
      }
      mesh.faces.position(0);

      Log.d(TAG, "Done reading mesh.");
    } finally {
      // Close model stream.
      fis.close();
      dis.close();
    }

    return mesh;
  }

  private int setupMesh(String path, TangoMesh mesh) throws IOException {

    // Grab information from the ply file header.
    FileInputStream fis = new FileInputStream(path);
    InputStreamReader isr = new InputStreamReader(fis);
    BufferedReader br = new BufferedReader(isr);

    int headerByteCount = 0;
    List<TangoTexture> textures = null;
    String dirPath = null;
    BitmapFactory.Options options = null;

    try {
      String line = br.readLine();

      // The first line must be exactly "ply".
      if (line == null || !line.equals("ply")) {
        // The first line of the file must be "ply".
        Log.e(TAG, "Not a ply file.");
        throw new IOException("Invalid file format.");
      }
      // Add 1, because the readLine() call doesn't account for the newline character at the end,
      // but its important for keeping track of how far into the file we are.
      headerByteCount += line.getBytes().length + 1;
      line = br.readLine();

      String[] tokens;
      while (line != null) {
        // Total bytes for the header also keeps track of how much data in total has been read, which
        // will serve as an offset for reading format data.
        headerByteCount += line.getBytes().length + 1;
        tokens = line.split(" ");
        // Textures are appended in header order, so a texture's list index is the id that faces
        // refer to. A failed decode still takes a slot.
        if (tokens.length >= 3 && tokens[0].equals("comment") && tokens[1].equals("TextureFile")) {
          if (textures == null) {
            textures = new ArrayList<TangoTexture>();

            // Get texture directory path from the ply file path.
            String[] splitPath = path.split(File.separator);
            String filename = splitPath[splitPath.length - 1];
            int idx = path.length() - filename.length();
            // Keeps everything before the file name, including the trailing separator:
            // "/data/m/room.ply" gives "/data/m/", to which texture names are appended.
            dirPath = path.substring(0, idx);

            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
          }
          String texFilename = tokens[2];
          Bitmap textureBitmap = BitmapFactory.decodeFile(dirPath + texFilename, options);
          if (textureBitmap == null) {
            Log.w(TAG, "Error loading texture: " + texFilename);
            // An empty texture keeps the later ones at their ids.
            textures.add(new TangoTexture());
          } else {
            TangoTexture texture = new TangoTexture();
            texture.width = textureBitmap.getWidth();
            texture.height = textureBitmap.getHeight();
            texture.stride = texture.width;
            // ARGB_8888 bitmaps need 4 bytes per pixel. The copied pixels are then reduced to the
            // 3-byte layout the mesh textures use, with stride set to the width in pixels.
            ByteBuffer textureBuffer = ByteBuffer.allocateDirect(texture.width * texture.height * 4);
            textureBitmap.copyPixelsToBuffer(textureBuffer);
            texture.data = TangoMeshUtils.convertRGBAtoRGB(textureBuffer, texture.width,
                texture.height);

            textures.add(texture);
          }

        } else if (tokens.length >= 2 && tokens[0].equals("element")) {
          if (tokens[1].equals("vertex")) {
            mesh.numVertices = Integer.parseInt(tokens[2]);
          } else if (tokens[1].equals("face")) {
            mesh.numFaces = Integer.parseInt(tokens[2]);
          }
        } else if (tokens.length >= 2 && tokens[0].equals("property")) {
          // Only the property name is checked for colours, and each channel is read later as one
          // byte. Alpha raises the count to 4 only if it comes after red, since red resets it to
          // 3.
          if (tokens[2].equals("red")) {
            mesh.hasColors = true;
            mesh.numColorChannels = 3;
          } else if (tokens[2].equals("alpha")) {
            mesh.numColorChannels = 4;
          } else if (tokens[1].equals("float") && (tokens[2].equals("normal_x") ||
                                                   tokens[2].equals("nx"))) {
            mesh.hasNormals = true;
          } else if (tokens[1].equals("float") && (tokens[2].equals("texture_u") ||
                                                   tokens[2].equals("u"))) {
            mesh.hasTexCoords = true;
          }
        } else if (tokens[0].equals("end_header")) {
          // The last line of the header is end_header, and the actual ply data begins on the next
          // line.
          break;
        }
        line = br.readLine();
      }
      // Vertex and face counts must be non-negative and fit in the data following the header.
      if (mesh.numVertices < 0 || mesh.numFaces < 0) {
        Log.e(TAG, "Invalid element count.");
        throw new IOException("Invalid file format.");
      }
      long dataByteCount = new File(path).length() - headerByteCount;
      // This is a lower bound covering only mandatory data: 12 bytes per vertex position and 13
      // per face (a count byte plus three ints). For 100 vertices and 50 faces, that is 1850
      // bytes. The long arithmetic keeps large counts from overflowing.
      long minDataByteCount = (long) mesh.numVertices * 3 * 4
          + (long) mesh.numFaces * (1 + 3 * SIZE_OF_INT);
      if (minDataByteCount > dataByteCount) {
        Log.e(TAG, "Element count exceeds file size.");
        throw new IOException("Invalid file format.");
      }

      // Initialize mesh buffers for vertices at the end of the file header.
      mesh.verticesByteBuffer = ByteBuffer.allocateDirect(bufferSize(mesh.numVertices, 3 * 4)).
          order(ByteOrder.nativeOrder());
      mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();

      if (mesh.hasColors) {
        // Colours stay a plain byte buffer with numColorChannels bytes per vertex; there is no
        // float view.
        mesh.colors = ByteBuffer.allocateDirect(
            bufferSize(mesh.numVertices, mesh.numColorChannels)).
            order(ByteOrder.nativeOrder());
      }

      if (mesh.hasNormals) {
        mesh.normalsByteBuffer = ByteBuffer.allocateDirect(bufferSize(mesh.numVertices, 3 * 4)).
            order(ByteOrder.nativeOrder());
        mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
      }

      if (mesh.hasTexCoords) {
        mesh.texCoordsByteBuffer = ByteBuffer.allocateDirect(bufferSize(mesh.numVertices, 2 * 4)).
            order(ByteOrder.nativeOrder());
        mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer();
      }

      int numTextures = 0;
      if (textures != null) {
        numTextures = textures.size();
        if (numTextures > 0) {
          mesh.hasTextures = true;
          mesh.textures = textures.toArray(new TangoTexture[numTextures]);
        }
      }

      // One group slot per texture, or a single slot for an untextured mesh.
      int numFaceGroups = numTextures > 0 ? numTextures : 1;

      mesh.facesByteBuffer = ByteBuffer.allocateDirect(bufferSize(mesh.numFaces, 3 * SIZE_OF_INT))
          .order(ByteOrder.nativeOrder());
      mesh.faces = mesh.facesByteBuffer.asIntBuffer();
      // loadMesh fills one slot per run of equal texture ids; any slot it does not reach stays
      // null.
      mesh.faceGroups = new TangoMeshFaceGroup[numFaceGroups];

    } finally {
      // Close file, file input stream and data input stream.
      fis.close();
      isr.close();
      br.close();
    }

    return headerByteCount;
  }

  /**
   * The size is computed in long and rejected if the count is negative or the result exceeds
   * Integer.MAX_VALUE, which is the limit allocateDirect accepts. For example, 200,000,000
   * vertices at 12 bytes would be 2.4e9 bytes and is refused.
   */
  private static int bufferSize(int count, int elementBytes) throws IOException {
    long size = (long) count * elementBytes;
    if (count < 0 || size > Integer.MAX_VALUE) {
      throw new IOException("Invalid file format.");
    }
    return (int) size;
  }

  /**
   * Mirrors the reportProgress calls in loadMesh: one per vertex and per face, plus one per vertex
   * each for normals, colours and texture coordinates when present.
   */
  private int calculateTotalSteps(TangoMesh mesh) {
    int totalSteps = mesh.numVertices + mesh.numFaces;
    if (mesh.hasNormals) {
      totalSteps += mesh.numVertices;
    }
    if (mesh.hasColors) {
      totalSteps += mesh.numVertices;
    }
    if (mesh.hasTexCoords) {
      totalSteps += mesh.numVertices;
    }
    return totalSteps;
  }
}
