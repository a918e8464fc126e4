package com.google.atap.tango.dataset;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;

import java.io.File;

/**
 * TangoDataset class. This represents a TangoDataset repository that contains the dataset content,
 * plus metadata.
 */
public class TangoDataset implements Parcelable {
    /**
     * RecordingMode enumerator that represents the sensors that are collected.
     */
    public enum RecordingMode {
        /**
         * Unknown recording mode.
         */
        UNKNOWN(-1,"Unknown"),
        /**
         * Motion tracking dataset.
         */
        MOTION_TRACKING(0,"Motion Tracking"),

        /**
         * Scene reconstruction dataset.
         */
        SCENE_RECONSTRUCTION(1,"Scene Reconstruction"),
        /**
         * Motion tracking and fisheye dataset.
         */
        MOTION_TRACKING_AND_FISHEYE(2,"Motion Tracking and Fisheye"),
        /**
         * Motion tracking, scene reconstruction and fisheye dataset.
         */
        ALL(3,"Motion Tracking, Scene Reconstruction and Fisheye");

        private final int mOrdinal;
        private final String mName;

        /**
         * The ordinal is a fixed code exchanged with the native side and with parcels, not
         * Enum.ordinal(): UNKNOWN is -1 here but 0 for ordinal().
         */
        RecordingMode(int ordinal, String name) {
            mOrdinal = ordinal;
            mName = name;
        }

        /**
         * Get the ordinal value of the enum instance.
         * @return An integer number that represents the ordinal of the enum instance.
         */
        public int getOrdinal() {
            return  mOrdinal;
        }

        /**
         * Get the string title of the enum instance.
         * @return The string title of the enum instance.
         */
        public String getName() {
            return mName;
        }

        /**
         * Get an enum instance by its ordinal.
         *
         * @param ordinal The number of the ordinal we are looking for.
         *
         * @return An instance of the enum or in case that is not found {@link #UNKNOWN}
         */
        public static RecordingMode getByOrdinal(int ordinal) {
            // Any code not listed, for example 7, maps to UNKNOWN instead of failing.
            for (RecordingMode e : values()) {
                if (e.getOrdinal() == ordinal) {
                    return e;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * ExportFormat enumerator that represents the dataset export options.
     */
    public enum ExportFormat {
        /**
         * Export as a compressed dataset.
         */
        COMPRESSED,
        /**
         * Export as an uncompressed dataset.
         */
        UNCOMPRESSED
    }

    /**
     * Export Callback interface.
     */
    public interface Callback {
        /**
         * On Export Progress.
         *
         * @param progress The progress value of the export process.
         */
        void onExportProgress(int progress);
    }
    //Default directory to export the datasets.
    public static final String TANGO_DEFAULT_EXPORT_DIRECTORY =
            new File(Environment.getExternalStorageDirectory(),
                    "Tango/datasets/").getAbsolutePath();

    private final String mBaseDirectory;
    private final String mUuid;
    /**
     * -1 marks the timestamp as not loaded yet.
     */
    private long mTimestamp = -1;
    private String mNotes;
    private RecordingMode mRecordingMode = RecordingMode.UNKNOWN;
    private String mDatasetPath;

    static {
        // Loads the native library behind the native methods below when the class is first
        // initialized.
        System.loadLibrary("tango_java_dataset_api");
    }

    /**
     * A simple constructor for the TangoDataset class.
     *
     * @param baseDirectory The base directory path of the dataset.
     * @param uuid          The uuid of the dataset.
     */
    public TangoDataset(String baseDirectory, String uuid) {
        mBaseDirectory = baseDirectory;
        mUuid = uuid;
        mTimestamp = -1;
    }

    /**
     * Return the Base Directory of the dataset.
     *
     * @return The string that represents the the Base Directory of the dataset.
     */
    public String getBaseDirectory() {
        return mBaseDirectory;
    }

    /**
     * Get the Unique Identifier of the dataset.
     *
     * @return The string that represents the uuid of the dataset.
     */
    public String getUUID() {
        return mUuid;
    }

    /**
     * Get the dataset path. This is the local file path where the dataset files reside.
     *
     * @return The string that represents the the dataset path.
     * @throws TangoDatasetException
     */
    public String getDatasetPath() throws TangoDatasetException{

        // The path is fetched from the native side on first use and cached; if the native call
        // fails the exception leaves the cache empty, so the next call retries.
        if ( mDatasetPath == null ) {
            String[] pathResult = new String[1];
            TangoDatasetAPI.throwExceptionIfNeeded(nativeGetDatasetPath(mBaseDirectory, mUuid,
                    pathResult));
            mDatasetPath = pathResult[0];
        }

        return mDatasetPath;
    }

    /**
     * Get the {@link RecordingMode} recorded in this dataset.
     *
     * @return The enumerator of type RecordingMode.
     * @throws TangoDatasetException
     */
    public RecordingMode getRecordingMode() throws TangoDatasetException {

        // UNKNOWN counts as not loaded, so a dataset whose native mode maps to UNKNOWN is queried
        // again on every call.
        if ( mRecordingMode == null || mRecordingMode == RecordingMode.UNKNOWN ) {
            int [] intResult = new int[1];

            TangoDatasetAPI.throwExceptionIfNeeded(nativeGetRecordingMode(mBaseDirectory, mUuid,
                    intResult));
            mRecordingMode = RecordingMode.getByOrdinal(intResult[0]);
        }

        return mRecordingMode;
    }

    /**
     * Get the timestamp of the dataset.
     *
     * @return The long value of the timestamp, the native value divided by 1000000.
     * @throws TangoDatasetException
     */
    public long getTimestamp() throws TangoDatasetException {
        // -1 is also the "not loaded" marker, so a stored value of -1 makes every call ask the
        // native side again.
        if ( mTimestamp == -1) {
            long[] longResult = new long[1];
            TangoDatasetAPI.throwExceptionIfNeeded(nativeGetTimestamp(mBaseDirectory, mUuid, longResult));
            // Integer division drops the remainder, e.g. 1234567890123 becomes 1234567.
            mTimestamp = longResult[0] / (1000 * 1000);
        }

        return mTimestamp;
    }

    /**
     * Get the notes of this dataset.
     *
     * @return The string that represent the notes that were registered with the dataset.
     * @throws TangoDatasetException
     */
    public String getNotes() throws TangoDatasetException {

        if ( mNotes == null ) {
            String[] notesResult = new String[1];
            TangoDatasetAPI.throwExceptionIfNeeded(nativeGetNotes(mBaseDirectory, mUuid, notesResult));
            mNotes = notesResult[0];
        }

        return mNotes;
    }

    /**
     * Set the notes to this dataset.
     *
     * @param strNotes A string representing the new notes to be set to this dataset.
     * @throws TangoDatasetException
     */
    public void setNotes(String strNotes) throws TangoDatasetException {
        // The cache is cleared before the native write, so the next getNotes reads from the native
        // side even if this call throws.
        mNotes = null;
        TangoDatasetAPI.throwExceptionIfNeeded(nativeSetNotes(mBaseDirectory, mUuid, strNotes));
    }

    /**
     * Return whether an object is considered equal to this one
     *
     * Two instances are considered equals if the have the same base directory and the same uuid
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TangoDataset dataset = (TangoDataset) o;

        // Only base directory and uuid take part; cached metadata is ignored. A null base
        // directory or uuid throws NullPointerException here and in hashCode.
        if (!mBaseDirectory.equals(dataset.mBaseDirectory)) return false;
        return mUuid.equals(dataset.mUuid);

    }

    /**
     * @return An hashcode for the object
     *
     * The hashCode is computed from the base directory and the uuid of the dataset
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal datasets always hash alike.
        int result = mBaseDirectory.hashCode();
        result = 31 * result + mUuid.hashCode();
        return result;
    }

    /**
     * export method. This will export the content of the dataset into a directory under
     * {@link #TANGO_DEFAULT_EXPORT_DIRECTORY}.
     *
     * @param exportFormat   the ExportFormat that must be used to export the dataset.
     * @param exportCallback the Callback that will be called with the progress of the export.
     * @throws TangoDatasetException
     */
    public void export(TangoDataset.ExportFormat exportFormat,
                       TangoDataset.Callback exportCallback) throws TangoDatasetException{
        File datasetDirectory = new File(getDatasetPath());
        // The export folder takes the last segment of the dataset path, so getDatasetPath runs
        // first and may throw before anything is created.
        File exportDirectory = new File(TANGO_DEFAULT_EXPORT_DIRECTORY,datasetDirectory.getName());

        // Creates the folder and any missing parents; an existing folder is left as is.
        exportDirectory.mkdirs();

        // A null exportFormat throws NullPointerException here, before any native call.
        switch (exportFormat) {
            case COMPRESSED:
                TangoDatasetAPI.throwExceptionIfNeeded(
                        nativeExportDataset(mBaseDirectory, mUuid, true,
                                exportDirectory.getAbsolutePath(), exportCallback));
                break;
            case UNCOMPRESSED:
                TangoDatasetAPI.throwExceptionIfNeeded(
                        nativeExportDataset(mBaseDirectory, mUuid, false,
                        exportDirectory.getAbsolutePath(), exportCallback));
                break;
        }
    }


    /**
     * The parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // The write order must match the Parcel constructor exactly; changing one side alone mixes
        // up the fields. Cached values travel too, so the receiver skips those native lookups.
        parcel.writeString(mBaseDirectory);
        parcel.writeString(mUuid);
        parcel.writeString(mNotes);
        parcel.writeString(mDatasetPath);
        parcel.writeLong(mTimestamp);
        // The mode travels as its custom ordinal; UNKNOWN is written as -1 and read back as
        // UNKNOWN.
        parcel.writeInt(mRecordingMode.getOrdinal());
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected TangoDataset(Parcel in) {
        mBaseDirectory = in.readString();
        mUuid = in.readString();
        mNotes = in.readString();
        mDatasetPath = in.readString();
        mTimestamp = in.readLong();
        mRecordingMode = RecordingMode.getByOrdinal(in.readInt());
    }

    public static final Parcelable.Creator<TangoDataset> CREATOR
            = new Parcelable.Creator<TangoDataset>() {

        @Override
        public TangoDataset createFromParcel(Parcel in) {
            return new TangoDataset(in);
        }

        @Override
        public TangoDataset[] newArray(int size) {
            return new TangoDataset[size];
        }
    };

    private static native int nativeGetRecordingMode(String baseDirectory,
                                                     String uuid,
                                                     int[] intResult);

    private static native int nativeGetTimestamp(String baseDirectory,
                                          String uuid,
                                          long[] longResult);

    private static native int nativeGetNotes(String baseDirectory,
                                             String uuid,
                                             String[] strResult);

    private static native int nativeSetNotes(String baseDirectory,
                                             String uuid,
                                             String strNotes);

    private static native int nativeGetDatasetPath(String baseDirectory,
                                                   String uuid,
                                                   String[] pathResult);

    private static native int nativeExportDataset(String baseDirectory,
                                                  String uuid, boolean compressed,
                                                  String exportPath,
                                                  TangoDataset.Callback exportCallback);

}
