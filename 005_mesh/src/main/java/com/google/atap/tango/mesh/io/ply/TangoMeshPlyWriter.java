/*
 * Writes a TangoMesh as a binary big-endian PLY file and saves each usable texture as a PNG beside
 * it. writeMesh keeps the listener and calls saveMeshToFile, which writes a text header through a
 * RandomAccessFile and then memory-maps the region after it, sized by
 * calculateMeshFileSizeInBytesWithoutHeader, to hold the vertex and face records. buildHeader, the
 * size calculation and the record loops all branch on the same hasColors, hasNormals and
 * hasTexCoords flags, so a change to one must be mirrored in the other two. The progress fields
 * are instance state reset at the start of each save and advanced by reportProgress, so they track
 * one save at a time.
 */
package com.google.atap.tango.mesh.io.ply;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileType;
import com.google.atap.tango.mesh.io.TangoMeshFileWriter;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An implementation of the TangoMeshFileWriter that writes TangoMesh(es) into a file using the PLY
 * format. The file is written using big endian ordering.
 */
public class TangoMeshPlyWriter implements TangoMeshFileWriter {
    private static final String TAG = TangoMeshPlyWriter.class.getSimpleName();
    private static final int SIZE_OF_INT = 4; // bytes
    private static final int SIZE_OF_FLOAT = 4; // bytes
    /**
     * Total passed to onProgress; the writer reports at most this many steps plus a final
     * MAX_STEPS.
     */
    private static final int MAX_STEPS = 100;

    /**
     * Number of progress reports sent so far in the current save.
     */
    private int mCurrentStep = 0;
    private TangoMeshIOProgressListener mListener;
    /**
     * How many reportProgress calls make one step; set by calculateElementsPerUpdate and at least
     * 1, so the modulo below cannot divide by zero.
     */
    private int mElementsPerUpdate;
    private int mElementsWritten;

    @Override
    public void writeMesh(final TangoMesh mesh, String filepath, TangoMeshIOProgressListener listener)
            throws IOException {
        mListener = listener;
        saveMeshToFile(filepath, mesh);
    }

    /**
     * Counts one written element per call and notifies on every mElementsPerUpdate-th call,
     * starting with the first; with 251 per update, calls 0, 251 and 502 report steps 1, 2 and 3.
     */
    private void reportProgress() {
        if (mListener == null) {
            return;
        }

        if (mElementsWritten % mElementsPerUpdate == 0) {
            mCurrentStep++;
            mListener.onProgress(mCurrentStep, MAX_STEPS);
        }
        mElementsWritten += 1;
    }

    /**
     * Save the TangoMesh to file.
     */
    private void saveMeshToFile(String filepath, TangoMesh mesh) throws IOException {

        File file = new File(filepath);

        // RandomAccessFile in "rw" mode does not truncate an existing file, so deleting it first
        // keeps bytes from a longer earlier file from trailing the new data.
        if (file.exists()) {
            file.delete();
        }

        // Reset here so a reused writer starts counting from zero for each mesh.
        mElementsPerUpdate = calculateElementsPerUpdate(mesh);
        mElementsWritten = 0;
        mCurrentStep = 0;

        // Write the file header.
        RandomAccessFile rwFile = new RandomAccessFile(file, "rw");
        FileChannel fileChannel = rwFile.getChannel();

        try {
            // Drops as many trailing characters as the PLY extension has, so filepath must end with
            // that extension. A shorter path throws.
            String baseFilepath = filepath.substring(
                    0,
                    filepath.length()
                            - TangoMeshFileType.getFileExtension(TangoMeshFileType.PLY).length()
            );
            String[] fileSplit = baseFilepath.split(File.separator);
            // The last path component without extension; buildHeader and the PNG names below both
            // derive from it, so the header refers to the textures by a name relative to the PLY
            // file.
            String textureName = fileSplit[fileSplit.length - 1];
            String header = buildHeader(mesh, textureName);
            rwFile.write(header.getBytes());

            // The mapping starts right after the header bytes, so the header must be written in
            // full first; mapping past the current end also grows the file to the mapped size.
            MappedByteBuffer mappedBuffer = fileChannel.map(
                    FileChannel.MapMode.READ_WRITE,
                    header.getBytes().length,
                    (int) calculateMeshFileSizeInBytesWithoutHeader(mesh)
            );
            // Must agree with the "format binary_big_endian" line written by buildHeader.
            mappedBuffer.order(ByteOrder.BIG_ENDIAN);

            // Write vertex data with colors, normals and texture coordinates.
            Log.d(TAG, "Writing " + mesh.numVertices + " vertices");
            // Each vertex record follows the property order in buildHeader: position, then colors,
            // normals and texture coordinates when present.
            for (int i = 0; i < mesh.numVertices; ++i) {
                mappedBuffer.putFloat(mesh.vertices.get(i * 3));
                mappedBuffer.putFloat(mesh.vertices.get(i * 3 + 1));
                mappedBuffer.putFloat(mesh.vertices.get(i * 3 + 2));

                if (mesh.hasColors) {
                    // Colors are single bytes with numColorChannels bytes per vertex; a fourth
                    // channel is written only when the header declares alpha.
                    mappedBuffer.put(mesh.colors.get(i * mesh.numColorChannels));
                    mappedBuffer.put(mesh.colors.get(i * mesh.numColorChannels + 1));
                    mappedBuffer.put(mesh.colors.get(i * mesh.numColorChannels + 2));
                    if (mesh.numColorChannels > 3) {
                        mappedBuffer.put(mesh.colors.get(i * mesh.numColorChannels + 3));
                    }
                    // One report per written attribute, matching the per-vertex additions in
                    // calculateElementsPerUpdate.
                    reportProgress();
                }

                if (mesh.hasNormals) {
                    mappedBuffer.putFloat(mesh.normals.get(i * 3));
                    mappedBuffer.putFloat(mesh.normals.get(i * 3 + 1));
                    mappedBuffer.putFloat(mesh.normals.get(i * 3 + 2));
                    reportProgress();
                }

                if (mesh.hasTexCoords) {
                    Log.d(TAG, "Adding texture coordinates.");
                    mappedBuffer.putFloat(mesh.texCoords.get(i * 2));
                    mappedBuffer.putFloat(mesh.texCoords.get(i * 2 + 1));
                    reportProgress();
                }
                reportProgress();
            }
            // First of the two closing reports counted by calculateElementsPerUpdate.
            reportProgress();

            // Write faces with their texture coordinate mappings.
            Log.d(TAG, "Adding " + mesh.numFaces + " faces");
            final int[] faces = new int[3];
            // Only faces covered by a face group are written. A mesh without groups, such as a
            // merged one, is written as one group of all its faces.
            TangoMeshFaceGroup[] faceGroups = mesh.faceGroups;
            if (faceGroups == null) {
                faceGroups = new TangoMeshFaceGroup[] {new TangoMeshFaceGroup()};
                faceGroups[0].numFaces = mesh.numFaces;
            }
            for (int i = 0; i < faceGroups.length; ++i) {
                TangoMeshFaceGroup faceGroup = faceGroups[i];
                // endFace is exclusive; each group covers the faces from startFace up to startFace
                // + numFaces.
                final int endFace = faceGroup.startFace + faceGroup.numFaces;
                for (int j = faceGroup.startFace; j < endFace; ++j) {
                    faces[0] = mesh.faces.get(j * 3);
                    faces[1] = mesh.faces.get(j * 3 + 1);
                    faces[2] = mesh.faces.get(j * 3 + 2);
                    // Each face is a list of count byte 3 followed by three int vertex indices,
                    // matching "property list uchar int vertex_indices".
                    mappedBuffer.put((byte) 3);
                    mappedBuffer.putInt(faces[0]);
                    mappedBuffer.putInt(faces[1]);
                    mappedBuffer.putInt(faces[2]);

                    if (mesh.hasTexCoords) {
                        // Six floats follow: the u and v of each of the face's three vertices,
                        // read from the per-vertex coordinates by index; a face (4, 7, 9) writes
                        // texCoords entries 8, 9, 14, 15, 18 and 19.
                        mappedBuffer.put((byte) 6);
                        float[] texCoords = new float[2];
                        for (int k = 0; k < 3; ++k) {
                            texCoords[0] = mesh.texCoords.get(faces[k] * 2);
                            texCoords[1] = mesh.texCoords.get(faces[k] * 2 + 1);
                            mappedBuffer.putFloat(texCoords[0]);
                            mappedBuffer.putFloat(texCoords[1]);
                        }
                        // Written as the face's texnumber property, so every face in one group
                        // shares a texture.
                        mappedBuffer.putInt(faceGroup.textureId);
                    }

                    reportProgress();
                }
            }

            mappedBuffer.flip();
            // Second closing report after all faces.
            reportProgress();

            // Save textures.
            if (mesh.hasTextures) {
                Log.d(TAG, "Starting to save " + mesh.textures.length + " texture(s).");
                for (int i = 0; i < mesh.textures.length; ++i) {
                    TangoTexture texture = mesh.textures[i];

                    // Textures with no width, height or data are logged and skipped; the header
                    // still names a file for every texture index.
                    if (texture.width == 0 || texture.height == 0
                            || texture.data.capacity() <= 0) {
                        Log.w(TAG, "Invalid texture found: " + i);
                        continue;
                    }

                    Bitmap bitmap = Bitmap.createBitmap(
                            texture.width,
                            texture.height,
                            Bitmap.Config.ARGB_8888
                    );

                    // An ARGB_8888 bitmap takes four bytes per pixel, and copyPixelsFromBuffer
                    // throws if the buffer holds fewer than width * height * 4 bytes.
                    ByteBuffer paddedTexture = TangoMeshUtils.convertRGBtoRGBA(
                            texture.data, texture.width, texture.height);
                    bitmap.copyPixelsFromBuffer(paddedTexture);

                    FileOutputStream out = null;
                    try {
                        // Matches the header's textureName + i + ".png" because both share the PLY
                        // path minus its extension.
                        out = new FileOutputStream(baseFilepath + i + ".png");
                        // PNG is lossless, so the quality value has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                }
                Log.d(TAG, mesh.textures.length + " texture(s) saved.");
            }

            Log.d(TAG, "Done writing to file.");
        } finally {
            // Runs even when writing fails, so the file handle is released on every path.
            rwFile.close();
            fileChannel.close();
        }
        // Sent only after a successful save, since an exception skips it; it reports completion
        // whatever step was last reached.
        if (mListener != null) {
            mListener.onProgress(MAX_STEPS, MAX_STEPS);
        }
    }

    /**
     * Counts one element per vertex and face, plus one per vertex for each optional attribute. For
     * example, 10,000 vertices, 5,000 faces and normals give 25,002 elements with the two closing
     * reports, so 251 elements per update.
     */
    private int calculateElementsPerUpdate(TangoMesh mesh) {
        // Two more reports follow the vertices and the faces.
        int totalElements = mesh.numVertices + mesh.numFaces + 2;
        // Each optional attribute adds one reportProgress call per vertex in the writing loop.
        if (mesh.hasNormals) {
            totalElements += mesh.numVertices;
        }
        if (mesh.hasColors) {
            totalElements += mesh.numVertices;
        }
        if (mesh.hasTexCoords) {
            totalElements += mesh.numVertices;
        }
        // Rounding up keeps the reports within MAX_STEPS; meshes of up to MAX_STEPS elements
        // report each element.
        final int elementsPerUpdate = (totalElements + MAX_STEPS - 1) / MAX_STEPS;
        return Math.max(1, elementsPerUpdate);
    }

    /**
     * Write the header of the PLY file.
     */
    private String buildHeader(TangoMesh mesh, String textureName) {
        StringBuilder header = new StringBuilder();
        header.append("ply\n");
        // Declares the byte order that saveMeshToFile sets on the mapped buffer.
        header.append("format binary_big_endian 1.0\n");

        if (mesh.hasTextures) {
            for (int i = 0; i < mesh.textures.length; ++i) {
                // One comment line per texture, naming the PNG that saveMeshToFile writes for that
                // index.
                header.append("comment TextureFile " + textureName + i + ".png\n");
            }
        }

        header.append("element vertex " + mesh.numVertices + "\n");
        header.append("property float x\n");
        header.append("property float y\n");
        header.append("property float z\n");

        if (mesh.hasColors) {
            header.append("property uchar red\n");
            header.append("property uchar green\n");
            header.append("property uchar blue\n");
            // Mirrors the writer, which adds an alpha byte only for more than three color
            // channels.
            if (mesh.numColorChannels > 3) {
                header.append("property uchar alpha\n");
            }
        }

        if (mesh.hasNormals) {
            header.append("property float nx\n");
            header.append("property float ny\n");
            header.append("property float nz\n");
        }

        if (mesh.hasTexCoords) {
            header.append("property float texture_u\n");
            header.append("property float texture_v\n");
        }

        header.append("element face " + mesh.numFaces + "\n");
        header.append("property list uchar int vertex_indices\n");

        // Face texture properties appear only with per-vertex texture coordinates, the same
        // condition the face loop uses.
        if (mesh.hasTexCoords) {
            header.append("property list uchar float texcoord\n");
            header.append("property int texnumber\n");
        }

        header.append("end_header\n");
        return header.toString();
    }

    /**
     * Sums body bytes from buffer capacities: 300 vertex floats (1,200) and 150 face ints (600)
     * plus 50 count bytes give 1,850; 200 texture floats add 800 and 50 faces add 50 * 29 = 1,450,
     * for 4,100.
     */
    private long calculateMeshFileSizeInBytesWithoutHeader(TangoMesh mesh) {
        // Each face takes an extra byte for its vertex count.
        long result = mesh.vertices.capacity() * SIZE_OF_FLOAT +
                mesh.faces.capacity() * SIZE_OF_INT + mesh.numFaces;
        if (mesh.hasColors) {
            // Colors are counted as one byte per channel value, the size put() writes.
            result += mesh.colors.capacity();
        }

        if (mesh.hasNormals) {
            result += mesh.normals.capacity() * SIZE_OF_FLOAT;
        }

        if (mesh.hasTexCoords) {
            result += mesh.texCoords.capacity() * SIZE_OF_FLOAT;
            // Each face takes an extra byte for the number of texture coordinates, 6 floats for
            // the texture coordinates, and an int for the texture used.
            result += mesh.numFaces * (1 + 6 * SIZE_OF_FLOAT + SIZE_OF_INT);
        }

        return result;
    }

    @Override
    public long calculateMeshFileSizeInBytes(TangoMesh mesh) {
        // The placeholder only sizes the header; each texture comment line differs from the real
        // one by the real name's length minus 18 characters.
        String header = buildHeader(mesh, "dummy_texture_name");
        // Header bytes plus body bytes, the same total saveMeshToFile maps and writes.
        return header.getBytes().length + calculateMeshFileSizeInBytesWithoutHeader(mesh);
    }
}
