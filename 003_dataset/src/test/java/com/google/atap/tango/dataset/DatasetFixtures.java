/*
 * Test helpers shared by the dataset tests. They write files into temporary folders, build fixed
 * camera intrinsics and extrinsics, register pass-through H.264 codecs with Robolectric, and put
 * together playable dataset folders: a metadata file in DatasetMuxer's format plus a video the
 * shadow extractor serves. They also set up a StandInDatasetProvider under the Tango file provider
 * authority, with fixed datasets and one entry that climbs out of its folder.
 */
package com.google.atap.tango.dataset;

import android.content.Context;
import android.media.MediaFormat;

import local.arproject.stubs.dataset.StandInDatasetProvider;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Datasets on disk, the host's codecs and tracks, and the service's file provider. */
public final class DatasetFixtures {
    /**
     * Bytes per frame: the size of each codec buffer and of each extractor sample, so a playable
     * video holds frames × 64 bytes.
     */
    public static final int SAMPLE_SIZE = 64;

    private DatasetFixtures() {
    }

    /** Writes each "path=content" under the folder, making its folders. */
    public static File files(File folder, String... entries) throws IOException {
        for (String entry : entries) {
            // The limit of 2 lets the content hold '='; "dataset.mp4=" gives empty content, and an
            // entry without '=' throws when parts[1] is read.
            String[] parts = entry.split("=", 2);
            // The path may have folders in it, and mkdirs creates any that are missing.
            File file = new File(folder, parts[0]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), parts[1].getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    /**
     * These values, including the 48 and 64 sizes, are the ones that appear in the first metadata
     * line written by playable and checked by RecordingTest.
     */
    public static TangoCameraIntrinsics intrinsics() {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.width = 64;
        intrinsics.height = 48;
        intrinsics.fx = 50;
        intrinsics.fy = 51;
        intrinsics.cx = 32;
        intrinsics.cy = 24;
        intrinsics.distortion = new double[] {0.1, 0.2, 0, 0, 0};
        return intrinsics;
    }

    /**
     * Gives the second metadata line: the translation, the rotation 0;0;0;1, then 4;5;1 for the
     * base frame, target frame and status code.
     */
    public static TangoPoseData extrinsics() {
        TangoPoseData extrinsics = new TangoPoseData();
        extrinsics.translation = new double[] {0.01, 0.02, 0.03};
        extrinsics.rotation = new double[] {0, 0, 0, 1};
        extrinsics.baseFrame = 4;
        extrinsics.targetFrame = 5;
        extrinsics.statusCode = 1;
        return extrinsics;
    }

    /** Registers an H.264 encoder and decoder with the host; each passes its input through. */
    public static void registerCodecs() {
        // Input and output buffers are SAMPLE_SIZE bytes each, and every input is copied unchanged
        // to the output.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(
                SAMPLE_SIZE, SAMPLE_SIZE, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
    }

    /**
     * A dataset folder with metadata as DatasetMuxer writes it (the given nanosecond timestamps)
     * and a video the host plays as the given number of frames.
     */
    public static File playable(File folder, int frames, long... timestamps) throws IOException {
        folder.mkdirs();
        // Two header lines, then one nanosecond timestamp per line in the order given.
        StringBuilder metadata = new StringBuilder("0.1;0.2;0.0;0.0;0.0;48;64;0;0;32.0;24.0;50.0;51.0;\n"
                + "0.01;0.02;0.03;0.0;0.0;0.0;1.0;4;5;1;0;0.0;0.0\n");
        for (long timestamp : timestamps) {
            metadata.append(timestamp).append('\n');
        }
        File video = new File(folder, "dataset.mp4");
        // The video file is empty and only has to exist; its track comes from
        // ShadowMediaExtractor, which is keyed by the same absolute path.
        files(folder, "dataset.metadata=" + metadata, "dataset.mp4=");
        registerCodecs();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        // 33333 µs per frame, about 30 fps: 3 frames give 99999, 2 give 66666 and 0 give 0, the
        // durations the player tests expect.
        format.setLong(MediaFormat.KEY_DURATION, frames * 33333L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), format,
                new byte[frames * SAMPLE_SIZE]);
        return folder;
    }

    /** The folder with the metadata of a playable dataset and no video. */
    public static File withoutVideo(File folder) throws IOException {
        // Builds a one-frame playable dataset in a "played" subfolder and copies only its
        // metadata, so this folder has no dataset.mp4.
        File played = playable(new File(folder, "played"), 1);
        Files.copy(new File(played, "dataset.metadata").toPath(),
                new File(folder, "dataset.metadata").toPath());
        return folder;
    }

    /**
     * The service's file provider, serving two datasets: u1 holds a.txt, d/b.txt and d/e/c.txt,
     * u2 holds f/h/g.txt. Its dataset "bad" lists an entry that climbs out of its folder.
     */
    public static StandInDatasetProvider provider() throws IOException {
        // Robolectric creates the provider and registers it under the authority, so queries made
        // through the application context reach it.
        StandInDatasetProvider provider = Robolectric.setupContentProvider(EscapingProvider.class,
                TangoDatasetAPI.TANGO_FILEPROVIDER_AUTHORITY_V1);
        // Creates the files under the provider's own root folder.
        files(provider.getRoot(), "u1/a.txt=alpha", "u1/d/b.txt=beta", "u1/d/e/c.txt=gamma",
                "u2/f/h/g.txt=delta");
        return provider;
    }

    /** Lists "../../evil" in the dataset "bad", as a faulty or hostile service might. */
    public static class EscapingProvider extends StandInDatasetProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            // Datasets other than "bad" get the normal listing.
            if (!uri.getPath().endsWith("/bad")) {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
            android.database.MatrixCursor rows = new android.database.MatrixCursor(
                    new String[] {"name", "is_directory"});
            // is_directory 0 makes the climbing entry a file to copy.
            rows.addRow(new Object[] {"../../evil", 0});
            return rows;
        }
    }

    public static String read(File file) throws IOException {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
