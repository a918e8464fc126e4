package com.google.atap.tango.reconstruction;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * The Tango 3D Reconstruction Library provides functionality to reconstruct the
 * environment around the device in three dimensions and to extract polygonal
 * meshes and floorplans from the model.
 * <p>
 * The data used by Tango3dReconstruction comes primarily from a
 * {@code TangoPointCloudData} or a {@code TangoImageBuffer}. The map is broken
 * into segments that can be referenced by {@code int[3]} indices.
 */
public class Tango3dReconstruction {
    static {
        // Each class with native methods loads the library in its own static block, so binding
        // works whichever class initializes first. Loading the same library again from the same
        // class loader has no effect.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Native calls return one of these status codes, and every wrapper below passes it to
     * throwTangoExceptionIfNeeded.
     */
    public static final int TANGO_3DR_SUCCESS = 0;
    public static final int TANGO_3DR_INVALID = -1;
    public static final int TANGO_3DR_INSUFFICIENT_SPACE = -2;
    public static final int TANGO_3DR_ERROR = -3;

    private static final String TAG = Tango3dReconstruction.class
            .getSimpleName();
    private static final int SIZE_OF_INT = 4;

    /**
     * Long.MIN_VALUE marks a context that was never created or has been released. Every public
     * call except release checks for it first.
     */
    private long mContextHandle = Long.MIN_VALUE;
    private ByteBuffer mIndexBuffer = null;
    /**
     * One segment index is three ints, which is 12 bytes.
     */
    private static final int SIZE_OF_INDEX = 3 * SIZE_OF_INT;
    private static final int INDEX_BUFFER_SIZE = 1000;
    /**
     * This limit is counted in ints: the 12000-byte index buffer holds 1000 * 12 / 4 = 3000, the
     * leading count and 2999 values. It is passed to the native update calls as the limit on
     * written values.
     */
    private static final int MAX_INDICES =
            INDEX_BUFFER_SIZE * SIZE_OF_INDEX / SIZE_OF_INT - 1;

    /**
     * Creates a 3D reconstruction context from the given configuration.
     *
     * @param config Configuration of the reconstruction context.
     */
    public Tango3dReconstruction(Tango3dReconstructionConfig config) {
        // The buffer is direct so native code can write into it in place, and the little-endian
        // order carries over to the IntBuffer view used to read the results. One buffer is shared
        // by all update and index queries, so each result list is built before the next call
        // overwrites it.
        mIndexBuffer = ByteBuffer.allocateDirect(
                INDEX_BUFFER_SIZE * SIZE_OF_INDEX).order(
                ByteOrder.LITTLE_ENDIAN);
        mContextHandle = createContext(config.getNativeHandle());
        // This throws junit's AssertionFailedError if the native create left the handle at
        // Long.MIN_VALUE.
        assertValidContext();
    }

    /**
     * Releases the underlying native context. This function should only be
     * used when the context is no longer being used. It throws a
     * TangoMeshProcessingException if the native call reports an error.
     */
    public void release() {
        // Only a live handle is destroyed, so a second release, or finalize after release, does
        // nothing.
        if (mContextHandle > Long.MIN_VALUE) {
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                    destroyContext(mContextHandle));
            // The handle is cleared only after the destroy call returns without throwing. If it
            // throws, the handle stays set and a later release or finalize tries again.
            mContextHandle = Long.MIN_VALUE;
        }
    }

    /**
     * Clears all of the volumetric data.
     */
    public void clear() {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                clear(mContextHandle));
    }

    /**
     * Sets the calibration for the color camera.
     *
     * @param intrinsics Calibration of the color camera.
     */
    public void setColorCameraCalibration(TangoCameraIntrinsics intrinsics) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                setColorCalibration(mContextHandle, intrinsics));
    }

    /**
     * Helper function that scales the image calibration, from an image size to
     * another.
     *
     * @param newWidth          New width of the image buffer.
     * @param newHeight         New height of the image buffer.
     * @param cameraCalibration Already existing calibration object that will be
     *                          updated in place.
     */
    public static void rescaleCalibration(int newWidth, int newHeight,
                                          TangoCameraIntrinsics
                                                  cameraCalibration) {
        // This needs no context, and the intrinsics object is modified in place.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                rescaleCameraCalibration(newWidth, newHeight,
                                         cameraCalibration));
    }

    /**
     * Sets the calibration for the depth camera.
     *
     * @param intrinsics Calibration of the depth camera.
     */
    public void setDepthCameraCalibration(TangoCameraIntrinsics intrinsics) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                setDepthCalibration(mContextHandle, intrinsics));
    }

    /**
     * Update the 3D reconstruction from a TangoPointCloudData. Wraps {@code
     * update()}.
     *
     * @param pointCloud Vector x, y, z triplets to be integrated.
     * @param pointCloudPose Pose of the point cloud.
     * @return List of map segments that were modified.
     */
    public List<int[]> update(TangoPointCloudData pointCloud,
                              TangoPoseData pointCloudPose) {
        assertValidContext();

        // Passing null for the image and its pose integrates the point cloud alone.
        return update(pointCloud, pointCloudPose, null, null);
    }

    /**
     * Update the 3D reconstruction from a depth image. Wraps {@code update()}.
     *
     * @param depth_image Depth image to be integrated.
     * @param depthPose Pose of the depth image.
     * @return List of map segments that were modified.
     */
    public List<int[]> update(TangoImageBuffer depth_image, TangoPoseData
            depthPose) {
        assertValidContext();

        return update(depth_image, depthPose, null, null);
    }

    /**
     * Update the 3D reconstruction from a TangoPointCloudData and an optional
     * intensity image.
     *
     * @param pointCloud Vector x, y, z triplets to be integrated.
     * @param pointCloudPose Pose of the point cloud.
     * @param intensityImage Optional intensity image.
     * @param intensityImagePose Pose of the intensity image.
     * @return List of map segments that were modified.
     */
    public List<int[]> update(TangoPointCloudData pointCloud,
                              TangoPoseData pointCloudPose,
                              TangoImageBuffer intensityImage,
                              TangoPoseData intensityImagePose) {
        assertValidContext();

        // The native call writes from the start of the buffer: first the count of written values,
        // then the index triplets.
        mIndexBuffer.position(0);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateWithPointCloud(mContextHandle, pointCloud, pointCloudPose,
                                     intensityImage, intensityImagePose,
                                     mIndexBuffer, MAX_INDICES));
        // Rewound before the result is read.
        mIndexBuffer.position(0);

        return convertIndexBufferToListOfIndices(mIndexBuffer);
    }

    /**
     * Update the 3D reconstruction from a depth image and an optional color
     * image.
     *
     * @param depthImage     Depth image to be integrated.
     * @param depthPose      Pose of the depth image.
     * @param intensityImage Optional color image.
     * @param colorImagePose Pose at which the color image was taken.
     * @return List of map segments that were modified.
     */
    public List<int[]> update(TangoImageBuffer depthImage,
                              TangoPoseData depthPose,
                              TangoImageBuffer intensityImage,
                              TangoPoseData colorImagePose) {
        assertValidContext();

        mIndexBuffer.position(0);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateWithDepthImage(mContextHandle, depthImage, depthPose,
                                     intensityImage, colorImagePose,
                                     mIndexBuffer,
                                     MAX_INDICES));
        mIndexBuffer.position(0);

        return convertIndexBufferToListOfIndices(mIndexBuffer);
    }

    /**
     * Updates the 3D reconstruction based on a recorded dataset and trajectory.
     *
     * @param dataset DataSet over which to iterate.
     * @param trajectory Trajectory to follow through the dataset.
     * @param progressCallback Receives progress updates.
     */
    public void updateFromTrajectoryAndDataset(TangoDataset dataset,
                                               Tango3dReconstructionTrajectory
                                                       trajectory,
                                               ProgressCallback
                                                       progressCallback) {
        assertValidContext();

        // Only the dataset path crosses into native code; the trajectory and callback are handed
        // over as they are.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateFromTrajectoryAndDataset(mContextHandle,
                                               dataset.getDatasetPath(),
                                               trajectory,
                                               progressCallback));
    }

    /**
     * Triggers the plane decimation.
     *
     * @param mesh Full mesh or mesh segment on which to perform
     *             decimation.
     */
    public void decimatePlanes(TangoMesh mesh) {
        assertValidContext();

        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                decimatePlanes(mContextHandle, mesh));
    }

    /**
     * Retrieve the indices of the active segments.
     *
     * @return The list of indices.
     */
    public List<int[]> getActiveIndices() {
        assertValidContext();

        // This call fills the shared index buffer with the same count-then-triplets layout as
        // update.
        mIndexBuffer.position(0);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                getActiveIndices(mContextHandle, mIndexBuffer));
        mIndexBuffer.position(0);


        return convertIndexBufferToListOfIndices(mIndexBuffer);
    }

    /**
     * Retrieve the bounding box of a cell, defined by an index.
     *
     * @param index Requested index.
     * @param boundary_min Location of the boundary closest to smallest x,y,z.
     * @param boundary_max Location of the boundary closest to largest x,y,z.
     */
    public void getGridSegmentBoundingBox(int[] index, float[] boundary_min,
                                          float[] boundary_max) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                getGridSegmentBoundingBox(mContextHandle, index, boundary_min,
                                     boundary_max));
    }

    /**
     * Retrieve the bounding box of a mesh, defined by an index.
     *
     * @param index Requested index.
     * @param boundaryMin Location of the boundary closest to smallest x,y,z.
     * @param boundaryMax Location of the boundary closest to largest x,y,z.
     */
    public void getMeshSegmentBoundingBox(int[] index, float[] boundaryMin,
                                          float[] boundaryMax) {
        assertValidContext();

        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                getMeshSegmentBoundingBox(mContextHandle, index, boundaryMin, boundaryMax));
    }

    /**
     * Perform surface extraction on the chunk defined by the index.
     *
     * @param index Requested index.
     * @return TangoMesh containing this chunk.
     */
    public TangoMesh extractMeshSegment(int[] index) {
        assertValidContext();
        
        // The native call fills the mesh's byte buffers, and buildMesh then wraps them in typed
        // views.
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractMeshSegment(mContextHandle, index, mesh));
        buildMesh(mesh);
        // The index is copied after extraction so the mesh records which segment it came from.
        // index must hold at least three elements, or this throws ArrayIndexOutOfBoundsException.
        mesh.index[0] = index[0];
        mesh.index[1] = index[1];
        mesh.index[2] = index[2];

        return mesh;
    }

    /**
     * Extracts a mesh of the given segments as a vertex and face list.
     *
     * @param indices Indices of the segments to extract.
     * @return TangoMesh containing vertices and faces.
     */
    public TangoMesh extractMesh(List<int[]> indices) {
        assertValidContext();
        
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractMesh(mContextHandle, indices.toArray(), mesh));
        buildMesh(mesh);

        return mesh;
    }

    /**
     * Extracts the full mesh as a vertex and face list.
     *
     * @return TangoMesh containing vertices and faces.
     */
    public TangoMesh extractFullMesh() {
        assertValidContext();
        
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractFullMesh(mContextHandle, mesh));
        buildMesh(mesh);

        return mesh;
    }

    /**
     * A typed view takes the byte order in effect when it is created, and a ByteBuffer starts
     * big-endian, so the order is set before each view. A buffer the native call left null keeps
     * its view null as well.
     */
    private void buildMesh(TangoMesh tangoMesh) {
        if (tangoMesh.verticesByteBuffer != null) {
            tangoMesh.verticesByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.vertices = tangoMesh.verticesByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.normalsByteBuffer != null) {
            tangoMesh.normalsByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.normals = tangoMesh.normalsByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.texCoordsByteBuffer != null) {
            tangoMesh.texCoordsByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.texCoords = tangoMesh.texCoordsByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.facesByteBuffer != null) {
            tangoMesh.facesByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.faces = tangoMesh.facesByteBuffer.asIntBuffer();
        }
    }

    /**
     * When the context is unset or released, this fails with junit's AssertionFailedError rather
     * than a Tango exception.
     */
    private void assertValidContext() {
        Assert.assertTrue(TAG + " is invalid or was already released",
                          mContextHandle > Long.MIN_VALUE);
    }

    // The first int holds the number of written values, followed by x, y, z
    // index triplets.
    private static List<int[]> convertIndexBufferToListOfIndices(
            ByteBuffer indexByteBuffer) {
        indexByteBuffer.position(0);
        IntBuffer indexIntBuffer = indexByteBuffer.asIntBuffer();
        int numberOfWrittenValues = indexIntBuffer.get(0);
        // Each index takes three of the written values.
        List<int[]> updatedIndices = new ArrayList<>(
                numberOfWrittenValues / 3);

        // A count of 6 yields two indices, read from ints 1-3 and 4-6. A count of 0 gives an empty
        // list.
        for (int i = 1; i < numberOfWrittenValues + 1; i += 3) {
            int[] index = new int[3];
            index[0] = indexIntBuffer.get(i);
            index[1] = indexIntBuffer.get(i + 1);
            index[2] = indexIntBuffer.get(i + 2);

            updatedIndices.add(index);
        }

        return updatedIndices;
    }

    /**
     * Implementation of update for the floorplanning mode.
     *
     * @param pointCloud Vector x, y, z triplets to be integrated.
     * @param pointCloudPose Pose of the point cloud.
     * @return List of updated map cells indices.
     */
    public List<int[]> updateFloorplan(TangoPointCloudData pointCloud,
                                       TangoPoseData pointCloudPose) {
        assertValidContext();

        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateFloorplan(mContextHandle, pointCloud, pointCloudPose, mIndexBuffer,
                                MAX_INDICES));

        mIndexBuffer.position(0);
        IntBuffer indexIntBuffer = mIndexBuffer.asIntBuffer();
        // The first int is the count of written values, as in the 3D updates, but here each entry
        // is a two-int cell index.
        int numberOfWrittenValues = indexIntBuffer.get(0);
        List<int[]> updatedIndices = new ArrayList<>(
                numberOfWrittenValues / 2);

        // A count of 4 yields two cells, read from ints 1-2 and 3-4.
        for (int i = 1; i < numberOfWrittenValues + 1; i += 2) {
            int[] index = new int[2];
            index[0] = indexIntBuffer.get(i);
            index[1] = indexIntBuffer.get(i + 1);

            updatedIndices.add(index);
        }

        return updatedIndices;
    }

    /**
     * Extracts the whole layout of the building, in the form of polygons.
     *
     * @return Full list of TangoPolygons extracted from every segment.
     */
    public List<TangoPolygon> extractFloorplan() {
        assertValidContext();

        // This list is passed to native code to fill.
        List<TangoPolygon> tangoPolygons = new ArrayList<>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractFullFloorplan(mContextHandle, tangoPolygons));
        return tangoPolygons;
    }

    /**
     * Extracts a segment of the building layout.
     *
     * @param cellIndex2d Index of the 2D floorplan segment.
     * @return List of polygons which are part of the segment.
     */
    public List<TangoPolygon> extractFloorplanSegment(int[] cellIndex2d) {
        assertValidContext();

        List<TangoPolygon> tangoPolygons = new ArrayList<>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractFloorplanSegment(mContextHandle, cellIndex2d,
                        tangoPolygons));
        return tangoPolygons;
    }

    /**
     * Extracts list of levels in the extracted model.
     *
     * @return List of floor levels, possibly empty.
     */
    public List<TangoFloorplanLevel> extractFloorplanLevels() {
        assertValidContext();

        List<TangoFloorplanLevel> floorplanLevels = new ArrayList<>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractFloorplanLevels(mContextHandle, floorplanLevels));
        return floorplanLevels;
    }

    /**
     * Provides a level hint to improve layout segmentation.
     *
     * @param level Level entry corresponding to the desired level.
     */
    public void selectFloorplanLevel(TangoFloorplanLevel level) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                selectFloorplanLevel(mContextHandle, level));
    }
    
    /**
     * Resets the level auto estimation.
     */
    public void resetFloorplanLevelsEstimator() {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                resetFloorplanLevelsEstimator(mContextHandle));
    }

    /**
     * Used to track the ongoing progress when updating from a trajectory.
     */
    public interface ProgressCallback {
        void onProgress(int progress);
    }

    @Override
    public void finalize() throws Throwable {
        // Because release does nothing once the context is gone, an explicit release followed by
        // finalize destroys the context only once.
        release();
        super.finalize();
    }

    private static native long createContext(long configHandle);

    private static native int decimatePlanes(long contextHandle, TangoMesh mesh);

    private static native int destroyContext(long contextHandle);

    private static native int clear(long contextHandle);

    private static native int updateWithPointCloud(long contextHandle,
                                                   TangoPointCloudData
                                                           pointCloud,
                                                   TangoPoseData pointCloudPose,
                                                   TangoImageBuffer colorImage,
                                                   TangoPoseData
                                                           colorImagePose,
                                                   ByteBuffer indicesArray,
                                                   int maxIndicesCount);

    private static native int updateWithDepthImage(long contextHandle,
                                                   TangoImageBuffer depthImage,
                                                   TangoPoseData depthPose,
                                                   TangoImageBuffer colorImage,
                                                   TangoPoseData
                                                           colorImagePose,
                                                   ByteBuffer indicesArray,
                                                   int maxIndicesCount);
    private static native int updateFromTrajectoryAndDataset(long contextHandle,
                    String datasetPath, Tango3dReconstructionTrajectory trajectory,
                    ProgressCallback progressCallback);

    private static native int getActiveIndices(long contextHandle,
                                               ByteBuffer indexBuffer);

    private static native int getGridSegmentBoundingBox(long contextHandle,
                                                    int[] index,
                                                    float[] boundaryMin,
                                                    float[] boundaryMax);

    private static native int getMeshSegmentBoundingBox(long contextHandle,
                                                    int[] index,
                                                    float[] boundaryMin,
                                                    float[] boundaryMax);

    private static native int extractMeshSegment(long contextHandle,
                                                 int[] index,
                                                 TangoMesh tangoMesh);

    private static native int extractMesh(long contextHandle,
                                          Object[] indicesArray,
                                          TangoMesh tangoMesh);

    private static native int extractFullMesh(long contextHandle,
                                              TangoMesh tangoMesh);

    // Floorplanning API.
    private static native int updateFloorplan(long contextHandle,
                                              TangoPointCloudData pointCloud,
                                              TangoPoseData pointCloudPose,
                                              ByteBuffer indexBuffer,
                                              int maxIndices);

    private static native int extractFloorplanSegment(long contextHandle,
                                                      int[] index,
                                                      List<TangoPolygon>
                                                      tangoPolygons);

    private static native int extractFullFloorplan(long contextHandle,
                                                   List<TangoPolygon>
                                                   tangoPolygons);

    private static native int extractFloorplanLevels(long contextHandle,
                                                     List<TangoFloorplanLevel>
                                                     tangoFloorplanLevels);

    private static native int selectFloorplanLevel(long contextHandle,
                                                   TangoFloorplanLevel
                                                   tangoFloorplanLevel);

    private static native int resetFloorplanLevelsEstimator(long contextHandle);

    private static native int setDepthCalibration(long contextHandle,
            TangoCameraIntrinsics intrinsics);

    private static native int setColorCalibration(long contextHandle,
            TangoCameraIntrinsics intrinsics);

    private static native int rescaleCameraCalibration(int newWidth,
                                                       int newHeight,
                                                       TangoCameraIntrinsics
                                                               cameraCalibration);
}
