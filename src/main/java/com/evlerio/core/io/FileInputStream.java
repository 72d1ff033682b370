package com.evlerio.core.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a file with a position that can be set ({@link #seek(long)}); a clone reads the same file
 * on its own.
 */
public class FileInputStream extends InputStream implements Cloneable {
    private final File mFile;
    private final RandomAccessFile mFileAccess;
    private long mMark = 0;

    public FileInputStream(File file) throws FileNotFoundException {
        mFile = file;
        mFileAccess = new RandomAccessFile(file, "r");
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

    public long getFileLength() {
        return mFile.length();
    }

    @Override
    public int read() throws IOException {
        return mFileAccess.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mFileAccess.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long pos = mFileAccess.getFilePointer();
        long target = Math.min(mFileAccess.length(), pos + n);
        mFileAccess.seek(target);
        return target - pos;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, mFileAccess.length() - mFileAccess.getFilePointer()));
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            mMark = mFileAccess.getFilePointer();
        } catch (IOException e) {
            mMark = 0;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        mFileAccess.seek(mMark);
    }

    /**
     * False once the stream is closed.
     */
    public boolean isOpen() {
        return mFileAccess.getChannel().isOpen();
    }

    @Override
    public void close() throws IOException {
        mFileAccess.close();
    }

    /**
     * A new stream on the same file at the same position.
     */
    @Override
    public FileInputStream clone() {
        try {
            FileInputStream copy = new FileInputStream(mFile);
            copy.seek(getPosition());
            return copy;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
