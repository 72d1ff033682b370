/*
 * Wraps an HTTP entity's content stream and counts the bytes consumed through reads and skips, so
 * callers can compare progress with the declared content length. When the underlying stream
 * reaches its end before that count reaches the length, a read throws IOException instead of
 * returning -1, turning a truncated body into an error. Other calls pass straight through to the
 * wrapped stream.
 */
package com.evlerio.reader.common.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class HttpEntityInputStream extends InputStream {
    private final InputStream mContentStream;
    
    private final long mContentLength;
    
    private long mReadBytes = 0;
    
    public HttpEntityInputStream(HttpEntity entity) throws IllegalStateException, IOException {
        mContentStream = entity.getContent();
        // A negative length means unknown; then the read count can never be below it, so end of
        // stream returns -1 normally.
        mContentLength = entity.getContentLength();
    }
    
    public long getContentLength() {
        return mContentLength;
    }
    
    public long getReadBytes() {
        return mReadBytes;
    }

    @Override
    public int available() throws IOException {
        return mContentStream.available();
    }

    @Override
    public void close() throws IOException {
        mContentStream.close();
    }

    @Override
    public void mark(int readlimit) {
        mContentStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return mContentStream.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routed through the three-argument read so counting and the truncation check live in one
        // place.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int byteCount = mContentStream.read(buffer, offset, count);
        if (byteCount >= 0) {
            mReadBytes += byteCount;
        } else if (mReadBytes < mContentLength){
            throw new IOException(String.format("content break. read: %d bytes, expected: %d bytes.", 
                    mReadBytes, mContentLength));
        }
        return byteCount;
    }

    @Override
    public int read() throws IOException {
        int byteValue = mContentStream.read();
        if (byteValue >= 0) {
            ++mReadBytes;
        } else if (mReadBytes < mContentLength){
            throw new IOException(String.format("content break. read: %d bytes, expected: %d bytes.", 
                    mReadBytes, mContentLength));
        }
        return byteValue;
    }

    @Override
    public synchronized void reset() throws IOException {
        // The read count is left unchanged, so bytes read again after a reset are counted a second
        // time.
        mContentStream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long skipBytes = mContentStream.skip(byteCount);
        // Adds the count actually skipped, which may be less than requested.
        mReadBytes += skipBytes;
        return skipBytes;
    }
}
