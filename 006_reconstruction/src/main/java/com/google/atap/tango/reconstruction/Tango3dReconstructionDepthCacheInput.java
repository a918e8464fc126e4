/*
 * Reads 16-bit binary PNM depth images out of a zip file, one entry at a time, into a single
 * reusable TangoImageBuffer. The constructor opens the stream and counts its entries.
 * setIntrinsics must run before getNextDepthImage, because it creates the buffer whose width,
 * height and stride each entry is checked against. Each getNextDepthImage call moves forward past
 * entries that fail a name, header or size check, and returns the same buffer overwritten, or null
 * once entries run out.
 */
package com.google.atap.tango.reconstruction;

import android.util.Log;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * This class wraps functionality to extract depth images in PGM format from a
 * Tango DepthCache zip file.
 */
public class Tango3dReconstructionDepthCacheInput {
    private static final String TAG =
            Tango3dReconstructionDepthCacheInput.class.getSimpleName();
    /**
     * Bytes searched for the header; it is also added to the expected read size so the header fits
     * beside the pixel data.
     */
    private static final int MAX_HEADER_READ_SIZE = 0x80;

    private TangoZipInputStream mDepthImageZipInputStream;
    private TangoImageBuffer mDepthImageBuffer = null;
    private int mNumEntries;

    /**
     * find() is used rather than matches(), so the name may carry a prefix such as a folder path;
     * group 1 is read as nanoseconds.
     */
    private static final Pattern PATTERN_FILENAME =
            Pattern.compile("depthimage_([0-9]+)\\.pnm");
    /**
     * Requires P5, width, height and a maximum value of 65535; DOTALL lets the single wildcard
     * separators match a newline.
     */
    private static final Pattern PATTERN_PNM_HEADER =
            Pattern.compile("P5.([0-9]+) ([0-9]+).65535", Pattern.DOTALL);

    public Tango3dReconstructionDepthCacheInput(File zipDepth) throws
                                                               IOException {
        mDepthImageZipInputStream =
                new TangoZipInputStream(zipDepth, "depth image");
        mNumEntries = mDepthImageZipInputStream.getNumEntriesWithFileReset();
    }

    public int getNumEntries() {
        return mNumEntries;
    }

    public void setIntrinsics(TangoCameraIntrinsics intrinsics) {
        mDepthImageBuffer =
                Tango3dReconstructionImageUtils.createDepthImageForCamera(
                        intrinsics);
        // Two bytes per 16-bit sample plus header room; for 320x180 this is 320*180*2 + 128 =
        // 115328.
        mDepthImageZipInputStream.setJavaArrayExpectedSize(
                intrinsics.width * intrinsics.height * 2 + MAX_HEADER_READ_SIZE);
    }

    public TangoImageBuffer getNextDepthImage() {
        ZipEntry ze;
        // Rejected entries are consumed and never revisited. The returned buffer is the one shared
        // across calls, so the next call overwrites it.
        while ((ze = mDepthImageZipInputStream.getNextEntry()) != null) {
            if (getDepthImageFromZipEntry(ze)) {
                // Found the next entry.
                return mDepthImageBuffer;
            }
        }
        return null;
    }

    private boolean getDepthImageFromZipEntry(ZipEntry ze) {
        Matcher m = PATTERN_FILENAME.matcher(ze.getName());
        if (!m.find()) {
            return false;
        }

        double timestamp;
        try {
            String timestampString = m.group(1);
            long timestampNs = Long.parseLong(timestampString);
            // The divisor comes from the output class, so a value written there as nanoseconds
            // reads back here in seconds.
            timestamp = timestampNs / Tango3dReconstructionDepthCacheOutput.NANOSECONDS_IN_SECOND;
        } catch (NumberFormatException ex) {
            Log.w(TAG, "cannot parse filename " + ze.getName());
            return false;
        }

        // Only the first bytesRead bytes of the array hold this entry's data.
        int bytesRead = mDepthImageZipInputStream.readBytes();
        byte[] bytes = mDepthImageZipInputStream.getBytes();
        if (bytesRead <= 0) {
            Log.w(TAG, "bad size read (" + bytesRead + ") for filename " +
                       ze.getName());
            return false;
        }

        // The PNM header ends after the third newline.
        int headerLen = 0;
        int eolCounter = 0;
        // With no third newline inside the first 128 bytes, headerLen stays 0.
        for (int i = 0; i < bytesRead && i < MAX_HEADER_READ_SIZE; i++) {
            if (bytes[i] == '\n') {
                eolCounter++;
                if (eolCounter == 3) {
                    // For the header "P5\n640 480\n65535\n", the third newline is at index 16, so
                    // headerLen is 17.
                    headerLen = i + 1;
                    break;
                }
            }
        }
        if (headerLen == 0) {
            Log.w(TAG,
                  "failed to find header for filename " + ze.getName());
            return false;
        }

        String header =
                new String(bytes, 0, headerLen, StandardCharsets.UTF_8);
        m = PATTERN_PNM_HEADER.matcher(header);
        if (!m.find()) {
            Log.w(TAG, "failed to parse header for filename " + ze.getName());
            return false;
        }

        int width, height;
        try {
            width = Integer.parseInt(m.group(1));
            height = Integer.parseInt(m.group(2));
        } catch (NumberFormatException ex) {
            Log.w(TAG, "failed to parse pnm header [" + header + "] for filename " +
                       ze.getName());
            return false;
        }

        // mDepthImageBuffer is null until setIntrinsics has run.
        if (width != mDepthImageBuffer.width ||
            height != mDepthImageBuffer.height) {
            Log.w(TAG, "image size mismatch,  pnm header [" +
                       header + "] for filename " + ze.getName());
            return false;
        }

        // The payload must be exactly stride * height bytes. Trailing or missing bytes reject the
        // entry.
        int imageDataSize = mDepthImageBuffer.stride * mDepthImageBuffer.height;
        if (imageDataSize != bytesRead - headerLen) {
            Log.w(TAG, "image data size mismatch, expected=" +
                       imageDataSize + ", actual=" + (ze.getSize() - headerLen));
            return false;
        }
        // Rewinding before put makes the copy start at the beginning of the image. Rewinding again
        // afterwards lets readers start there too.
        mDepthImageBuffer.data.position(0);
        mDepthImageBuffer.data.put(bytes, headerLen, imageDataSize);
        // PNM keeps the samples big-endian; the image takes them in native order, as the output
        // side had them before it swapped them.
        Tango3dReconstructionImageUtils.convertEndiannessBigToNative(mDepthImageBuffer);
        mDepthImageBuffer.data.position(0);
        mDepthImageBuffer.timestamp = timestamp;

        return true;
    }
}
