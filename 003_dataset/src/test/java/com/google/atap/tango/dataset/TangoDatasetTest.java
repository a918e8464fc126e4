/*
 * Tests the local dataset API on temporary folders. It covers listing and deleting datasets and
 * the not-found errors for null, missing or already deleted ones. It reads a dataset's path,
 * recording mode, timestamp and notes, exports it uncompressed with progress and as a zip, and
 * checks equality, hashing and the Parcel round trip. The recording mode is asserted from which
 * files the folder holds.
 */
package com.google.atap.tango.dataset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class TangoDatasetTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void datasetsAreListedAndDeleted() throws Exception {
        File base = temp.getRoot();
        // "stray.txt" is a plain file and is not listed, while "a" is listed even though it has no
        // video.
        DatasetFixtures.files(base, "b/dataset.mp4=x", "a/notes.txt=first", "stray.txt=not one");
        List<TangoDataset> datasets = TangoDatasetAPI.getDatasetsList(base.getPath());
        // Expected in name order, a before b, although b was written first.
        assertEquals(Arrays.asList(new TangoDataset(base.getPath(), "a"),
                new TangoDataset(base.getPath(), "b")), datasets);
        TangoDatasetAPI.deleteDataset(datasets.get(0));
        assertEquals(1, TangoDatasetAPI.getDatasetsList(base.getPath()).size());
        // Deleting the same dataset a second time throws, because its folder is gone.
        assertThrows(TangoDatasetNotFoundException.class,
                () -> TangoDatasetAPI.deleteDataset(datasets.get(0)));
        assertThrows(TangoDatasetNotFoundException.class, () -> TangoDatasetAPI.deleteDataset(null));
        assertThrows(TangoDatasetNotFoundException.class,
                () -> TangoDatasetAPI.getDatasetsList(null));
        assertThrows(TangoDatasetNotFoundException.class,
                () -> TangoDatasetAPI.getDatasetsList(new File(base, "none").getPath()));
    }

    @Test
    public void datasetReadsItsFolderAndExportsIt() throws Exception {
        File folder = DatasetFixtures.files(temp.newFolder("u1"), "dataset.mp4=video",
                "depth.zip=depth", "notes.txt=hall");
        // The dataset's timestamp is the folder's last-modified time, in milliseconds.
        folder.setLastModified(1500000000000L);
        TangoDataset dataset = new TangoDataset(temp.getRoot().getPath(), "u1");
        assertEquals(folder.getAbsolutePath(), dataset.getDatasetPath());
        // With depth.zip beside the video, the mode read is SCENE_RECONSTRUCTION.
        assertEquals(TangoDataset.RecordingMode.SCENE_RECONSTRUCTION, dataset.getRecordingMode());
        assertEquals(1500000000000L, dataset.getTimestamp());
        assertEquals("hall", dataset.getNotes());
        dataset.setNotes("lobby");
        assertEquals("lobby", dataset.getNotes());
        // Reading notes from a folder that does not exist throws, instead of returning nothing.
        assertThrows(TangoDatasetNotFoundException.class,
                () -> new TangoDataset(temp.getRoot().getPath(), "gone").getNotes());

        List<Integer> progress = new ArrayList<>();
        // Three files, one progress report each: 1/3, 2/3 and 3/3 as whole percents give 33, 66
        // and 100.
        dataset.export(TangoDataset.ExportFormat.UNCOMPRESSED, progress::add);
        // The uncompressed export goes into a folder named after the uuid under the default export
        // directory.
        File exported = new File(TangoDataset.TANGO_DEFAULT_EXPORT_DIRECTORY, "u1");
        assertEquals("video", DatasetFixtures.read(new File(exported, "dataset.mp4")));
        assertEquals(Arrays.asList(33, 66, 100), progress);
        // A null progress callback is accepted; the zip lands in the same export folder and holds
        // one entry per file, 3 here.
        dataset.export(TangoDataset.ExportFormat.COMPRESSED, null);
        try (ZipFile zip = new ZipFile(new File(exported, "u1.zip"))) {
            assertEquals(3, zip.size());
        }
    }

    @Test
    public void datasetIsIdentifiedByItsBaseAndUuidAndSurvivesAParcel() throws Exception {
        DatasetFixtures.files(temp.newFolder("u1"), "notes.txt=hall");
        TangoDataset dataset = new TangoDataset(temp.getRoot().getPath(), "u1");
        // Two datasets with the same base and uuid have equal hashes.
        assertEquals(new TangoDataset(temp.getRoot().getPath(), "u1").hashCode(),
                dataset.hashCode());
        assertNotEquals(new TangoDataset(temp.getRoot().getPath(), "u2"), dataset);
        // Notes are read before parceling, so they travel with the parcel; the copy still returns
        // them after notes.txt is deleted.
        dataset.getNotes();
        Parcel parcel = Parcel.obtain();
        dataset.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TangoDataset copy = TangoDataset.CREATOR.createFromParcel(parcel);
        assertEquals(dataset, copy);
        new File(temp.getRoot(), "u1/notes.txt").delete();
        assertEquals("notes travel with it", "hall", copy.getNotes());
        // A folder holding only notes reads as MOTION_TRACKING.
        assertEquals(TangoDataset.RecordingMode.MOTION_TRACKING, copy.getRecordingMode());
        assertTrue(copy.getTimestamp() > 0);
        // An ordinal with no mode, 7, maps to a mode whose ordinal is -1, and ALL has ordinal 3.
        assertArrayEquals(new int[] {-1, 3}, new int[] {
                TangoDataset.RecordingMode.getByOrdinal(7).getOrdinal(),
                TangoDataset.RecordingMode.ALL.getOrdinal()});
    }
}
