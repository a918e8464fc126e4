package com.google.atap.tango.dataset;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides access to remote datasets via the File Provider.
 */
public class TangoDatasetRemote {
    /**
     * The only state of this class; equals() and hashCode() depend on it alone.
     */
    private final String mUuid;

    public TangoDatasetRemote(String dataset_uuid) {
        mUuid = dataset_uuid;
    }

    public String getUUID() {
        return this.mUuid;
    }

    @Override
    public String toString() {
        return "TangoDatasetRemote:" + mUuid;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof TangoDatasetRemote) {
            return this.mUuid.equals(((TangoDatasetRemote)object).getUUID());
        }
        // For any object that is not a TangoDatasetRemote, this falls back to identity comparison.
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return this.mUuid.hashCode();
    }

    /**
     * Return a list, possibly empty, of the TangoDatasets available remotely.
     *
     * The returned list is a snapshot of the remote datasets at the time of call.
     *
     * @param context Android context where the method is executed.
     * @return a list, possibly empty, of the TangoDatasets available remotely.
     */
    public static List<TangoDatasetRemote> getRemoteDatasetsList(Context context) {
        ArrayList<TangoDatasetRemote> result = new ArrayList<>();
        // An empty subdir lists the datasets root. Without recursion or a "/" suffix, each entry
        // is a bare dataset uuid.
        for (String uuid : listRemoteFiles(context, "", false, false)) {
            result.add(new TangoDatasetRemote(uuid));
        }
        return result;
    }

    /**
     * Return the remote dataset named by the current.uuid entry in the remote dataset root.
     *
     * @param context Android context where the method is executed.
     * @return the current remote dataset, or null if there is none.
     */
    public static TangoDatasetRemote getCurrentRemoteDataset(Context context) {
        TangoDatasetRemote result = null;
        Uri uri = makeFileProviderUri("current.uuid");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() >= 1) {
                if (cursor.moveToFirst()) {
                    // Column 0 of the first row holds the uuid. With no rows, the method returns
                    // null.
                    String uuid = cursor.getString(0);
                    result = new TangoDatasetRemote(uuid);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * A ProgressCallback for downloading large remote Datasets to local storage.
     */
    public interface ProgressCallback {
        /**
         * A callback for providing download progress.
         *
         * @param percentage progress in percent.
         */
        void onProgress(int percentage);
    }

    /**
     * Copy this dataset from the remote recording service to local storage.
     *
     * @param context Android context where the method is executed.
     * @param datasetTargetDir directory where the Dataset files should be copied.
     * @return true on success
     */
    public boolean copyRemoteToLocal(Context context, File datasetTargetDir) {
        return copyRemoteToLocal(context, datasetTargetDir, null);
    }

    /**
     * Copy this dataset from the remote recording service to local storage.
     *
     * @param context Android context where the method is executed.
     * @param datasetTargetDir directory where the Dataset files should be copied.
     * @param progressCallback optional progress callback
     * @return true on success
     */
    public boolean copyRemoteToLocal(Context context, File datasetTargetDir, ProgressCallback progressCallback) {
        // List files to be copied
        Collection<String> files = listRemoteFiles(context, mUuid, true, true);

        // Computed once before copying starts. A file whose size cannot be read counts as 0
        // towards the total.
        long totalCopySize = getRemoteFileListSize(context, files);
        AtomicLong totalCopiedSize = new AtomicLong(0);

        for (String file : files) {
            File localFile = resolveLocalFile(datasetTargetDir, file);
            // Rejects entries that would resolve outside the target directory. Returning here
            // aborts the whole copy, and files already copied stay on disk.
            if (localFile == null) {
                return false;
            }
            if (file.endsWith("/")) {
                localFile.mkdirs();
            } else {
                // The file's folder, the dataset's own at first, may not exist yet.
                localFile.getParentFile().mkdirs();
                if (!copyRemoteFile(context, file, localFile,
                        totalCopiedSize, totalCopySize, progressCallback)) {
                    return false;
                }
            }
        }
        // Final report after every file; it reaches 100 when the copied bytes equal the
        // pre-computed total.
        callProgressCallbackSafe(totalCopiedSize, totalCopySize, progressCallback);
        return true;
    }

    /**
     * Delete the dataset data remotely.
     *
     * @param context Android context where the method is executed.
     * @return true on success
     */
    public boolean deleteRemote(Context context) {
        // List files to be deleted; files first, then directories
        Collection<String> files = listRemoteFiles(context, mUuid, true, true);

        // Every file is deleted before any directory.
        for (String file : files) {
            if (!file.endsWith("/")) {
                if (!deleteRemoteFile(context, file)) {
                    return false;
                }
            }
        }
        // Children are listed after their parents, so directories are deleted from the end.
        for (String file : reversed(files)) {
            if (file.endsWith("/")) {
                if (!deleteRemoteFile(context, file)) {
                    return false;
                }
            }
        }
        // The dataset root itself is not part of the listing, because listing starts inside it, so
        // it is deleted last.
        if (!deleteRemoteFile(context, mUuid)) {
            return false;
        }
        return true;
    }

    /**
     * Move this dataset from the remote recording service to local storage.
     *
     * @param context Android context where the method is executed.
     * @param datasetTargetDir directory where the Dataset files should be copied.
     * @return true on success
     */
    public boolean moveRemoteToLocal(Context context, File datasetTargetDir) {
        return moveRemoteToLocal(context, datasetTargetDir, null);
    }

    public boolean moveRemoteToLocal(Context context, File datasetTargetDir,
            ProgressCallback progressCallback) {
        // List files to be moved
        Collection<String> files = listRemoteFiles(context, mUuid, true, true);

        long totalCopySize = getRemoteFileListSize(context, files);
        AtomicLong totalCopiedSize = new AtomicLong(0);

        for (String file : files) {
            File localFile = resolveLocalFile(datasetTargetDir, file);
            if (localFile == null) {
                return false;
            }
            if (file.endsWith("/")) {
                localFile.mkdirs();
            } else {
                // The file's folder, the dataset's own at first, may not exist yet.
                localFile.getParentFile().mkdirs();
                if (!copyRemoteFile(context, file, localFile,
                        totalCopiedSize, totalCopySize, progressCallback)) {
                    return false;
                }
                // A remote file is deleted only after its local copy succeeded. An early return
                // leaves the dataset split between remote and local storage.
                if (!deleteRemoteFile(context, file)) {
                    return false;
                }
            }
        }
        // Children are listed after their parents, so directories are deleted from the end.
        for (String file : reversed(files)) {
            if (file.endsWith("/")) {
                if (!deleteRemoteFile(context, file)) {
                    return false;
                }
            }
        }
        if (!deleteRemoteFile(context, mUuid)) {
            return false;
        }

        callProgressCallbackSafe(totalCopiedSize, totalCopySize, progressCallback);
        return true;
    }

    /**
     * List the remote files of this Dataset, including subdirectories recursively.
     *
     * @param context Android context where the method is executed.
     * @return a list of remote files (paths relative to the remote datasets root)
     */
    public Iterable<String> listRemoteFiles(Context context) {
        return listRemoteFiles(context, mUuid, true, true);
    }

    /**
     * Generate the base URL for File Provider queries.
     *
     * @return a base URL for File Provider queries
     */
    private static String makeFileProviderBaseUrl() {
        return "content://" + TangoDatasetAPI.TANGO_FILEPROVIDER_AUTHORITY_V1 + "/datasets/";
    }

    /**
     * Generate the File Provider URI for a path below the datasets root.
     *
     * @param subpath path relative to the datasets root
     * @return a File Provider URI
     */
    private static Uri makeFileProviderUri(String subpath) {
        // subpath is appended verbatim to the base URL without encoding.
        return Uri.parse(makeFileProviderBaseUrl() + subpath);
    }

    /* Return the local file for a remote path, or null if it would lie outside baseDir */
    private static File resolveLocalFile(File baseDir, String relativePath) {
        try {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator prevents a sibling from passing as a child, e.g. base /a/ds
            // must not accept /a/ds2/x. A target equal to baseDir itself (relative path "" or ".")
            // is rejected too.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            String targetPath = new File(baseDir, relativePath).getCanonicalPath();
            if (targetPath.startsWith(prefix)) {
                // The path is checked in canonical form but returned in its non-canonical form.
                return new File(baseDir, relativePath);
            }
            Log.e(TAG, "remote path " + relativePath + " is outside " + baseDir.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "failed to resolve local path for " + relativePath, e);
        }
        return null;
    }

    /** A listing from its end: children come before the directories holding them. */
    private static List<String> reversed(Collection<String> files) {
        List<String> reversed = new ArrayList<>(files);
        Collections.reverse(reversed);
        return reversed;
    }

    private static String prefixPath(String prefix, String path) {
        // With an empty prefix there is no leading slash, e.g. ("", "d") gives "d" and ("abc",
        // "d") gives "abc/d".
        return (prefix.length() > 0) ? (prefix + "/" + path) : path;
    }

    /**
     * List files and directories from the remote recording service.
     *
     * @param context Android context where the method is executed.
     * @param subdir path relative to the datasets root, e.g. a dataset uuid
     * @param recurse if true, recursively list files in subdirectories
     * @param dirListSuffix if true, returned directories have a "/" suffix
     * @return list of relative file paths
     */
    public static Collection<String> listRemoteFiles(Context context,
            String subdir, boolean recurse, boolean dirListSuffix) {
        ArrayList<String> result = new ArrayList<>();

        Uri uri = makeFileProviderUri(subdir);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // Column 0 holds the entry name and column 1 a non-zero directory flag. A null or empty
        // cursor yields an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String fileName = cursor.getString(0);
                boolean isDirectory = cursor.getInt(1) != 0;
                if (isDirectory) {
                    result.add(prefixPath(subdir, fileName) + (dirListSuffix ? "/" : ""));
                    if (recurse) {
                        // Depth-first: the contents of a directory follow its own entry directly.
                        result.addAll(listRemoteFiles(context, prefixPath(subdir, fileName),
                                recurse, dirListSuffix));
                    }
                } else {
                    result.add(prefixPath(subdir, fileName));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Progress is reported every 30000 / 1000 = 30 chunks, i.e. every 30 × 1,024,000 bytes. The
     * first chunk always reports, because the counter starts at 0.
     */
    private static final int PROGRESS_CALLBACK_EVERY_KBYTES = 30000;
    private static final int COPY_BUFFER_KBYTES = 1000;

    /**
     * Copy a single remote file to local storage.
     *
     * <p/>
     * Progress is reported as totalCopiedSize/totalCopySize.
     *
     * @param remoteFilePath remote file path, as returned by listRemoteFiles()
     * @param dstFile local destination file
     * @param totalCopiedSize running count of copied bytes
     * @param totalCopySize total size to be copied
     * @param progressCallback progress reporting callback object or null
     * @return true on success
     */
    private boolean copyRemoteFile(Context context, String remoteFilePath, File dstFile,
            AtomicLong totalCopiedSize, long totalCopySize,
            ProgressCallback progressCallback) {
        Uri fileUri = makeFileProviderUri(remoteFilePath);
        ContentResolver resolver = context.getContentResolver();
        try {
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileUri, "r")) {
                try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                    try (FileOutputStream out = new FileOutputStream(dstFile)) {
                        try (FileChannel inc = in.getChannel()) {
                            try (FileChannel outc = out.getChannel()) {
                                long size = inc.size();
                                long pos = 0;
                                // Each transferTo() asks for at most 1,024,000 bytes.
                                long incr = 1024 * COPY_BUFFER_KBYTES;
                                int progressCallbackSpin = 0;
                                while (pos < size) {
                                    // transferTo() may copy fewer bytes than requested, so pos and
                                    // the running total advance by the actual count.
                                    long copiedCount = inc.transferTo(pos, incr, outc);
                                    pos += copiedCount;
                                    totalCopiedSize.addAndGet(copiedCount);
                                    if (progressCallbackSpin % (PROGRESS_CALLBACK_EVERY_KBYTES / COPY_BUFFER_KBYTES) == 0) {
                                        callProgressCallbackSafe(totalCopiedSize, totalCopySize, progressCallback);
                                    }
                                    progressCallbackSpin++;
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to copy file " + remoteFilePath + " to " + dstFile.getAbsolutePath(), e);
        }
        return false;
    }

    /* Report current progress and catch() progressCallback.onProgress() exceptions */
    private void callProgressCallbackSafe(AtomicLong totalCopiedBytes,
            long totalCopySize, ProgressCallback progressCallback) {
        if (progressCallback != null) {
            try {
                // The 100L forces long arithmetic, e.g. 30,720,000 of 61,440,000 bytes gives 50.
                // With a total of 0 the division throws, and the exception is caught below, so no
                // progress is reported.
                int percent = (int) ((100L * totalCopiedBytes.get()) / totalCopySize);
                progressCallback.onProgress(percent);
            } catch (Exception e) {
                Log.w(TAG, "progressCallback.onProgress() reported exception ", e);
            }
        }
    }

    /* Return the size of a remote file, or 0 if it cannot be opened */
    private long getRemoteFileSize(Context context, String remoteFilePath) {
        Uri fileUri = makeFileProviderUri(remoteFilePath);
        ContentResolver resolver = context.getContentResolver();
        try {
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileUri, "r")) {
                return pfd.getStatSize();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get file size " + remoteFilePath, e);
            return 0;
        }
    }

    private long getRemoteFileListSize(Context context, Iterable<String> fileList) {
        long size = 0;
        for (String file : fileList) {
            // Directory entries end in "/" and add no bytes.
            if (!file.endsWith("/")) {
                size += getRemoteFileSize(context, file);
            }
        }
        return size;
    }

    private static boolean deleteRemoteFile(Context context, String remoteFilePath) {
        Uri fileUri = makeFileProviderUri(remoteFilePath);
        ContentResolver resolver = context.getContentResolver();
        int numFilesDeleted = resolver.delete(fileUri, null, null);
        if (numFilesDeleted < 1) {
            Log.e(TAG, "failed to delete file " + remoteFilePath);
        }
        // Success means the provider reported at least one deleted row.
        return numFilesDeleted > 0;
    }

    private static final String TAG = TangoDatasetRemote.class.getSimpleName();
}
