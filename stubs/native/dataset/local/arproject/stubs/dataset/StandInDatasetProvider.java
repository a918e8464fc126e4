/*
 * Every uri goes through resolve, which canonicalises the path and gives null outside the root, so
 * query, openFile and delete answer such uris with null, FileNotFoundException or 0. The current
 * uuid is whatever setCurrentUuid last stored; its cursor stays empty until then.
 */
package local.arproject.stubs.dataset;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the device service's dataset file provider (authority
 * com.google.tango.fileprovider.v1): it serves the folder tree under getRoot() at paths under
 * /datasets/. Listing a folder gives rows of name and is-directory; current.uuid gives the
 * dataset being recorded, which the host sets. Files open read-only; delete removes a file or an
 * empty folder.
 */
public class StandInDatasetProvider extends ContentProvider {
    private String mCurrentUuid;

    @Override
    public boolean onCreate() {
        return getRoot().mkdirs() || getRoot().isDirectory();
    }

    public File getRoot() {
        return new File(getContext().getFilesDir(), "service-datasets");
    }

    public void setCurrentUuid(String uuid) {
        mCurrentUuid = uuid;
    }

    /** The file a uri names, or null if it lies outside the root. */
    private File resolve(Uri uri) {
        String path = uri.getPath().replaceFirst("^/datasets/?", "");
        try {
            File root = getRoot().getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            return file.equals(root) || file.getPath().startsWith(root.getPath() + File.separator)
                    ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (uri.getPath().endsWith("/current.uuid")) {
            MatrixCursor current = new MatrixCursor(new String[] {"uuid"});
            if (mCurrentUuid != null) {
                current.addRow(new Object[] {mCurrentUuid});
            }
            return current;
        }
        File folder = resolve(uri);
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return null;
        }
        Arrays.sort(children);
        MatrixCursor rows = new MatrixCursor(new String[] {"name", "is_directory"});
        for (File child : children) {
            rows.addRow(new Object[] {child.getName(), child.isDirectory() ? 1 : 0});
        }
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(uri);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = resolve(uri);
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
