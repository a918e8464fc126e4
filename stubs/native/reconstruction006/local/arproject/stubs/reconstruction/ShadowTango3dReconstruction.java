/*
 * A handle from createContext names a Volume held by NativeObjects, or is Long.MIN_VALUE when the
 * config has no options; every other native looks the handle up and returns INVALID for an unknown
 * or destroyed one. The voxel map is the only geometry: updates add to it and report the touched
 * segment or cell indices as a count followed by ints, extraction and floor-plan calls read it,
 * and clear empties it. Depth updates need setDepthCalibration first, and colour sampling needs
 * setColorCalibration. A level set by selectFloorplanLevel filters floor plans until clear or
 * resetFloorplanLevelsEstimator.
 */
package local.arproject.stubs.reconstruction;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.Tango3dReconstruction;
import com.google.atap.tango.reconstruction.Tango3dReconstructionTrajectory;
import com.google.atap.tango.reconstruction.TangoFloorplanLevel;
import com.google.atap.tango.reconstruction.TangoPolygon;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the context natives of tango_java_3d_reconstruction_api. The reconstruction
 * engine is not rebuilt: points (camera frame x right, y down, z forward, kept between the
 * configured minimum and maximum depth) are placed by their pose into a world of z up and mark
 * the voxels, of the configured resolution, they fall in. Segments are blocks of 16 voxels a
 * side; a mesh is the outer faces of the marked voxels; a floor plan cell is a segment's column,
 * its polygon the rectangle the marked voxels cover, and levels are the height ranges of marked
 * voxels, 2 m apart or more.
 */
@Implements(Tango3dReconstruction.class)
public class ShadowTango3dReconstruction {
    static final int SEGMENT = 16;
    private static final double LEVEL_GAP = 2.0;

    static final class Volume {
        final double resolution;
        final double minDepth;
        final double maxDepth;
        final boolean generateColor;
        TangoCameraIntrinsics depthCalibration;
        TangoCameraIntrinsics colorCalibration;
        /** Voxel x, y, z to its colour sums and sample count. */
        final Map<List<Integer>, int[]> voxels = new HashMap<>();
        double[] level;

        Volume(Map<String, Object> options) {
            resolution = (Double) options.get("resolution");
            minDepth = (Double) options.get("min_depth");
            maxDepth = (Double) options.get("max_depth");
            generateColor = (Boolean) options.get("generate_color");
        }

        List<Integer> voxelOf(double[] world) {
            return List.of((int) Math.floor(world[0] / resolution),
                    (int) Math.floor(world[1] / resolution),
                    (int) Math.floor(world[2] / resolution));
        }

        /** Marks the voxel of a camera-frame point; returns it, or null out of range. */
        List<Integer> integrate(double[] point, TangoPoseData pose, TangoImageBuffer colorImage,
                                TangoPoseData colorPose) {
            if (point[2] < minDepth || point[2] > maxDepth) {
                return null;
            }
            double[] world = NativeObjects.transform(pose, point);
            List<Integer> voxel = voxelOf(world);
            int[] sums = voxels.computeIfAbsent(voxel, key -> new int[4]);
            if (generateColor && colorImage != null && colorPose != null
                    && colorCalibration != null) {
                double[] seen = NativeObjects.inverseTransform(colorPose, world);
                int x = (int) (colorCalibration.fx * seen[0] / seen[2] + colorCalibration.cx);
                int y = (int) (colorCalibration.fy * seen[1] / seen[2] + colorCalibration.cy);
                if (seen[2] > 0 && x >= 0 && y >= 0 && x < colorImage.width
                        && y < colorImage.height) {
                    int[] rgb = Colors.rgb(colorImage, x, y);
                    for (int c = 0; c < 3; c++) {
                        sums[c] += rgb[c];
                    }
                    sums[3]++;
                }
            }
            return voxel;
        }

        boolean inLevel(List<Integer> voxel) {
            return level == null || (voxel.get(2) * resolution >= level[0]
                    && voxel.get(2) * resolution < level[1]);
        }
    }

    static List<Integer> segmentOf(List<Integer> voxel) {
        return List.of(Math.floorDiv(voxel.get(0), SEGMENT), Math.floorDiv(voxel.get(1), SEGMENT),
                Math.floorDiv(voxel.get(2), SEGMENT));
    }

    private static Volume volume(long context) {
        return NativeObjects.get(context, Volume.class);
    }

    @Implementation
    protected static long createContext(long configHandle) {
        Map<String, Object> options = ShadowTango3dReconstructionConfig.options(configHandle);
        return options == null ? Long.MIN_VALUE : NativeObjects.register(new Volume(options));
    }

    @Implementation
    protected static int destroyContext(long context) {
        return NativeObjects.remove(context);
    }

    @Implementation
    protected static int clear(long context) {
        Volume volume = volume(context);
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        volume.voxels.clear();
        volume.level = null;
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int setDepthCalibration(long context, TangoCameraIntrinsics intrinsics) {
        Volume volume = volume(context);
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        volume.depthCalibration = intrinsics;
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int setColorCalibration(long context, TangoCameraIntrinsics intrinsics) {
        Volume volume = volume(context);
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        volume.colorCalibration = intrinsics;
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int rescaleCameraCalibration(int newWidth, int newHeight,
                                                  TangoCameraIntrinsics calibration) {
        if (calibration.width <= 0 || calibration.height <= 0) {
            return NativeObjects.INVALID;
        }
        double scaleX = (double) newWidth / calibration.width;
        double scaleY = (double) newHeight / calibration.height;
        calibration.fx *= scaleX;
        calibration.cx *= scaleX;
        calibration.fy *= scaleY;
        calibration.cy *= scaleY;
        calibration.width = newWidth;
        calibration.height = newHeight;
        return NativeObjects.SUCCESS;
    }

    /** Writes the count of values, then the indices, keeping to maxValues values after it. */
    private static int writeIndices(ByteBuffer buffer, Collection<List<Integer>> indices,
                                    int size, int maxValues) {
        if (indices.size() * size > maxValues) {
            return NativeObjects.INSUFFICIENT_SPACE;
        }
        buffer.putInt(0, indices.size() * size);
        int at = 1;
        for (List<Integer> index : indices) {
            for (int i = 0; i < size; i++) {
                buffer.putInt(4 * at++, index.get(i));
            }
        }
        return NativeObjects.SUCCESS;
    }

    private static int integrateCloud(Volume volume, TangoPointCloudData cloud,
            TangoPoseData pose, TangoImageBuffer colorImage, TangoPoseData colorPose,
            Set<List<Integer>> touched) {
        if (volume == null || cloud == null || pose == null) {
            return NativeObjects.INVALID;
        }
        for (int i = 0; i < cloud.numPoints; i++) {
            List<Integer> voxel = volume.integrate(new double[] {cloud.points.get(4 * i),
                    cloud.points.get(4 * i + 1), cloud.points.get(4 * i + 2)}, pose, colorImage,
                    colorPose);
            if (voxel != null) {
                touched.add(voxel);
            }
        }
        return NativeObjects.SUCCESS;
    }

    private static Set<List<Integer>> segments(Collection<List<Integer>> voxels) {
        Set<List<Integer>> segments = new LinkedHashSet<>();
        for (List<Integer> voxel : voxels) {
            segments.add(segmentOf(voxel));
        }
        return segments;
    }

    @Implementation
    protected static int updateWithPointCloud(long context, TangoPointCloudData pointCloud,
            TangoPoseData pointCloudPose, TangoImageBuffer colorImage, TangoPoseData colorPose,
            ByteBuffer indices, int maxIndicesCount) {
        Set<List<Integer>> touched = new LinkedHashSet<>();
        int status = integrateCloud(volume(context), pointCloud, pointCloudPose, colorImage,
                colorPose, touched);
        return status != NativeObjects.SUCCESS ? status
                : writeIndices(indices, segments(touched), 3, maxIndicesCount);
    }

    /** Marks the voxels of a 16-bit depth image in millimetres, in the buffer's own order. */
    private static int integrateDepth(Volume volume, TangoImageBuffer depth, ByteOrder order,
            TangoPoseData pose, TangoImageBuffer colorImage, TangoPoseData colorPose,
            Set<List<Integer>> touched) {
        if (volume == null || volume.depthCalibration == null || depth == null || pose == null) {
            return NativeObjects.INVALID;
        }
        TangoCameraIntrinsics camera = volume.depthCalibration;
        ByteBuffer data = depth.data.duplicate().order(order);
        for (int v = 0; v < depth.height; v++) {
            for (int u = 0; u < depth.width; u++) {
                double z = (data.getShort(v * depth.stride + 2 * u) & 0xffff) / 1000.0;
                if (z > 0) {
                    List<Integer> voxel = volume.integrate(new double[] {
                            (u - camera.cx) * z / camera.fx, (v - camera.cy) * z / camera.fy, z},
                            pose, colorImage, colorPose);
                    if (voxel != null) {
                        touched.add(voxel);
                    }
                }
            }
        }
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int updateWithDepthImage(long context, TangoImageBuffer depthImage,
            TangoPoseData depthPose, TangoImageBuffer colorImage, TangoPoseData colorPose,
            ByteBuffer indices, int maxIndicesCount) {
        Set<List<Integer>> touched = new LinkedHashSet<>();
        int status = integrateDepth(volume(context), depthImage, ByteOrder.nativeOrder(),
                depthPose, colorImage, colorPose, touched);
        return status != NativeObjects.SUCCESS ? status
                : writeIndices(indices, segments(touched), 3, maxIndicesCount);
    }

    /**
     * Integrates the depth images of the dataset folder's depth caches (zip files of
     * depthimage_NANOSECONDS.pnm, 16-bit big-endian) at the trajectory's poses then.
     */
    @Implementation
    protected static int updateFromTrajectoryAndDataset(long context, String datasetPath,
            Tango3dReconstructionTrajectory trajectory,
            Tango3dReconstruction.ProgressCallback progress) {
        Volume volume = volume(context);
        long trajectoryHandle = ShadowTango3dReconstructionTrajectory.handleOf(trajectory);
        File[] caches = new File(datasetPath).listFiles((dir, name) -> name.endsWith(".zip"));
        if (volume == null || volume.depthCalibration == null || caches == null) {
            return NativeObjects.INVALID;
        }
        List<ZipFile> zips = new ArrayList<>();
        Map<ZipEntry, ZipFile> images = new LinkedHashMap<>();
        try {
            for (File cache : caches) {
                ZipFile zip = new ZipFile(cache);
                zips.add(zip);
                zip.stream().filter(entry -> entry.getName().matches("depthimage_\\d+\\.pnm"))
                        .forEach(entry -> images.put(entry, zip));
            }
            int done = 0;
            for (Map.Entry<ZipEntry, ZipFile> image : images.entrySet()) {
                ZipEntry entry = image.getKey();
                double time = Long.parseLong(entry.getName().replaceAll("\\D", "")) / 1e9;
                TangoPoseData pose = ShadowTango3dReconstructionTrajectory.poseAt(
                        trajectoryHandle, time);
                byte[] pnm = image.getValue().getInputStream(entry).readAllBytes();
                TangoImageBuffer depth = new TangoImageBuffer();
                depth.width = volume.depthCalibration.width;
                depth.height = volume.depthCalibration.height;
                depth.stride = depth.width * 2;
                int header = pnm.length - depth.stride * depth.height;
                depth.data = ByteBuffer.wrap(pnm, header, pnm.length - header).slice();
                if (pose != null) {
                    integrateDepth(volume, depth, ByteOrder.BIG_ENDIAN, pose, null, null,
                            new LinkedHashSet<>());
                }
                if (progress != null) {
                    progress.onProgress(100 * ++done / images.size());
                }
            }
            for (ZipFile zip : zips) {
                zip.close();
            }
            return NativeObjects.SUCCESS;
        } catch (IOException | RuntimeException e) {
            return NativeObjects.ERROR;
        }
    }

    @Implementation
    protected static int getActiveIndices(long context, ByteBuffer indices) {
        Volume volume = volume(context);
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        return writeIndices(indices, sorted(segments(volume.voxels.keySet())), 3,
                indices.capacity() / 4 - 1);
    }

    @Implementation
    protected static int getGridSegmentBoundingBox(long context, int[] index, float[] min,
                                                   float[] max) {
        Volume volume = volume(context);
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        for (int i = 0; i < 3; i++) {
            min[i] = (float) (index[i] * SEGMENT * volume.resolution);
            max[i] = (float) ((index[i] + 1) * SEGMENT * volume.resolution);
        }
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int getMeshSegmentBoundingBox(long context, int[] index, float[] min,
                                                   float[] max) {
        Volume volume = volume(context);
        List<List<Integer>> voxels = volume == null ? List.of()
                : voxelsIn(volume, List.of(List.of(index[0], index[1], index[2])));
        if (voxels.isEmpty()) {
            return NativeObjects.INVALID;
        }
        for (int i = 0; i < 3; i++) {
            min[i] = Float.MAX_VALUE;
            max[i] = -Float.MAX_VALUE;
            for (List<Integer> voxel : voxels) {
                min[i] = (float) Math.min(min[i], voxel.get(i) * volume.resolution);
                max[i] = (float) Math.max(max[i], (voxel.get(i) + 1) * volume.resolution);
            }
        }
        return NativeObjects.SUCCESS;
    }

    /** The marked voxels of the segments, all of them for null. */
    private static List<List<Integer>> voxelsIn(Volume volume, Collection<List<Integer>> segments) {
        List<List<Integer>> voxels = new ArrayList<>();
        for (List<Integer> voxel : volume.voxels.keySet()) {
            if (segments == null || segments.contains(segmentOf(voxel))) {
                voxels.add(voxel);
            }
        }
        return sorted(voxels);
    }

    /** In order of x, then y, then z. */
    private static List<List<Integer>> sorted(Collection<List<Integer>> indices) {
        List<List<Integer>> sorted = new ArrayList<>(indices);
        sorted.sort((a, b) -> {
            for (int i = 0; i < a.size(); i++) {
                if (!a.get(i).equals(b.get(i))) {
                    return Integer.compare(a.get(i), b.get(i));
                }
            }
            return 0;
        });
        return sorted;
    }

    /**
     * The outer faces of the voxels: a quad of two triangles wherever a marked voxel has no
     * marked neighbour, with its normal and the voxel's mean colour (white if it has none).
     */
    private static int extract(Volume volume, Collection<List<Integer>> segments,
                               TangoMesh mesh) {
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        List<Float> vertices = new ArrayList<>();
        List<Float> normals = new ArrayList<>();
        List<Byte> colors = new ArrayList<>();
        List<Integer> faces = new ArrayList<>();
        for (List<Integer> voxel : voxelsIn(volume, segments)) {
            int[] sums = volume.voxels.get(voxel);
            for (int axis = 0; axis < 3; axis++) {
                for (int side = -1; side <= 1; side += 2) {
                    List<Integer> neighbour = new ArrayList<>(voxel);
                    neighbour.set(axis, voxel.get(axis) + side);
                    if (volume.voxels.containsKey(neighbour)) {
                        continue;
                    }
                    int first = vertices.size() / 3;
                    int b = (axis + 1) % 3;
                    int c = (axis + 2) % 3;
                    int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                    for (int k = 0; k < 4; k++) {
                        int[] corner = corners[side > 0 ? k : 3 - k];
                        double[] p = new double[3];
                        p[axis] = voxel.get(axis) + (side > 0 ? 1 : 0);
                        p[b] = voxel.get(b) + corner[0];
                        p[c] = voxel.get(c) + corner[1];
                        for (int i = 0; i < 3; i++) {
                            vertices.add((float) (p[i] * volume.resolution));
                            normals.add(i == axis ? (float) side : 0f);
                        }
                        for (int i = 0; i < 3; i++) {
                            colors.add((byte) (sums[3] == 0 ? 255 : sums[i] / sums[3]));
                        }
                        colors.add((byte) 255);
                    }
                    for (int k : new int[] {0, 1, 2, 0, 2, 3}) {
                        faces.add(first + k);
                    }
                }
            }
        }
        float[] vertexArray = new float[vertices.size()];
        float[] normalArray = new float[normals.size()];
        for (int i = 0; i < vertexArray.length; i++) {
            vertexArray[i] = vertices.get(i);
            normalArray[i] = normals.get(i);
        }
        byte[] colorArray = new byte[colors.size()];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = colors.get(i);
        }
        NativeObjects.fillMesh(mesh, vertexArray,
                faces.stream().mapToInt(Integer::intValue).toArray(), normalArray, colorArray,
                null);
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int extractMeshSegment(long context, int[] index, TangoMesh mesh) {
        return extract(volume(context), List.of(List.of(index[0], index[1], index[2])), mesh);
    }

    @Implementation
    protected static int extractMesh(long context, Object[] indices, TangoMesh mesh) {
        List<List<Integer>> segments = new ArrayList<>();
        for (Object index : indices) {
            int[] triple = (int[]) index;
            segments.add(List.of(triple[0], triple[1], triple[2]));
        }
        return extract(volume(context), segments, mesh);
    }

    @Implementation
    protected static int extractFullMesh(long context, TangoMesh mesh) {
        return extract(volume(context), null, mesh);
    }

    /** Joins the vertices that share position, normal and colour; the faces stay. */
    @Implementation
    protected static int decimatePlanes(long context, TangoMesh mesh) {
        if (volume(context) == null || mesh.numVertices == 0) {
            return NativeObjects.INVALID;
        }
        Map<List<Object>, Integer> kept = new HashMap<>();
        List<Integer> first = new ArrayList<>();
        int[] remap = new int[mesh.numVertices];
        for (int i = 0; i < mesh.numVertices; i++) {
            List<Object> key = new ArrayList<>();
            for (int k = 0; k < 3; k++) {
                key.add(mesh.vertices.get(3 * i + k));
                key.add(mesh.hasNormals ? mesh.normals.get(3 * i + k) : 0f);
            }
            key.add(mesh.hasColors ? mesh.colors.getInt(4 * i) : 0);
            Integer at = kept.putIfAbsent(key, kept.size());
            remap[i] = at == null ? kept.size() - 1 : at;
            if (at == null) {
                first.add(i);
            }
        }
        float[] vertices = new float[first.size() * 3];
        float[] normals = mesh.hasNormals ? new float[first.size() * 3] : null;
        byte[] colors = mesh.hasColors ? new byte[first.size() * 4] : null;
        for (int j = 0; j < first.size(); j++) {
            int i = first.get(j);
            for (int k = 0; k < 3; k++) {
                vertices[3 * j + k] = mesh.vertices.get(3 * i + k);
                if (normals != null) {
                    normals[3 * j + k] = mesh.normals.get(3 * i + k);
                }
            }
            for (int k = 0; colors != null && k < 4; k++) {
                colors[4 * j + k] = mesh.colors.get(4 * i + k);
            }
        }
        int[] faces = NativeObjects.ints(mesh.faces, mesh.numFaces * 3);
        for (int f = 0; f < faces.length; f++) {
            faces[f] = remap[faces[f]];
        }
        NativeObjects.fillMesh(mesh, vertices, faces, normals, colors, null);
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int updateFloorplan(long context, TangoPointCloudData pointCloud,
            TangoPoseData pointCloudPose, ByteBuffer indices, int maxIndices) {
        Set<List<Integer>> touched = new LinkedHashSet<>();
        int status = integrateCloud(volume(context), pointCloud, pointCloudPose, null, null,
                touched);
        Set<List<Integer>> cells = new LinkedHashSet<>();
        for (List<Integer> segment : segments(touched)) {
            cells.add(segment.subList(0, 2));
        }
        return status != NativeObjects.SUCCESS ? status
                : writeIndices(indices, cells, 2, maxIndices);
    }

    /** A closed rectangle round the marked voxels of the cells, in the selected level. */
    private static int floorplan(Volume volume, List<Integer> cell, List<TangoPolygon> out) {
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        Map<List<Integer>, double[]> bounds = new LinkedHashMap<>();
        for (List<Integer> voxel : voxelsIn(volume, null)) {
            List<Integer> voxelCell = segmentOf(voxel).subList(0, 2);
            if (volume.inLevel(voxel) && (cell == null || cell.equals(voxelCell))) {
                double[] box = bounds.computeIfAbsent(voxelCell, key -> new double[] {
                        Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE,
                        -Double.MAX_VALUE});
                for (int i = 0; i < 2; i++) {
                    box[i] = Math.min(box[i], voxel.get(i) * volume.resolution);
                    box[2 + i] = Math.max(box[2 + i], (voxel.get(i) + 1) * volume.resolution);
                }
            }
        }
        for (double[] box : bounds.values()) {
            TangoPolygon polygon = new TangoPolygon();
            polygon.isClosed = true;
            polygon.layer = TangoPolygon.TANGO_3DR_LAYER_SPACE;
            polygon.area = (box[2] - box[0]) * (box[3] - box[1]);
            polygon.vertices2d = new ArrayList<>(List.of(
                    new float[] {(float) box[0], (float) box[1]},
                    new float[] {(float) box[2], (float) box[1]},
                    new float[] {(float) box[2], (float) box[3]},
                    new float[] {(float) box[0], (float) box[3]}));
            out.add(polygon);
        }
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int extractFloorplanSegment(long context, int[] index,
                                                 List<TangoPolygon> polygons) {
        return floorplan(volume(context), List.of(index[0], index[1]), polygons);
    }

    @Implementation
    protected static int extractFullFloorplan(long context, List<TangoPolygon> polygons) {
        return floorplan(volume(context), null, polygons);
    }

    @Implementation
    protected static int extractFloorplanLevels(long context, List<TangoFloorplanLevel> levels) {
        Volume volume = volume(context);
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        TreeSet<Integer> heights = new TreeSet<>();
        for (List<Integer> voxel : volume.voxels.keySet()) {
            heights.add(voxel.get(2));
        }
        TangoFloorplanLevel level = null;
        for (int height : heights) {
            float bottom = (float) (height * volume.resolution);
            if (level == null || bottom - level.maxZ >= LEVEL_GAP) {
                level = new TangoFloorplanLevel();
                level.minZ = bottom;
                levels.add(level);
            }
            level.maxZ = (float) ((height + 1) * volume.resolution);
        }
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int selectFloorplanLevel(long context, TangoFloorplanLevel level) {
        Volume volume = volume(context);
        if (volume == null || level == null) {
            return NativeObjects.INVALID;
        }
        volume.level = new double[] {level.minZ, level.maxZ};
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int resetFloorplanLevelsEstimator(long context) {
        Volume volume = volume(context);
        if (volume == null) {
            return NativeObjects.INVALID;
        }
        volume.level = null;
        return NativeObjects.SUCCESS;
    }
}
