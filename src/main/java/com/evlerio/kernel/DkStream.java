package com.evlerio.kernel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A stream over an embedded resource of a book (audio, video, image), held in memory.
 */
public class DkStream implements Cloneable {
    private final byte[] mData;
    private final ByteArrayInputStream mInput;

    public DkStream(byte[] data) {
        mData = data == null ? new byte[0] : data;
        mInput = new ByteArrayInputStream(mData);
    }

    public long length() {
        return mData.length;
    }

    public int available() throws IOException {
        return mInput.available();
    }

    public void close() {
        try {
            mInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void mark(int readlimit) {
        mInput.mark(readlimit);
    }

    public boolean markSupported() {
        return mInput.markSupported();
    }

    public int read() throws IOException {
        return mInput.read();
    }

    public int read(byte[] buffer) throws IOException {
        return mInput.read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return mInput.read(buffer, offset, length);
    }

    public void reset() throws IOException {
        mInput.reset();
    }

    public long skip(long byteCount) throws IOException {
        return mInput.skip(byteCount);
    }

    @Override
    public Object clone() {
        return new DkStream(mData);
    }
}
