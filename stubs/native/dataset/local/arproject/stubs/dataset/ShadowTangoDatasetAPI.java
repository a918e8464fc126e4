/*
 * Both natives just forward to DatasetFolders and return its status.
 */
package local.arproject.stubs.dataset;

import com.google.atap.tango.dataset.TangoDatasetAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for TangoDatasetAPI's natives in tango_java_dataset_api; see DatasetFolders. */
@Implements(TangoDatasetAPI.class)
public class ShadowTangoDatasetAPI {
    @Implementation
    protected static int nativeGetDatasetsList(String baseDirectory, String[] datasetsUuidList) {
        return DatasetFolders.list(baseDirectory, datasetsUuidList);
    }

    @Implementation
    protected static int nativeDeleteDataset(String baseDirectory, String uuid) {
        return DatasetFolders.delete(baseDirectory, uuid);
    }
}
