/*
 * Tests TangoDatasetRemote against the fixture provider. It lists the remote datasets, reads the
 * current one, lists a dataset's files, copies them with progress, moves them, and deletes them. A
 * second test checks that a listed path climbing out of its folder is refused and nothing is
 * written.
 */
package com.google.atap.tango.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import local.arproject.stubs.dataset.StandInDatasetProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 004_dataset runs this test on its own TangoDatasetRemote. */
@RunWith(RobolectricTestRunner.class)
public class TangoDatasetRemoteTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final Context context = DatasetFixtures.context();

    @Test
    public void remoteDatasetsAreListedCopiedMovedAndDeleted() throws Exception {
        StandInDatasetProvider provider = DatasetFixtures.provider();
        // Expected in the order u1 then u2, and compared with equals on new TangoDatasetRemote
        // objects.
        assertEquals(Arrays.asList(new TangoDatasetRemote("u1"),
                new TangoDatasetRemote("u2")), TangoDatasetRemote.getRemoteDatasetsList(context));
        // The provider reports no current dataset until setCurrentUuid is called.
        assertNull(TangoDatasetRemote.getCurrentRemoteDataset(context));
        provider.setCurrentUuid("u2");
        assertEquals("u2", TangoDatasetRemote.getCurrentRemoteDataset(context).getUUID());
        TangoDatasetRemote u1 = new TangoDatasetRemote("u1");
        // Directories are listed with a trailing '/', each ahead of its contents, and every path
        // starts with the uuid.
        assertEquals(Arrays.asList("u1/a.txt", "u1/d/", "u1/d/b.txt", "u1/d/e/", "u1/d/e/c.txt"),
                u1.listRemoteFiles(context));

        List<Integer> progress = new ArrayList<>();
        assertTrue(u1.copyRemoteToLocal(context, temp.getRoot(), progress::add));
        // A first report below 100 and a last one of exactly 100 show that progress comes in more
        // than one step.
        assertTrue(progress.get(0) < 100);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The most deeply nested file arrives under the target with its uuid folder.
        assertEquals("gamma", DatasetFixtures.read(new File(temp.getRoot(), "u1/d/e/c.txt")));

        File moved = temp.newFolder("moved");
        assertTrue(u1.moveRemoteToLocal(context, moved));
        assertEquals("alpha", DatasetFixtures.read(new File(moved, "u1/a.txt")));
        // Moving leaves the copy locally and removes the dataset's folder on the provider side.
        assertFalse(new File(provider.getRoot(), "u1").exists());

        assertTrue(new TangoDatasetRemote("u2").deleteRemote(context));
        assertFalse(new File(provider.getRoot(), "u2").exists());
    }

    @Test
    public void remotePathLeavingTheTargetIsRefused() throws Exception {
        DatasetFixtures.provider();
        File target = temp.newFolder("target");
        // copyRemoteToLocal returns false for the dataset whose listing holds "../../evil".
        assertFalse(new TangoDatasetRemote("bad").copyRemoteToLocal(context, target));
        // The temporary root sits above the target, so this checks that nothing was written next
        // to the target folder.
        assertFalse(new File(temp.getRoot(), "evil").exists());
    }
}
