package com.google.atap.tango.reconstruction;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import junit.framework.Assert;

/**
 * Experimental API for Tango 3D reconstruction using depth cache files instead of live
 * 3D reconstruction.
 *
 * Rather than building a mesh right away, each point cloud is converted to a depth image
 * and written as a PNM entry into a zip file, so that the data can be processed later.
 *
 * The depth image buffer is allocated from the camera intrinsics once, when the first
 * point cloud is added, and is reused for all following point clouds.
 */
public class Tango3dReconstructionDepthCacheOutput {
    /**
     * Must be set through setIntrinsics before the first point cloud is added; the add path
     * asserts that it is non-null.
     */
    private TangoCameraIntrinsics mCameraIntrinsics = null;
    private TangoZipOutputStream mDepthImageZipOutputStream = null;
    /**
     * Sized from the intrinsics at the first add and reused after that. A later setIntrinsics call
     * does not resize it.
     */
    private TangoImageBuffer mDepthImageBuffer = null;
    private File mCacheFile = null;


    public static final double NANOSECONDS_IN_SECOND = 1e9;

    /**
     * Create a cache, overwriting any existing content in the specified location.
     *
     * @param cacheFile the file to cache data to.
     */
    public Tango3dReconstructionDepthCacheOutput(File cacheFile) throws IOException{
        mCacheFile = cacheFile;
        initCache(cacheFile);
    }

    /**
     * Set the camera intrinsics to use for the depth images.
     * Must be set before any point cloud is added.
     */
    public void setIntrinsics(TangoCameraIntrinsics intrinsics) {
        mCameraIntrinsics = intrinsics;
    }

    private void initCache(File cacheFile) throws IOException {
        // FileOutputStream truncates an existing file, so the cache always starts as an empty
        // archive at this path.
        mDepthImageZipOutputStream = new TangoZipOutputStream(cacheFile, "depth image");
    }

    /**
     * Release all resources exposed by the cache.  The cache can still be extracted and
     * recreated, but can no longer receive any new point clouds. An add in progress ends first.
     */
    public synchronized void release() {
        mDepthImageZipOutputStream.release();
    }

    /**
     * Release all resources exposed by the cache and then reset the zipfile.
     */
    public synchronized void reset() throws IOException {
        // The old stream is closed before the file is reopened, so the new stream truncates the
        // file and starts an empty archive. Because this method is synchronized with adds, no
        // entry is cut in two by the swap.
        release();
        initCache(mCacheFile);
    }

    /**
     * Convert the point cloud to a depth image and add it to the cache as a PNM entry
     * named after the point cloud timestamp in nanoseconds.  The point cloud itself is
     * not stored.  Nothing is added once the cache has been released.
     */
    public synchronized void addPointCloudAsDepthImage(TangoPointCloudData pointCloud) {
        // Once the stream is released, including after a write error, point clouds are dropped
        // without notice.
        if (!mDepthImageZipOutputStream.isReleased()) {
            addPointCloudAsDepthImageImpl(pointCloud);
        }
    }

    private void addPointCloudAsDepthImageImpl(TangoPointCloudData pointCloud) {
        Assert.assertNotNull(mCameraIntrinsics);
        if (null == mDepthImageBuffer) {
            mDepthImageBuffer = Tango3dReconstructionImageUtils.createDepthImageForCamera(
                    mCameraIntrinsics);
        }
        Tango3dReconstructionImageUtils.convertPointCloudToDepthImage(mCameraIntrinsics,
                                                                      pointCloud,
                                                                      mDepthImageBuffer);
        // PNM with a maximum value of 65535 stores each sample as two big-endian bytes, so the
        // native-order depth values are swapped in place before writing.
        Tango3dReconstructionImageUtils.convertEndiannessNativeToBig(mDepthImageBuffer);
        // The cast truncates toward zero. For example, 1.5 s gives 1500000000 and the entry name
        // depthimage_00000000001500000000.pnm. Padding to 20 digits keeps non-negative timestamps
        // in name order.
        long timestampNs = (long) (pointCloud.timestamp * NANOSECONDS_IN_SECOND);
        String filename = String.format("depthimage_%020d.pnm", timestampNs);
        String pnmHeader = String.format("P5\n%d %d\n65535\n",
                                         mDepthImageBuffer.width, mDepthImageBuffer.height);
        // The header is ASCII, so its char count equals its byte count. For 640 x 480 the header
        // is 17 bytes and the data 614400, giving 614417 in all.
        int fileSize = pnmHeader.length() + mDepthImageBuffer.data.capacity();
        mDepthImageZipOutputStream.addEntry(filename, fileSize);
        mDepthImageZipOutputStream.addBytes(pnmHeader.getBytes(StandardCharsets.US_ASCII));
        mDepthImageZipOutputStream.addByteBuffer(mDepthImageBuffer.data);
    }

    /**
     * Release all resources and move the underlying File into the given folder.
     *
     * @return true if the file was moved.
     */
    public synchronized boolean moveToAndRelease(File depthCacheFolder) {
        // The zip is closed first so its data is complete on disk before the rename.
        release();
        File newFile = new File(depthCacheFolder, mCacheFile.getName());
        // If the rename fails, mCacheFile still points at the old location.
        if (mCacheFile.renameTo(newFile)) {
            mCacheFile = newFile;
            return true;
        }
        return false;
    }

    /**
     * Delete the underlying File and release all resources.
     */
    public synchronized void delete() {
        release();
        mCacheFile.delete();
    }

}
