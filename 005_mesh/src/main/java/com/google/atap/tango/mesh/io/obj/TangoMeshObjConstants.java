/*
 * Line prefixes for the Tango OBJ and material formats, plus progress steps the reader reports out
 * of PROGRESS_TOTAL.
 */
package com.google.atap.tango.mesh.io.obj;

class TangoMeshObjConstants {

    private TangoMeshObjConstants() {
    }

    final static int PROGRESS_TOTAL = 100;

    final static int PROGRESS_VERTICES = 30;

    final static int PROGRESS_FACES = 40;

    final static String HEADER_START = "#tango ";

    /**
     * The trailing space stops "v " from also matching "vn" and "vt" lines.
     */
    final static String VERTEX_KEY = "v ";

    final static String VERTEX_NORMALS_KEY = "vn ";

    final static String VERTEX_TEXCOORD_KEY = "vt ";

    final static String MATERIAL_KEY = "mtllib";

    final static String MATERIAL_DEF_KEY = "usemtl";

    final static String FACE_KEY = "f";

    final static String TEX_MAP_KEY = "map_Kd";

}
