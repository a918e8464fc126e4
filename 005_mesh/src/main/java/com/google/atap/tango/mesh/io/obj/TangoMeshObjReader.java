/*
 * Reads an OBJ file whose first line is a "#tango" header, feeding each line by its prefix into a
 * TangoMeshObj that builds the TangoMesh. The header counts must be read first, because they size
 * every buffer. If an mtllib line names a material file, that file is read from the OBJ's
 * directory after the main pass. Each map_Kd texture is decoded with BitmapFactory and stored as
 * RGB in face-group order. Finally the face groups are copied into the mesh and all buffers are
 * rewound, with progress sent to the optional listener.
 */
package com.google.atap.tango.mesh.io.obj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

/**
 * Load a mesh from an OBJ file written by the Tango library.
 */
public class TangoMeshObjReader {

    private static final String TAG = "TangoMeshObjReader";

    /**
     * Set by the public loadMesh before each load and kept afterwards. A null value turns off
     * progress reports.
     */
    private TangoMeshIOProgressListener mListener;

    /**
     * Loads an OBJ file, reporting progress to an optional listener.
     * The listener may be null.
     */
    public TangoMesh loadMesh(String filepath, TangoMeshIOProgressListener listener)
            throws IOException {

        mListener = listener;
        return loadMesh(filepath);
    }

    /**
     * Loads an OBJ file. Only files written by the Tango Library are accepted.
     *
     * @return The mesh loaded. If something goes wrong while reading the file
     * an IOException is thrown.
     */
    private TangoMesh loadMesh(String filepath) throws IOException {

        // A missing OBJ file throws FileNotFoundException here, which reaches the caller as an
        // IOException.
        LineNumberReader input = new LineNumberReader(new FileReader(filepath));

        boolean hasNormals = false, hasTextures = false, hasUvs = false;
        String matFilename = null;
        // Read the header from the file.
        String line = input.readLine();
        // The first line must start with "#tango " and carry the vertex and triangle counts.
        // parseHeader sizes the buffers from them, and every later add call relies on that.
        if (line != null && line.startsWith(TangoMeshObjConstants.HEADER_START)) {
            // The OBJ files written by the Tango library provide specific
            // information in the first line.
            TangoMeshObj objMesh = new TangoMeshObj(new TangoMesh());
            parseHeader(objMesh, line);
            // Main loop. Iterates through all the lines in feed the corresponding
            // fields of the TangoMesh object.
            line = input.readLine();
            while (line != null) {
                // Skip empty lines.
                if (line.length() > 0) {

                    // Prefix order matters. mtllib is tested before the vertex keys, and usemtl is
                    // honored only after a non-empty mtllib; otherwise such lines, like comment
                    // lines, match nothing and are skipped.
                    if (line.startsWith(TangoMeshObjConstants.MATERIAL_KEY)) {
                        matFilename = parseMaterialFilename(line);
                        hasTextures = !TextUtils.isEmpty(matFilename);
                    } else if (line.startsWith(TangoMeshObjConstants.VERTEX_KEY)) {
                        parseVertex(objMesh, line);

                    } else if (line.startsWith(TangoMeshObjConstants.VERTEX_NORMALS_KEY)) {
                        // Progress is reported on every normal, UV and face line: 30 for normals
                        // and UVs, 60 for faces, and 100 at the end, out of 100.
                        if (mListener != null) {
                            mListener.onProgress(TangoMeshObjConstants.PROGRESS_VERTICES,
                                    TangoMeshObjConstants.PROGRESS_TOTAL);
                        }
                        hasNormals = true;
                        objMesh.addNormal(parseNormal(line));

                    } else if (line.startsWith(TangoMeshObjConstants.VERTEX_TEXCOORD_KEY)) {
                        if (mListener != null) {
                            mListener.onProgress(TangoMeshObjConstants.PROGRESS_VERTICES,
                                    TangoMeshObjConstants.PROGRESS_TOTAL);
                        }
                        hasUvs = true;
                        objMesh.addTexCoords(parseTexCoord(line));

                    } else if (hasTextures && line.startsWith(TangoMeshObjConstants.MATERIAL_DEF_KEY)) {
                        objMesh.addFaceGroup(parseTextureId(line));

                    } else if (line.startsWith(TangoMeshObjConstants.FACE_KEY)) {
                        if (mListener != null) {
                            mListener.onProgress(60L,
                                    TangoMeshObjConstants.PROGRESS_TOTAL);
                        }

                        // hasUvs and hasNormals reflect only the vt and vn lines read so far, so
                        // those lines must come before the faces for the right index parts to be
                        // picked.
                        TangoMeshObjFace face = parseFace(line, hasUvs, hasNormals);
                        if (face == null) {
                            // One face with more than three vertices aborts the whole load.
                            throw new IOException("Invalid file format. No Faces found");
                        }
                        objMesh.addFace(face);
                    }
                }
                line = input.readLine();
            }
            input.close();

            if (hasTextures) {
                // The directory keeps its trailing separator. For "/sdcard/scan/mesh.obj", the
                // last part "mesh.obj" (8 characters) is cut, giving "/sdcard/scan/". A bare file
                // name gives "", which resolves against the current directory.
                String[] splitFilepath = filepath.split(File.separator);
                String dirPath = filepath.substring(0, filepath.length()
                        - splitFilepath[splitFilepath.length - 1].length());
                try {
                    BitmapFactory.Options options = new BitmapFactory
                            .Options();
                    // ARGB_8888 gives four bytes per pixel, matching the width × height × 4 buffer
                    // that copyPixelsToBuffer fills.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    File matFile = resolveInDirectory(dirPath, matFilename);
                    // A material path that leaves the OBJ directory is treated as a missing file.
                    // The catch below absorbs it, so the mesh loads without textures.
                    if (matFile == null) {
                        throw new FileNotFoundException(matFilename);
                    }
                    input = new LineNumberReader(new FileReader(matFile));
                    line = input.readLine();
                    while (line != null) {
                        if (line.startsWith(TangoMeshObjConstants.TEX_MAP_KEY)) {
                            String texFilename = parseTextureFilename(line);
                            File texFile = resolveInDirectory(dirPath, texFilename);
                            Bitmap bitmap = texFile == null ? null : BitmapFactory.decodeFile(
                                    texFile.getPath(), options);
                            if (bitmap == null) {
                                Log.w(TAG, "Error loading texture: " + texFilename);
                                // An empty texture keeps the later ones at their ids.
                                objMesh.addTexture(new TangoTexture());
                            } else {
                                TangoTexture texture = new TangoTexture();
                                texture.width = bitmap.getWidth();
                                texture.height = bitmap.getHeight();
                                texture.stride = texture.width;
                                ByteBuffer imageData = ByteBuffer
                                        .allocateDirect(texture.width * texture.height * 4);
                                bitmap.copyPixelsToBuffer(imageData);
                                // The RGBA copy is passed with its size to convertRGBAtoRGB, whose
                                // result becomes the texture data.
                                texture.data = TangoMeshUtils.convertRGBAtoRGB(imageData,
                                        texture.width,
                                        texture.height);
                                objMesh.addTexture(texture);
                            }
                        }
                        line = input.readLine();
                    }
                    input.close();
                } catch (FileNotFoundException e) {
                    Log.w(TAG, "Error reading material file: " + matFilename, e);
                }
            }
            if (mListener != null) {
                mListener.onProgress(TangoMeshObjConstants.PROGRESS_TOTAL,
                        TangoMeshObjConstants.PROGRESS_TOTAL);
            }
            // Get the mesh and set the face groups definition.

            TangoMesh mesh = objMesh.getMesh();

            // Runs after every face and texture is added, since addFace keeps changing the last
            // group's count until the end.
            objMesh.setFaceGroups();

            // Reset all buffers to such that next operations can take care of the read mesh.
            if (mesh.vertices != null) {
                // The relative puts left each buffer's position at its end. Rewinding to 0 lets
                // later code read the mesh from the start.
                mesh.vertices.position(0);
            }
            if (mesh.normals != null) {
                mesh.normals.position(0);
            }

            if (mesh.colors != null) {
                mesh.colors.position(0);
            }

            if (mesh.texCoords != null) {
                mesh.texCoords.position(0);
            }

            if (mesh.faces != null) {
                mesh.faces.position(0);
            }

            return mesh;

        } else {
            input.close();
            Log.e(TAG, "Obj now writen with the Tango Library, mesh will be invalid.");
            throw new IOException("Invalid file format. Not written by Tango Library.");
        }

    }

    /**
     * Resolves a file name against the directory of the OBJ file. Returns null if the
     * resulting file lies outside of that directory.
     */
    private static File resolveInDirectory(String dirPath, String name) throws IOException {
        // Both paths are canonicalized, so ".." segments and symbolic links are resolved before
        // the comparison.
        File base = new File(dirPath.isEmpty() ? "." : dirPath).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String basePath = base.getPath();
        // The separator is appended so that "/data/scan2/x" does not pass as lying inside
        // "/data/scan". A root base already ends with a separator and is used as is.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getPath().startsWith(prefix)) {
            return null;
        }
        return target;
    }

    /**
     * Header looks like: #tango numVertices 220 numTriangles 146
     */
    private void parseHeader(TangoMeshObj objMesh, String line) {
        // Fields are read by position, so "#tango numVertices 220 numTriangles 146" yields 220 and
        // 146. A missing token throws NoSuchElementException, and a non-integer throws
        // NumberFormatException.
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // #tango
        tok.nextToken(); // numVertices
        int numVertices = Integer.parseInt(tok.nextToken());
        tok.nextToken(); // numTriangles
        int numFaces = Integer.parseInt(tok.nextToken());
        objMesh.setDimensions(numVertices, numFaces);
    }

    /**
     * Vertex data looks like: v 0.315 0.277 -0.616 0.64 0.64 0.64 v 0.504 0.277 -0.616 0.64 0.64
     * 0.64
     */
    private void parseVertex(TangoMeshObj mesh, String line) {
        float[] vertex = new float[3];
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // `v`
        vertex[0] = Float.parseFloat(tok.nextToken());
        vertex[1] = Float.parseFloat(tok.nextToken());
        vertex[2] = Float.parseFloat(tok.nextToken());
        mesh.addVertex(vertex);
        // Find and read color after vertex position. The color is defined only
        // if there are more tokens after the position coordinates.
        if (tok.hasMoreTokens()) {
            float[] vertexColor = new float[3];
            vertexColor[0] = Float.parseFloat(tok.nextToken());
            vertexColor[1] = Float.parseFloat(tok.nextToken());
            vertexColor[2] = Float.parseFloat(tok.nextToken());
            if (tok.hasMoreTokens()) {
                // We have RGB and Alpha
                float[] tempVertexColour = vertexColor;
                vertexColor = new float[4];
                vertexColor[0] = tempVertexColour[0];
                vertexColor[1] = tempVertexColour[1];
                vertexColor[2] = tempVertexColour[2];
                vertexColor[3] = Float.parseFloat(tok.nextToken());
            }
            // The first colored vertex fixes the channel count for the whole mesh, so every
            // colored vertex is expected to carry the same number of values.
            mesh.addColor(vertexColor);
        }
    }

    /**
     * Obj files have a pointer to the material file. It looks like: `mtllib filename.mtl`.
     */
    private static String parseMaterialFilename(String line) {
        // Only the first token after the key is kept, so a file name with spaces is cut at the
        // first space. parseTextureFilename works the same way.
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // `mtllib`
        return tok.nextToken();
    }

    /**
     * Material files may have pointer to textures. It looks like: map_Kd filename.png.
     */
    private static String parseTextureFilename(String line) {
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // `map_Kd`
        return tok.nextToken();
    }

    /**
     * Read the texture Id out of a  usemtl material%u.
     */
    private static int parseTextureId(String line) {
        // Removes the literal prefix, so "usemtl material3" gives 3. Any other material name
        // throws NumberFormatException.
        return Integer.parseInt(line.replace("usemtl material", ""));
    }

    /**
     * Face data looks like this if all is present (UV and normals): f 7/35/7 36/38/7 33/39/7
     * With normals only: f 7//7 With UVs only: f 7/35 Natural face: f 7 8 9
     */
    private static TangoMeshObjFace parseFace(String line, boolean hasUvs, boolean hasNormals) {
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // `f`

        // Each array holds one entry per corner. A face line with fewer than three index groups
        // leaves the remaining entries at 0.
        int[] vertexIndexes = new int[3];
        int[] uvIndexes = new int[3];
        int[] normalIndexes = new int[3];

        int[] val;
        int counter = 0;
        while (tok.hasMoreTokens()) {
            if (counter >= 3) {
                Log.w(TAG, "Warning, mesh is not made of triangles, " +
                        "all buffers will be empty.");
                // Returns invalid mesh data since we require triangles.
                return null;
            }
            // Each group gives zero-based indexes, e.g. "7/35/7" becomes {6, 34, 6}.
            val = parseIndexTriple(tok.nextToken());
            vertexIndexes[counter] = val[0];

            if (hasUvs) {
                uvIndexes[counter] = val[1];
            }

            if (hasNormals) {
                // v/vt/vn or v//vn: the normal is the third part either way.
                normalIndexes[counter] = val[2];
            }

            counter++;
        }

        // TangoMeshObj.addFace reads only the vertex indexes; the UV and normal indexes travel
        // with the face object.
        TangoMeshObjFace face = new TangoMeshObjFace();
        face.setVertices(vertexIndexes);
        face.setTexCoords(uvIndexes);
        face.setNormals(normalIndexes);

        return face;
    }

    /**
     * Normal data looks like this: vn 1.000 0.000 0.000
     */
    private static float[] parseNormal(String line) {
        float[] norm = new float[3];
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // `vn`
        norm[0] = Float.parseFloat(tok.nextToken());
        norm[1] = Float.parseFloat(tok.nextToken());
        norm[2] = Float.parseFloat(tok.nextToken());
        return norm;
    }

    /**
     * UV data looks like this: vt 0.455 0.001
     */
    private static float[] parseTexCoord(String line) {
        float[] texCoord = new float[2];
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // `vt`
        texCoord[0] = Float.parseFloat(tok.nextToken());
        texCoord[1] = Float.parseFloat(tok.nextToken());
        return texCoord;
    }

    /**
     * Parse an index group like a/b/c and return the corresponding zero-based indexes, one per
     * part. An empty part is replaced by the first part.
     */
    private static int[] parseIndexTriple(String face) {
        // String.split drops trailing empty parts, so "7/35/" gives two parts, not three.
        String[] parts = face.split("/");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (parts[i].isEmpty()) {
                // Check if the part is empty but has previous valid entries. In that case we
                // can infer that the current part is equal to the first part
                // OR return immediately  since we cannot guess the face vertex index.
                if (i > 0 && !parts[0].isEmpty()) {
                    part = parts[0];
                } else {
                    Log.w(TAG, "Warning, invalid face");
                    return result;
                }
            }
            // Obj files start with 1, so remove 1 to get 0 based index.
            result[i] = Integer.parseInt(part) - 1;
        }
        return result;
    }
}
