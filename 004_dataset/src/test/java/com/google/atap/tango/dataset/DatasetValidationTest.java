/*
 * Drives one dataset through its public surface in order: a fixture folder is found by listing the
 * temporary root, and its path, recording mode, timestamp and notes are read back. It is then
 * exported compressed and uncompressed, validated before and after its metadata is spoiled, and
 * finally copied through a Parcel. Every step reuses the same TangoDataset, so each relies on the
 * folder state left by the step before.
 */
package com.google.atap.tango.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatasetValidationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void datasetReadsItsFolderExportsAndValidates() throws Exception {
        File folder = DatasetFixtures.playable(temp.newFolder("u4"), 1, 1500000000L);
        DatasetFixtures.files(folder, "fisheye.mp4=fish", "depth.zip=depth", "notes.txt=hall");
        // The dataset's timestamp is expected to be the folder's last-modified time in
        // milliseconds, so that time is pinned here before listing.
        folder.setLastModified(1500000000000L);
        // get(0) assumes u4 is the only dataset folder under the temporary root.
        TangoDataset dataset = TangoDatasetAPI.getDatasetsList(temp.getRoot().getPath()).get(0);
        assertEquals(folder.getAbsolutePath(), dataset.getDatasetPath());
        assertEquals(TangoDataset.RecordingMode.ALL, dataset.getRecordingMode());
        assertEquals(1500000000000L, dataset.getTimestamp());
        dataset.setNotes("lobby");
        assertEquals("lobby", dataset.getNotes());

        List<Integer> progress = new ArrayList<>();
        dataset.export(TangoDataset.ExportFormat.COMPRESSED, progress::add);
        assertEquals(Arrays.asList(20, 40, 60, 80, 100), progress);
        assertTrue(new File(TangoDataset.TANGO_DEFAULT_EXPORT_DIRECTORY, "u4/u4.zip").exists());
        dataset.export(TangoDataset.ExportFormat.UNCOMPRESSED, null);
        assertEquals("fish", DatasetFixtures.read(
                new File(TangoDataset.TANGO_DEFAULT_EXPORT_DIRECTORY, "u4/fisheye.mp4")));

        progress.clear();
        assertTrue(dataset.validate(progress::add));
        assertEquals(Arrays.asList(33, 66, 100), progress);
        // Rewriting dataset.metadata with only three fields makes the next validate fail.
        DatasetFixtures.files(folder, "dataset.metadata=1;2;3\n");
        assertFalse("a short intrinsics line", dataset.validate(null));

        Parcel parcel = Parcel.obtain();
        dataset.writeToParcel(parcel, 0);
        // Rewinds so the reader starts at the first written value.
        parcel.setDataPosition(0);
        TangoDataset copy = TangoDataset.CREATOR.createFromParcel(parcel);
        assertEquals(dataset, copy);
        assertEquals(dataset.hashCode(), copy.hashCode());
        assertEquals(TangoDataset.RecordingMode.ALL, copy.getRecordingMode());
    }
}
