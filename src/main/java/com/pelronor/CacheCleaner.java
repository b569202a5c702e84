package com.pelronor;

import java.io.File;

/**
 * Empties cache directories.
 */
public class CacheCleaner {

    /**
     * Deletes everything inside the directory at path, keeping the directory itself. Returns
     * false when something could not be deleted.
     */
    public static boolean clearDir(String path) {
        boolean cleared = true;
        // listFiles gives null when path is not a readable directory, and that still counts as
        // cleared.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                // The &= keeps deleting after a failure, so one stuck file does not stop the rest.
                cleared &= WidgetStorage.deleteRecursive(file);
            }
        }
        return cleared;
    }
}
