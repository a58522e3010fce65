/*
 * Two static helpers: one deletes a file and reports a failed delete as IOException, the other
 * closes any Closeable without letting a close failure propagate.
 */
package com.pelroza.utils.general;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileOperationUtils {

    /**
     * Deletes the file. A missing file is no error; one that stays throws.
     */
    public static void Delete(File file) throws IOException {
        // A directory that still holds files can't be deleted, so it throws here.
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }

    /**
     * Closes quietly: null is allowed and a failure to close is only printed.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
