package com.evlerio.core.io;

import java.io.IOException;

/**
 * Files addressed by URI ("file:///dir/name").
 */
public abstract class FileSystem {
    public abstract boolean fileExists(String fileUri);

    /**
     * Makes a new empty file with room for the given size.
     */
    public abstract void createFile(String fileUri, long size) throws IOException;

    public abstract boolean deleteFile(String fileUri);

    public abstract boolean moveFile(String fromUri, String toUri);

    public abstract FileInputStream openInputFile(String fileUri) throws IOException;

    public abstract FileOutputStream openOutputFile(String fileUri) throws IOException;

    /**
     * Starts a run of operations done together; ended by {@link #endBatchOperation()}.
     */
    public abstract void beginBatchOperation();

    public abstract void endBatchOperation();

    /**
     * Lets the files of another file system be reached under the mount point.
     */
    public abstract void mount(String name, String fileSystemUri, String mountPoint) throws IOException;

    public abstract void close();
}
