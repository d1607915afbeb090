/*
 * Holds a primary and a backup path as strings and returns each as a new File, while clearCache
 * hands removal of temporary files to TempFileManager.
 */
package com.rennotia.practiceunite;

import java.io.File;
import java.io.Serializable;

import com.rennotia.practiceunite.misc.TempFileManager;

public class StoragePaths implements Serializable {

    private String primaryPath;
    private String backupPath;

    public void clearCache() {
        TempFileManager.deleteTempFiles();
    }

    /**
     * A new File is built on each call, and it throws NullPointerException if the path was never
     * set.
     */
    public File getPrimaryPath() {
        return new File(primaryPath);
    }

    public File getBackupPath() {
        return new File(backupPath);
    }

    public void setPrimaryPath(String primaryPath) {
        this.primaryPath = primaryPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }
}
