package com.google.atap.tango.reconstruction;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Java implementation for stream interface to a FileOutputStream. For writing zip files.
 */
class TangoZipOutputStream {
    private static final String TAG = TangoZipOutputStream.class.getSimpleName();

    private final String mStreamName;
    private ZipOutputStream mZipStream;
    private byte[] mJavaByteArray = null;

    /**
     * Default constructor - left uninitialized.
     */
    public TangoZipOutputStream() {
        // With no stream, isReleased is true and every write method does nothing.
        mStreamName = "output-noop";
        mZipStream = null;
    }

    /**
     * Constructor. Creates a BufferedOutputStream and wraps it in a ZipOutputStream.
     */
    public TangoZipOutputStream(File zipFile, String streamName) throws IOException {
        mStreamName = streamName;
        // FileOutputStream truncates an existing file, so the new archive replaces its content.
        mZipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
    }

    /**
     * Closes mZipStream.
     */
    public void release() {
        if (mZipStream != null) {
            try {
                mZipStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception closing " + mStreamName + " zip stream", e);
            }
        }
        // The stream is cleared even if close failed, so the object counts as released either way.
        // The scratch array is dropped too.
        mZipStream = null;
        mJavaByteArray = null;
    }

    /**
     * Queries the state of mZipStream.
     *
     * @return True if this mZipStream is uninitialized or has been closed.
     */
    public boolean isReleased() {
        return mZipStream == null;
    }

    /**
     * Begins writing a new ZipEntry to the ZipOutputStream. The stream will position the
     * stream to the beginning of the entry data.
     *
     * @param entryName the name of the ZipEntry.
     * @param entrySize the size of the ZipEntry.
     */
    public void addEntry(String entryName, int entrySize) {
        if (mZipStream != null) {
            try {
                ZipEntry ze = new ZipEntry(entryName);
                // ZipOutputStream checks this size against the bytes written when the entry is
                // closed, so it must equal the exact entry length.
                ze.setSize(entrySize);
                mZipStream.putNextEntry(ze);
            } catch (IOException e) {
                Log.e(TAG, mStreamName + " mZipStream.putNextEntry failed, closing stream", e);
                // After any failure the stream is closed, later calls on this object do nothing,
                // and callers can detect this with isReleased.
                release();
            }
        }
    }

    /**
     * Writes a subset of a byte array to the current position in the ZipOutputStream.
     *
     * @param bytes an array containing data to be written.
     * @param offset the offset into the byte array.
     * @param length the number of bytes to write.
     */
    public void addBytes(byte[] bytes, int offset, int length) {
        if (mZipStream != null) {
            try {
                mZipStream.write(bytes, offset, length);
            } catch (IOException e) {
                Log.e(TAG, mStreamName + " mZipStream.write failed, closing stream", e);
                release();
            }
        }
    }

    /**
     * Writes a byte array to the current position in the ZipOutputStream.
     *
     * @param bytes an array containing data to be written.
     */
    public void addBytes(byte[] bytes) {
        addBytes(bytes, 0, bytes.length);
    }

    private byte[] getJavaByteArray(int length) {
        if (mJavaByteArray == null || mJavaByteArray.length <= length) {
            mJavaByteArray = new byte[length];
        }
        return mJavaByteArray;
    }

    /**
     * Writes a byte buffer to the current position in the ZipOutputStream.
     *
     * @param byteBuffer a ByteBuffer containing data to be written.
     */
    public void addByteBuffer(ByteBuffer byteBuffer) {
        // A direct buffer has no accessible backing array, so its contents are copied into a heap
        // array before writing. The whole capacity is written, not just up to the limit.
        byte[] bytes = getJavaByteArray(byteBuffer.capacity());
        byteBuffer.get(bytes, 0, byteBuffer.capacity());
        // get advances the position and reads capacity bytes from it, so the position must be 0 on
        // entry. Resetting it lets the same buffer be written again.
        byteBuffer.position(0);
        addBytes(bytes, 0, byteBuffer.capacity());
    }
}
