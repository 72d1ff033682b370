package com.evlerio.core.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a file from its start (or a set position) without cutting what lies after.
 */
public class FileOutputStream extends OutputStream {
    private final File mFile;
    private final RandomAccessFile mFileAccess;

    public FileOutputStream(File file) throws FileNotFoundException {
        mFile = file;
        mFileAccess = new RandomAccessFile(file, "rw");
    }

    public File getFile() {
        return mFile;
    }

    public void seek(long position) throws IOException {
        mFileAccess.seek(position);
    }

    public long getPosition() throws IOException {
        return mFileAccess.getFilePointer();
    }

    /**
     * The length of the file written so far.
     */
    public long getFileLength() throws IOException {
        return mFileAccess.length();
    }

    public void setFileLength(long length) throws IOException {
        mFileAccess.setLength(length);
    }

    @Override
    public void write(int b) throws IOException {
        mFileAccess.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mFileAccess.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        mFileAccess.getFD().sync();
    }

    @Override
    public void close() throws IOException {
        mFileAccess.close();
    }
}
