package com.google.atap.tango.dataset;

import android.text.TextUtils;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * TangoDatasetAPI class. This class defines all the static methods to access and manipulate
 * the dataset repositories.
 */
public class TangoDatasetAPI {

    static {
        System.loadLibrary("tango_java_dataset_api");
    }

    public static final String TANGO_FILEPROVIDER_AUTHORITY_V1 = "com.google.tango.fileprovider.v1";

    /**
     * Return the list of datasets registered in the passed dataset directory.
     *
     * @param baseDirectory The base directory where the dataset managed by the API resides.
     * @return A list of the datasets encountered in the baseDirectory.
     * @throws TangoDatasetException
     */
    public static List<TangoDataset> getDatasetsList(String baseDirectory)
            throws TangoDatasetException {
        // A null base directory is reported as not found before any native call.
        if ( baseDirectory == null ) throw new TangoDatasetNotFoundException();

        // The result.
        List<TangoDataset> tangoDatasetList = new ArrayList<>();

        // The native side returns every uuid in one string through this one-element array.
        String[] datasetsUuidList = new String[1];
        throwExceptionIfNeeded(nativeGetDatasetsList(baseDirectory, datasetsUuidList));

        // A null or empty result gives an empty list, not a dataset with an empty uuid.
        if ( !TextUtils.isEmpty(datasetsUuidList[0])) {

            // For example "a;b;c" gives three datasets sharing baseDirectory.
            String[] uuids = datasetsUuidList[0].split(";");

            for ( String uuid : uuids) {
                tangoDatasetList.add(new TangoDataset(baseDirectory, uuid));
            }
        }

        return tangoDatasetList;
    }

    /**
     * Delete the dataset.
     *
     * @param tangoDataset The tango dataset to delete
     * @throws TangoDatasetException
     */
    public static void deleteDataset(TangoDataset tangoDataset) throws TangoDatasetException {

        // A null dataset is reported as not found rather than as NullPointerException.
        if ( tangoDataset == null ) throw new TangoDatasetNotFoundException();

        throwExceptionIfNeeded(
                nativeDeleteDataset(tangoDataset.getBaseDirectory(), tangoDataset.getUUID()));
    }

    // Negative native result codes are errors; -1 means the dataset was not found.
    static void throwExceptionIfNeeded(int result) throws TangoDatasetException {
        // Zero and positive results pass silently.
        if (result < 0) {
            switch (result) {
                case -1:
                    throw new TangoDatasetNotFoundException();
                default:
                    throw new TangoDatasetException();
            }
        }
    }

    private static native int nativeGetDatasetsList(String baseDirectory,
                                                    String[] datasetsUuidList);

    private static native int nativeDeleteDataset(String baseDirectory, String uuid);
}
