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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * TangoDatasetRemote class. This class contains a reference to a remotely-recorded dataset. Methods
 * are provided for moving contents of remote datasets.  Basically, client code gets a list of
 * TangoDatasetRemotes from the remote service (getRemoteDatasetsList) and can then use this class
 * to move those files where it needs them.
 */
public class TangoDatasetRemote {

    public interface ProgressCallback {
        void onProgress(int progress);
    }

    private final String mUuid;

    private final static String TAG = TangoDatasetRemote.class.getSimpleName();

    public TangoDatasetRemote(String uuid) {
        mUuid = uuid;
    }

    public String getUUID() {
        return mUuid;
    }

    @Override
    public String toString() {
        return "TangoDatasetRemote:" + mUuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TangoDatasetRemote)
            return mUuid.equals(((TangoDatasetRemote) obj).getUUID());
        else
            return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return mUuid.hashCode();
    }

    public static List<TangoDatasetRemote> getRemoteDatasetsList(Context context) {
        ArrayList<TangoDatasetRemote> remotes = new ArrayList<>();
        // Lists only the root, without recursion or trailing slashes, so each top-level name is
        // taken as a uuid.
        for (String s: listRemoteFiles(context, "", false, false))
            remotes.add(new TangoDatasetRemote(s));
        return remotes;
    }

    /**
     * Get the TangoDatasetRemote for the currently-recording dataset, or null
     * if none.
     *
     * @param context The context used to query the file provider.
     * @return The current remote dataset, or null.
     */
    public static TangoDatasetRemote getCurrentRemoteDataset(Context context) {
        TangoDatasetRemote result = null;

        Uri uri = makeFileProviderUri("current.uuid");

        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            // Only the first row is read; a null cursor or no rows yields null.
            if (c.getCount() >= 1 && c.moveToFirst()) {
                String uuid = c.getString(0);
                result = new TangoDatasetRemote(uuid);
            }
            c.close();
        }
        return result;
    }

    public boolean copyRemoteToLocal(Context context, File datasetTargetDir) {
        return copyRemoteToLocal(context, datasetTargetDir, null);
    }

    public boolean copyRemoteToLocal(Context context,
                                     File datasetTargetDir,
                                     ProgressCallback progressCallback) {
        // The whole recursive listing is fetched before copying; trailing slashes are what mark
        // directories below.
        Collection<String> remoteFiles = listRemoteFiles(context, mUuid, true, true);

        int fileNo = 0;
        int fileCount = countFiles(remoteFiles);
        for (String remoteFile: remoteFiles) {
            File localFile = resolveInDirectory(datasetTargetDir, remoteFile);
            if (localFile == null) {
                return false;
            }
            if (remoteFile.endsWith("/")) {
                // its a directory
                localFile.mkdirs();
            } else {
                // its a file; its folder, the dataset's own at first, may not exist yet
                localFile.getParentFile().mkdirs();
                if (!copyRemoteFile(context, remoteFile, localFile)) {
                    return false;
                }

                if (progressCallback != null) {
                    ++fileNo;
                    // Multiplying before dividing keeps small fractions, e.g. 1 of 3 gives 33, not
                    // 0. Only files are counted, so 3 files report 33, 66, 100.
                    int percentDone = 100 * fileNo / fileCount;
                    progressCallback.onProgress(percentDone);
                }
            }
        }
        return true;
    }

    public boolean deleteRemote(Context context) {
        Collection<String> remoteFiles = listRemoteFiles(context, mUuid, true, true);

        // Stops at the first failure and returns false, leaving the remaining remote entries in
        // place.
        for (String remoteFile : remoteFiles) {
            if (!remoteFile.endsWith("/")) {
                if (!deleteRemoteFile(context, remoteFile)) {
                    return false;
                }
            }
        }

        // Remove directories once their files have been deleted, children before parents.
        for (String remoteFile: reversed(remoteFiles)) {
            if (remoteFile.endsWith("/")) {
                if (!deleteRemoteFile(context, remoteFile)) {
                    return false;
                }
            }
        }

        // finally, delete uuid
        if (!deleteRemoteFile(context, mUuid))
            return false;


        return true;
    }

    public boolean moveRemoteToLocal(Context context, File datasetTargetDir) {
        return moveRemoteToLocal(context, datasetTargetDir, null);
    }

    public boolean moveRemoteToLocal(Context context,
                                     File datasetTargetDir,
                                     ProgressCallback progressCallback) {
        Collection<String> remoteFiles = listRemoteFiles(context, mUuid, true, true);

        int fileNo = 0;
        int fileCount = countFiles(remoteFiles);
        for (String remoteFile: remoteFiles) {
            File localFile = resolveInDirectory(datasetTargetDir, remoteFile);
            if (localFile == null) {
                return false;
            }
            if (remoteFile.endsWith("/")) {
                // its a directory
                localFile.mkdirs();
            } else {
                // its a file; its folder, the dataset's own at first, may not exist yet
                localFile.getParentFile().mkdirs();
                if (!copyRemoteFile(context, remoteFile, localFile)) {
                    return false;
                }
                // A remote file is deleted only after its local copy succeeded; a later failure
                // returns false with earlier files already moved.
                if (!deleteRemoteFile(context, remoteFile)) {
                    return false;
                }

                if (progressCallback != null) {
                    ++fileNo;
                    int percentDone = 100 * fileNo / fileCount;
                    progressCallback.onProgress(percentDone);
                }
            }
        }

        // Remove directories once their files have been deleted, children before parents.
        for (String remoteFile: reversed(remoteFiles)) {
            if (remoteFile.endsWith("/")) {
                if (!deleteRemoteFile(context, remoteFile)) {
                    return false;
                }
            }
        }

        // finally, delete uuid
        if (!deleteRemoteFile(context, mUuid))
            return false;

        return true;
    }

    private static int countFiles(Collection<String> remoteFiles) {
        int count = 0;
        for (String remoteFile : remoteFiles) {
            if (!remoteFile.endsWith("/")) {
                count++;
            }
        }
        return count;
    }

    /** A listing from its end: children come before the directories holding them. */
    private static List<String> reversed(Collection<String> remoteFiles) {
        List<String> reversed = new ArrayList<>(remoteFiles);
        Collections.reverse(reversed);
        return reversed;
    }

    public Iterable<String> listRemoteFiles(Context context) {
        return listRemoteFiles(context, mUuid, true, true);
    }

    private static String makeFileProviderBaseUrl() {
        return "content://" + TangoDatasetAPI.TANGO_FILEPROVIDER_AUTHORITY_V1 +
                "/datasets/";
    }

    private static Uri makeFileProviderUri(String subpath) {
        return Uri.parse(makeFileProviderBaseUrl() + subpath);
    }

    /**
     * Returns null when the path leaves baseDir or cannot be resolved; every caller treats null as
     * failure and stops.
     */
    private static File resolveInDirectory(File baseDir, String relativePath) {
        File file = new File(baseDir, relativePath);
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths collapse ".." and symlinks, and the added separator keeps sibling
            // names out: with base /data/ds, /data/ds/a passes but /data/ds2/a does not.
            if (filePath.equals(basePath) || filePath.startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to resolve path " + relativePath, e);
            return null;
        }
        Log.e(TAG, "path outside target directory: " + relativePath);
        return null;
    }

    private static String prefixPath(String path, String fileName) {
        // Path "" with name "x" gives "x"; path "u" gives "u/x", so root entries get no leading
        // slash.
        if (path.length() > 0) {
            return path + "/" + fileName;
        } else {
            return fileName;
        }
    }

    /**
     * List the contents of a remote directory.
     *
     * Directories get a trailing file separator only if trailingSlash is true.
     * @param context The context used to query the file provider.
     * @param path non-null. The path to list contents of. Set to "" if listing from the root directory.
     * @param recurse if false, will return a listing of only the local directory; if true, will
     *                do a deep walk of the directory "path" and return a complete list of files. Directory names
     *                will be included in the list, as well.
     * @param trailingSlash If true, add a slash ('/') to each directory found in the listing. This will work
     *                      whether recurse is true or false.
     * @return The paths of the listed files and directories.
     */
    public static Collection<String> listRemoteFiles(Context context,
                                                     String path,
                                                     boolean recurse,
                                                     boolean trailingSlash) {

        ArrayList<String> result = new ArrayList<>();
        // An empty path yields the base URI itself, which lists the root.
        Uri listUri = makeFileProviderUri(path);

        Cursor c = context.getContentResolver().query(listUri, null, null, null, null);
        // A null cursor yields an empty list.
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String fileName = c.getString(0);
                    // Column 0 holds the name; a non-zero column 1 marks a directory.
                    boolean isDirectory = c.getInt(1) != 0;

                    if (isDirectory) {
                        // A directory is added before its contents, so the copy loops create it
                        // before writing files into it.
                        result.add(prefixPath(path, fileName) + (trailingSlash ? "/" : ""));
                        if (recurse)
                            result.addAll(listRemoteFiles(context, prefixPath(path, fileName), recurse, trailingSlash));
                    } else {
                        result.add(prefixPath(path, fileName));
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    private boolean copyRemoteFile(Context context,
                                   String remoteFilePath,
                                   File dstFile) {
        Uri fileUri = makeFileProviderUri(remoteFilePath);
        ContentResolver cr = context.getContentResolver();

        // The resources close in reverse order even on failure; a null descriptor surfaces as an
        // exception caught below.
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(fileUri, "r");
             FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
             FileOutputStream fos = new FileOutputStream(dstFile);) {

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // Any failure returns false; dstFile may already be partly written.
            Log.e(TAG, "failed to copy file " + remoteFilePath + " to " + dstFile.getAbsolutePath(), e);
            return false;
        }

        return true;
    }

    private static boolean deleteRemoteFile(Context context,
                                            String remoteFilePath) {
        Uri fileUri = makeFileProviderUri(remoteFilePath);
        ContentResolver cr = context.getContentResolver();

        int numFilesDeleted = cr.delete(fileUri, null, null);
        // A delete count below 1 counts as failure.
        if (numFilesDeleted < 1) {
            Log.e(TAG, "failed to delete file " + remoteFilePath);
            return false;
        }

        return true;
    }
}
