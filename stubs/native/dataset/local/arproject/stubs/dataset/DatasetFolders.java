/*
 * Every public method first resolves the dataset folder through dataset(), which gives null for a
 * null argument or a missing folder, so each of them returns NOT_FOUND before touching any file.
 * Answers go back through slot 0 of the caller's array, and only the status code is returned.
 * Export and validate report percentages to an IntConsumer, so the shadows adapt each version's
 * callback to that.
 */
package local.arproject.stubs.dataset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the native library tango_java_dataset_api, shared by its shadows: datasets are
 * folders on disk. Each folder under a base directory is a dataset named by its uuid. What a
 * dataset holds is read off its files: its notes are notes.txt, its recording mode comes from a
 * depth cache (*.zip) and a fisheye video (fisheye.mp4) being there, and its timestamp is the
 * folder's last change, in nanoseconds. Results follow the API's codes: 0 success, -1 not found,
 * -2 any other failure.
 */
public final class DatasetFolders {
    public static final int SUCCESS = 0;
    public static final int NOT_FOUND = -1;
    public static final int ERROR = -2;

    private DatasetFolders() {
    }

    static File dataset(String baseDirectory, String uuid) {
        if (baseDirectory == null || uuid == null) {
            return null;
        }
        File folder = new File(baseDirectory, uuid);
        return folder.isDirectory() ? folder : null;
    }

    /** The dataset folders of the base directory, as uuids joined by ';'. */
    static int list(String baseDirectory, String[] result) {
        File[] folders = new File(baseDirectory).listFiles(File::isDirectory);
        if (folders == null) {
            return NOT_FOUND;
        }
        List<String> uuids = new ArrayList<>();
        for (File folder : folders) {
            uuids.add(folder.getName());
        }
        uuids.sort(null);
        result[0] = String.join(";", uuids);
        return SUCCESS;
    }

    static int delete(String baseDirectory, String uuid) {
        File folder = dataset(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        return deleteTree(folder) ? SUCCESS : ERROR;
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    public static int path(String baseDirectory, String uuid, String[] result) {
        File folder = dataset(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        result[0] = folder.getAbsolutePath();
        return SUCCESS;
    }

    /** 0 motion tracking, 1 with depth, 2 with fisheye, 3 with both. */
    public static int recordingMode(String baseDirectory, String uuid, int[] result) {
        File folder = dataset(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        boolean depth = folder.listFiles((dir, name) -> name.endsWith(".zip")).length > 0;
        boolean fisheye = new File(folder, "fisheye.mp4").exists();
        result[0] = (depth ? 1 : 0) + (fisheye ? 2 : 0);
        return SUCCESS;
    }

    public static int timestamp(String baseDirectory, String uuid, long[] result) {
        File folder = dataset(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        result[0] = folder.lastModified() * 1000000L;
        return SUCCESS;
    }

    public static int notes(String baseDirectory, String uuid, String[] result) {
        File folder = dataset(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        try {
            File notes = new File(folder, "notes.txt");
            result[0] = notes.exists()
                    ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "";
            return SUCCESS;
        } catch (IOException e) {
            return ERROR;
        }
    }

    public static int setNotes(String baseDirectory, String uuid, String notes) {
        File folder = dataset(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        try {
            Files.write(new File(folder, "notes.txt").toPath(),
                    notes.getBytes(StandardCharsets.UTF_8));
            return SUCCESS;
        } catch (IOException e) {
            return ERROR;
        }
    }

    /**
     * Copies the dataset's files into the export folder, or into one zip file named after the
     * dataset there, reporting the percentage of files done after each.
     */
    public static int export(String baseDirectory, String uuid, boolean compressed,
                             String exportPath, IntConsumer progress) {
        File folder = dataset(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        try (ZipOutputStream zip = compressed ? new ZipOutputStream(
                new FileOutputStream(new File(exportPath, uuid + ".zip"))) : null) {
            for (int i = 0; i < files.length; i++) {
                if (compressed) {
                    zip.putNextEntry(new ZipEntry(files[i].getName()));
                    Files.copy(files[i].toPath(), zip);
                } else {
                    Files.copy(files[i].toPath(), new File(exportPath, files[i].getName())
                            .toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (progress != null) {
                    progress.accept(100 * (i + 1) / files.length);
                }
            }
            return SUCCESS;
        } catch (IOException e) {
            return ERROR;
        }
    }

    /**
     * A dataset is valid when it has its video and a metadata file of an intrinsics line of 13
     * fields, an extrinsics line of 13 fields and then whole timestamps. Progress is reported
     * line by line.
     */
    public static boolean validate(String datasetPath, IntConsumer progress) {
        File metadata = new File(datasetPath, "dataset.metadata");
        if (!new File(datasetPath, "dataset.mp4").isFile() || !metadata.isFile()) {
            return false;
        }
        try {
            List<String> lines = Files.readAllLines(metadata.toPath());
            boolean valid = lines.size() >= 2 && lines.get(0).split(";").length == 13
                    && lines.get(1).split(";").length == 13;
            for (int i = 0; i < lines.size() && valid; i++) {
                if (i >= 2 && !lines.get(i).matches("-?\\d+")) {
                    valid = false;
                }
                if (progress != null) {
                    progress.accept(100 * (i + 1) / lines.size());
                }
            }
            return valid;
        } catch (IOException e) {
            return false;
        }
    }
}
