/*
 * Lists the datasets under a base directory and prints each one's id, path, recording mode,
 * timestamp and notes. It then sets notes on the first dataset, exports it compressed and
 * validates it. Last, it copies each remote dataset offered through the context into the same
 * directory and re-lists after every copy. The base directory must hold at least one dataset,
 * because datasets.get(0) throws on an empty list.
 */
package local.arproject.examples;

import android.content.Context;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.dataset.TangoDatasetAPI;
import com.google.atap.tango.dataset.TangoDatasetRemote;

import java.io.File;
import java.util.List;

/** Datasets (004 with 003): list, read, annotate, export, validate, and copy a remote one. */
public final class DatasetExample {
    private DatasetExample() {
    }

    public static void run(Context context, File baseDirectory) {
        List<TangoDataset> datasets = TangoDatasetAPI.getDatasetsList(baseDirectory.getPath());
        for (TangoDataset dataset : datasets) {
            System.out.println("dataset " + dataset.getUUID() + " at " + dataset.getDatasetPath()
                    + ": " + dataset.getRecordingMode().getName() + ", recorded at "
                    + dataset.getTimestamp() + " ms, notes \"" + dataset.getNotes() + "\"");
        }
        TangoDataset first = datasets.get(0);
        first.setNotes("checked");
        System.out.println("notes of " + first.getUUID() + " now \"" + first.getNotes() + "\"");
        // The listener receives progress as a percentage and prints each value.
        first.export(TangoDataset.ExportFormat.COMPRESSED,
                percent -> System.out.println("export " + percent + " %"));
        // Prints the path built from the default export directory and the UUID; the existence of
        // that file is not checked.
        System.out.println("exported to " + new File(TangoDataset.TANGO_DEFAULT_EXPORT_DIRECTORY,
                first.getUUID()));
        System.out.println("valid: " + first.validate(null));

        // Each copy writes into baseDirectory, so the count printed after it includes every copy
        // made so far.
        for (TangoDatasetRemote remote : TangoDatasetRemote.getRemoteDatasetsList(context)) {
            boolean copied = remote.copyRemoteToLocal(context, baseDirectory,
                    percent -> System.out.println("copy of " + remote.getUUID() + " " + percent
                            + " %"));
            System.out.println("copied " + remote.getUUID() + ": " + copied + ", now "
                    + TangoDatasetAPI.getDatasetsList(baseDirectory.getPath()).size()
                    + " datasets here");
        }
    }
}
