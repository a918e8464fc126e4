/*
 * Describes one recorded dataset, identified by a base directory and a UUID, and reads or changes
 * its metadata through native calls in the tango_java_dataset_api library. The getters for path,
 * recording mode, timestamp and notes call native code only while their field still holds its
 * unset marker (null, UNKNOWN or -1), and then cache the answer on the instance. Each native call
 * returns a status code, which goes to TangoDatasetAPI.throwExceptionIfNeeded, and hands its value
 * back through a one-element array. An instance can pass between components as a Parcelable and
 * carries any cached values with it. Export and validate resolve the dataset path first.
 */
package com.google.atap.tango.dataset;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;

import java.io.File;

public class TangoDataset implements Parcelable {
    // Tango Datasets folder
    public static final String TANGO_DEFAULT_EXPORT_DIRECTORY =
            new File(Environment.getExternalStorageDirectory(), "Tango/datasets/")
                    .getAbsolutePath();

    static {
        // Native library backing the Dataset API.
        System.loadLibrary("tango_java_dataset_api");
    }

    /**
     * A progress callback for dataset export and validation.
     */
    public interface Callback {
        /**
         * A callback for providing dataset progress.
         *
         * @param percentage progress in percent.
         */
        void onProgress(int percentage);
    }

    /**
     * Chooses whether export passes true or false as the compressed flag to the native exporter.
     */
    public enum ExportFormat {
        COMPRESSED,
        UNCOMPRESSED,
    }

    /**
     * mOrdinal is the code exchanged with native code and parcels, not Enum.ordinal():
     * MOTION_TRACKING has getOrdinal() 0 but ordinal() 1, and UNKNOWN uses -1.
     */
    public enum RecordingMode {
        UNKNOWN(-1, "Unknown"),
        MOTION_TRACKING(0, "Motion Tracking"),
        SCENE_RECONSTRUCTION(1, "Scene Reconstruction"),
        MOTION_TRACKING_AND_FISHEYE(2, "Motion Tracking and Fisheye"),
        ALL(3, "Motion Tracking, Scene Reconstruction and Fisheye");

        private final int mOrdinal;
        private final String mName;

        RecordingMode(int ordinal, String name) {
            this.mOrdinal = ordinal;
            this.mName = name;
        }

        public int getOrdinal() {
            return this.mOrdinal;
        }

        public String getName() {
            return this.mName;
        }

        /**
         * Searches all five constants in turn; any code with no match, such as 7, maps to UNKNOWN
         * instead of failing.
         */
        public static RecordingMode getByOrdinal(int ordinal) {
            for (RecordingMode mode : RecordingMode.values()) {
                if (mode.getOrdinal() == ordinal) return mode;
            }
            return RecordingMode.UNKNOWN;
        }
    }

    /**
     * Base directory and UUID identify the dataset and are the only fields that equals, hashCode
     * and the native calls use.
     */
    private final String mBaseDirectory;
    private final String mUuid;
    /**
     * The fields from here down are lazy caches, where -1, null and UNKNOWN mean the value has not
     * been fetched yet.
     */
    private long mTimestamp = -1;
    private String mNotes;
    private RecordingMode mRecordingMode = RecordingMode.UNKNOWN;
    private String mDatasetPath;

    public TangoDataset(String baseDirectory, String uuid) {
        mBaseDirectory = baseDirectory;
        mUuid = uuid;
        mTimestamp = -1; // Unset timestamp. -1 would be an impossible timestamp.
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone would
     * shift every later value.
     */
    protected TangoDataset(Parcel in) {
        mBaseDirectory = in.readString();
        mUuid = in.readString();
        mNotes = in.readString();
        mDatasetPath = in.readString();
        mTimestamp = in.readLong();
        mRecordingMode = RecordingMode.getByOrdinal(in.readInt());
    }

    public static final Creator<TangoDataset> CREATOR = new Creator<TangoDataset>() {
        @Override
        public TangoDataset createFromParcel(Parcel in) {
            return new TangoDataset(in);
        }

        @Override
        public TangoDataset[] newArray(int size) {
            return new TangoDataset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Cached values are written too, so a restored copy skips native calls for anything already
     * fetched; an unfetched mode goes out as -1 and comes back as UNKNOWN.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mBaseDirectory);
        parcel.writeString(mUuid);
        parcel.writeString(mNotes);
        parcel.writeString(mDatasetPath);
        parcel.writeLong(mTimestamp);
        parcel.writeInt(mRecordingMode.getOrdinal());
    }

    public String getBaseDirectory() {
        return this.mBaseDirectory;
    }

    public String getUUID() {
        return this.mUuid;
    }

    /**
     * Native code writes the path into ret[0], and the cache is set only after
     * throwExceptionIfNeeded returns, so a failed call leaves it null and the next call tries
     * again.
     */
    public String getDatasetPath() throws TangoDatasetException {
        if (mDatasetPath == null) {
            String[] ret = new String[1];
            TangoDatasetAPI.throwExceptionIfNeeded(
                    nativeGetDatasetPath(this.mBaseDirectory, this.mUuid, ret));
            mDatasetPath = ret[0];
        }
        return mDatasetPath;
    }

    public RecordingMode getRecordingMode() throws TangoDatasetException {
        // UNKNOWN marks a recording mode that has not been fetched yet.
        if (mRecordingMode == null || mRecordingMode == RecordingMode.UNKNOWN) {
            int[] ret = new int[1];
            TangoDatasetAPI.throwExceptionIfNeeded(
                    nativeGetRecordingMode(this.mBaseDirectory, this.mUuid, ret));
            // A native code that matches no constant yields UNKNOWN, which still counts as
            // unfetched, so each later call asks native code again.
            mRecordingMode = RecordingMode.getByOrdinal(ret[0]);
        }
        return mRecordingMode;
    }

    public long getTimestamp() throws TangoDatasetException {
        if (mTimestamp == -1) {
            long[] ret = new long[1];
            TangoDatasetAPI.throwExceptionIfNeeded(
                    nativeGetTimestamp(this.mBaseDirectory, this.mUuid, ret));
            // The native value is divided by 1,000,000 before caching, so callers never see it
            // unscaled; for example, 5,000,000,000 becomes 5000.
            mTimestamp = ret[0] / 1000000;
        }
        return mTimestamp;
    }

    public String getNotes() throws TangoDatasetException {
        if (mNotes == null) {
            String[] ret = new String[1];
            TangoDatasetAPI.throwExceptionIfNeeded(
                    nativeGetNotes(this.mBaseDirectory, this.mUuid, ret));
            mNotes = ret[0];
        }
        return mNotes;
    }

    public void setNotes(String notes) throws TangoDatasetException {
        // Clears the cache before writing, so the next getNotes rereads from native code even when
        // the native set fails.
        mNotes = null;
        TangoDatasetAPI.throwExceptionIfNeeded(
                nativeSetNotes(this.mBaseDirectory, this.mUuid, notes));
    }

    /**
     * Only base directory and UUID count, so two instances holding different cached notes or
     * timestamps are still equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TangoDataset that = (TangoDataset) o;

        if (!mBaseDirectory.equals(that.mBaseDirectory)) return false;
        return mUuid.equals(that.mUuid);
    }

    @Override
    public int hashCode() {
        int result = mBaseDirectory.hashCode();
        result = 31 * result + mUuid.hashCode();
        return result;
    }

    /**
     * Exports into a folder named after the last part of the dataset path, placed under
     * TANGO_DEFAULT_EXPORT_DIRECTORY; getDatasetPath may call native code first.
     */
    public void export(ExportFormat mode, Callback callback) throws TangoDatasetException {
        File originFile = new File(getDatasetPath());
        File targetFolder = new File(TANGO_DEFAULT_EXPORT_DIRECTORY, originFile.getName());
        // mkdirs also creates missing parents, including the export root itself, before native
        // code writes into the folder.
        targetFolder.mkdirs();
        // A null mode throws NullPointerException at this switch, before any native export runs.
        switch (mode) {
            case COMPRESSED:
                TangoDatasetAPI.throwExceptionIfNeeded(
                        nativeExportDataset(this.mBaseDirectory, this.mUuid, true,
                                targetFolder.getAbsolutePath(), callback));
                break;
            case UNCOMPRESSED:
                TangoDatasetAPI.throwExceptionIfNeeded(
                        nativeExportDataset(this.mBaseDirectory, this.mUuid, false,
                                targetFolder.getAbsolutePath(), callback));
                break;
        }
    }

    /**
     * Validates by dataset path, not by base directory and UUID, and returns the native boolean
     * directly with no status code to pass on.
     */
    public boolean validate(Callback callback) {
        return nativeValidateDataset(getDatasetPath(), callback);
    }

    //
    // Private native methods
    //
    private static native int nativeGetRecordingMode(String baseDirectory, String uuid, int[] ret);

    private static native int nativeGetTimestamp(String baseDirectory, String uuid, long[] ret);

    private static native int nativeGetNotes(String baseDirectory, String uuid, String[] ret);

    private static native int nativeSetNotes(String baseDirectory, String uuid, String notes);

    private static native int nativeGetDatasetPath(String baseDirectory, String uuid, String[] ret);

    /**
     * The compressed flag is the only thing that differs between the two export formats; the
     * target is always the absolute path of the folder created by export.
     */
    private static native int nativeExportDataset(String baseDirectory, String uuid,
            boolean compressed, String targetDirectory, Callback callback);

    private static native boolean nativeValidateDataset(String datasetPath, Callback callback);
}
