/*
 * Export maps the 003 callback's onExportProgress onto the shared percentage reporter.
 */
package local.arproject.stubs.dataset;

import com.google.atap.tango.dataset.TangoDataset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for 003 TangoDataset's natives in tango_java_dataset_api; see DatasetFolders. */
@Implements(TangoDataset.class)
public class ShadowTangoDataset extends ShadowTangoDatasetBase {
    @Implementation
    protected static int nativeExportDataset(String baseDirectory, String uuid,
                                             boolean compressed, String exportPath,
                                             TangoDataset.Callback exportCallback) {
        return DatasetFolders.export(baseDirectory, uuid, compressed, exportPath,
                exportCallback == null ? null : exportCallback::onExportProgress);
    }
}
