/*
 * Builds point clouds of a small room from three camera positions and feeds each, with its pose,
 * to both segment and floor-plan updates. It then lists the active segment indices, extracts the
 * full mesh, decimates its planes and writes it as OBJ. Last, it prints the floor-plan polygons
 * and levels. release comes after every extraction, since the same reconstruction object serves
 * them all.
 */
package local.arproject.examples;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjWriter;
import com.google.atap.tango.reconstruction.Tango3dReconstruction;
import com.google.atap.tango.reconstruction.Tango3dReconstructionConfig;
import com.google.atap.tango.reconstruction.TangoFloorplanLevel;
import com.google.atap.tango.reconstruction.TangoPolygon;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3D reconstruction (006 with 007): point clouds of a small room, seen from three places, make
 * segments, a mesh written as OBJ, and a floor plan with its levels.
 */
public final class ReconstructionExample {
    private ReconstructionExample() {
    }

    /** The room: a 2 x 2 m floor and two 1 m walls, in points 10 cm apart; z is up. */
    static List<float[]> room() {
        // Floor: 21 × 21 = 441 points. Walls: j from 0 to 10 gives 11 heights × 21 = 231 points
        // per wall at x = 0 and x = 2. Total: 903 points.
        List<float[]> points = new ArrayList<>();
        for (int i = 0; i <= 20; i++) {
            for (int j = 0; j <= 20; j++) {
                points.add(new float[] {i * 0.1f, j * 0.1f, 0});
                if (j <= 10) {
                    // On the walls, i sets y from 0 to 2 m and j sets the height from 0 to 1 m.
                    points.add(new float[] {0, i * 0.1f, j * 0.1f});
                    points.add(new float[] {2, i * 0.1f, j * 0.1f});
                }
            }
        }
        return points;
    }

    /**
     * The room as a depth camera looking straight down from 1.5 m at (x, y) sees it, x right, y
     * down, z forward: half a turn about x from the room's frame.
     */
    static TangoPointCloudData cloud(TangoPoseData camera) {
        List<float[]> room = room();
        TangoPointCloudData cloud = new TangoPointCloudData();
        cloud.timestamp = camera.timestamp;
        cloud.numPoints = room.size();
        // Four floats per point; the fourth is always 1.
        cloud.points = FloatBuffer.allocate(room.size() * 4);
        for (float[] p : room) {
            // Reads only the camera's x and y; height 1.5 is fixed in the formula. For a camera at
            // (0.5, 1), floor point (1, 1, 0) becomes (0.5, 0, 1.5) and wall point (0, 1, 1)
            // becomes (-0.5, 0, 0.5).
            cloud.points.put(new float[] {(float) (p[0] - camera.translation[0]),
                    (float) (camera.translation[1] - p[1]), (float) (1.5 - p[2]), 1});
        }
        return cloud;
    }

    public static void run(File folder) throws IOException {
        Tango3dReconstruction reconstruction =
                new Tango3dReconstruction(new Tango3dReconstructionConfig());
        for (int i = 0; i < 3; i++) {
            TangoPoseData camera = new TangoPoseData();
            camera.timestamp = i;
            // Cameras at x 0.5, 1.0 and 1.5, all at y 1 and height 1.5.
            camera.translation = new double[] {0.5 + 0.5 * i, 1, 1.5};
            // As (x, y, z, w) this is a half turn about x, matching the frame that cloud builds.
            camera.rotation = new double[] {1, 0, 0, 0};
            TangoPointCloudData cloud = cloud(camera);
            // The same cloud and pose go to both updates; the printed numbers are the sizes of the
            // collections they return.
            System.out.println("cloud " + i + " changed " + reconstruction.update(cloud, camera)
                    .size() + " segments and " + reconstruction.updateFloorplan(cloud, camera)
                    .size() + " floor plan cells");
        }
        List<String> active = new ArrayList<>();
        for (int[] index : reconstruction.getActiveIndices()) {
            active.add(Arrays.toString(index));
        }
        System.out.println("active segments: " + active);

        TangoMesh mesh = reconstruction.extractFullMesh();
        System.out.println("mesh: " + mesh.numVertices + " vertices, " + mesh.numFaces + " faces");
        // The same mesh object is printed again, so the vertex count reflects any change made to
        // it in place.
        reconstruction.decimatePlanes(mesh);
        System.out.println("planes decimated: " + mesh.numVertices + " vertices");
        File obj = new File(folder, "room.obj");
        new TangoMeshObjWriter().writeMesh(mesh, obj.getPath(), null);
        System.out.println("written to " + obj + ", " + obj.length() + " bytes");

        for (TangoPolygon polygon : reconstruction.extractFloorplan()) {
            System.out.println("floor plan " + polygon);
        }
        for (TangoFloorplanLevel level : reconstruction.extractFloorplanLevels()) {
            System.out.println("level from " + level.minZ + " to " + level.maxZ + " m");
        }
        reconstruction.release();
    }
}
