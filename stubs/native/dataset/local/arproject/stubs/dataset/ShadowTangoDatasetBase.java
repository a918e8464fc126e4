/*
 * Each native forwards to the matching DatasetFolders method, which writes its answer into slot 0
 * of the given array; both versioned subclasses inherit these.
 */
package local.arproject.stubs.dataset;

import com.google.atap.tango.dataset.TangoDataset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives both versions of TangoDataset share in tango_java_dataset_api; see
 * DatasetFolders. ShadowTangoDataset adds each version's export.
 */
@Implements(TangoDataset.class)
public class ShadowTangoDatasetBase {
    @Implementation
    protected static int nativeGetRecordingMode(String baseDirectory, String uuid,
                                                int[] intResult) {
        return DatasetFolders.recordingMode(baseDirectory, uuid, intResult);
    }

    @Implementation
    protected static int nativeGetTimestamp(String baseDirectory, String uuid,
                                            long[] longResult) {
        return DatasetFolders.timestamp(baseDirectory, uuid, longResult);
    }

    @Implementation
    protected static int nativeGetNotes(String baseDirectory, String uuid, String[] strResult) {
        return DatasetFolders.notes(baseDirectory, uuid, strResult);
    }

    @Implementation
    protected static int nativeSetNotes(String baseDirectory, String uuid, String strNotes) {
        return DatasetFolders.setNotes(baseDirectory, uuid, strNotes);
    }

    @Implementation
    protected static int nativeGetDatasetPath(String baseDirectory, String uuid,
                                              String[] pathResult) {
        return DatasetFolders.path(baseDirectory, uuid, pathResult);
    }
}
