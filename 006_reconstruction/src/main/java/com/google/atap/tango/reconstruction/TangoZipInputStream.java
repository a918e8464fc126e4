package com.google.atap.tango.reconstruction;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Java implementation for stream interface to a TangoZipInputStream.
 */
public class TangoZipInputStream {

    private static final String TAG = TangoZipInputStream.class.getSimpleName();

    private final String mStreamName;
    private final File mZipFile;
    private ZipInputStream mZipStream;
    private byte[] mJavaByteArray = null;

    /**
     * Default constructor - only used to leave an uninitialized stream.
     */
    public TangoZipInputStream() {
        // With no stream, every method behaves as released: getNextEntry returns null, readBytes
        // returns -1 and getNumEntriesWithFileReset returns 0.
        mStreamName = "input-noop";
        mZipFile = null;
        mZipStream = null;
    }

    /**
     * Constructor, creates a BufferedInputStream and wraps it in a ZipInputStream.
     */
    public TangoZipInputStream(File zipFile, String streamName) throws IOException {
        mStreamName = streamName;
        mZipFile = zipFile;
        mZipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
    }

    /**
     * Set byte array size.
     */
    public void setJavaArrayExpectedSize(int expectedSize) {
        // Presizes the array that readBytes fills, so entries up to this size need no growth. Any
        // earlier array is replaced.
        mJavaByteArray = new byte[expectedSize];
    }

    /**
     * Closes the mZipStream.
     */
    public void release() {
        if (mZipStream != null) {
            try {
                mZipStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception closing " + mStreamName + " zip stream");
            }
        }
        mZipStream = null;
    }

    /**
     * Checks the state of mZipStream.
     *
     * @return True if uninitialized or if the mZipStream has been closed.
     */
    public boolean isReleased() {
        return mZipStream == null;
    }

    /**
     * Returns the next ZipEntry in the zip file, or null if the end of the file has been
     * reached, the stream is released, or an I/O error has occurred.
     *
     * @return the next ZipEntry or null.
     */
    public ZipEntry getNextEntry() {
        if (!isReleased()) {
            try {
                return mZipStream.getNextEntry();
            } catch (IOException e) {
                Log.e(TAG, "Exception getting next entry from " + mStreamName + " zip stream");
                // After an I/O error the stream is released, so later calls also return null, the
                // same as at the end of the archive.
                release();
            }
        }
        return null;
    }

    /**
     * Copies bytes from the current zip entry into the internal byte array, growing it as
     * needed, until all bytes have been read. The bytes are available from getBytes().
     *
     * @return the number of bytes read, or -1 if the stream is released or an I/O error
     * has occurred.
     */
    public int readBytes() {
        if (!isReleased()) {
            try {
                if (null == mJavaByteArray) {
                    // This starting size applies when no expected size was set. The array doubles
                    // when full, so a 10000-byte entry grows it from 4096 to 8192 to 16384.
                    mJavaByteArray = new byte[4096];
                }
                int totalBytesRead = 0;
                while (true) {
                    int bytesLeft = mJavaByteArray.length - totalBytesRead;
                    if (bytesLeft == 0) {
                        byte[] newByteArray = new byte[mJavaByteArray.length * 2];
                        System.arraycopy(
                                mJavaByteArray, 0, newByteArray, 0, mJavaByteArray.length);
                        mJavaByteArray = newByteArray;
                        bytesLeft = mJavaByteArray.length - totalBytesRead;
                    }
                    // One read may return fewer bytes than asked for, so reading repeats until the
                    // entry ends.
                    int bytesRead = mZipStream.read(mJavaByteArray, totalBytesRead, bytesLeft);
                    // ZipInputStream returns -1 at the end of the current entry.
                    if (bytesRead <= 0) {
                    // -1 indicates the end of the entry.
                        return totalBytesRead;
                    }
                    totalBytesRead += bytesRead;
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception getting next entry from " + mStreamName + " zip stream");
                release();
            }
        }
        return -1;
    }

    /**
     * Returns a byte array containing the read bytes.
     */
    public byte[] getBytes() {
       // The same array is overwritten by the next readBytes. Only the first count bytes returned
       // by readBytes belong to the current entry; the rest may be left over from earlier entries.
       return mJavaByteArray;
    }

    /**
     * Returns the number of ZipEntries in mZipStream by iterating until the end of the file,
     * then reopens the file so that reading starts again at the first entry. The current
     * position in the stream is lost.
     *
     * @return number of ZipEntries in the current archive.
     */
    public int getNumEntriesWithFileReset() {
        if (isReleased()) {
            return 0;
        }
        try {
            int numEntries = 0;
            // ZipInputStream only moves forward, so counting consumes the whole stream and the
            // file must be reopened to start again.
            while (mZipStream.getNextEntry() != null) {
               numEntries++;
            }
            // The old file handle is closed before the file is reopened.
            release();
            mZipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(mZipFile)));
            return numEntries;
        } catch (IOException e) {
            Log.e(TAG, "Exception getting entry count from " + mStreamName + " zip stream");
            // An I/O error also returns 0, like an empty archive; isReleased tells the two cases
            // apart.
            release();
        }
        return 0;
    }
}
