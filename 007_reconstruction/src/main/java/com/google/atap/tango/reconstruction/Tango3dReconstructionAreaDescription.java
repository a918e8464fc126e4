/*
 * Wraps an area-description file on disk; instances are built only through loadFromAdf, after the
 * path is checked.
 */
package com.google.atap.tango.reconstruction;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * An Area Description File loaded from disk, from which a trajectory is created.
 */
public class Tango3dReconstructionAreaDescription {
    /** Read by the native layer when a trajectory is created from it. */
    private final File mAdfFile;

    private Tango3dReconstructionAreaDescription(File adfFile) {
        mAdfFile = adfFile;
    }

    /**
     * @throws FileNotFoundException if the file is not there.
     */
    public static Tango3dReconstructionAreaDescription loadFromAdf(File adfFile)
            throws FileNotFoundException {
        // isFile is false both for a missing path and for a directory, so both throw with the path
        // as the message.
        if (!adfFile.isFile()) {
            throw new FileNotFoundException(adfFile.getPath());
        }
        return new Tango3dReconstructionAreaDescription(adfFile);
    }
}
