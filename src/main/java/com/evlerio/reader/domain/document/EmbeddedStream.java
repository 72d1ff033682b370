/*
 * Wraps a kernel DkStream as a java.io InputStream and passes every read, skip, mark, reset,
 * available and length call straight to it. The constructor takes a reference on the DocContent
 * the stream reads from, and close releases it, so that content stays alive while the stream is
 * open.
 */
package com.evlerio.reader.domain.document;

import com.evlerio.kernel.DkStream;

import java.io.IOException;
import java.io.InputStream;

public class EmbeddedStream extends InputStream {

    private final DocContent mContent;
    private final DkStream mDkStream;

    public EmbeddedStream(DocContent content, DkStream dkStream) {
        mContent = content;
        mDkStream = dkStream;

        // Each instance takes its own reference, including instances made by clone, so each one
        // must be closed to balance it.
        mContent.acquireRef();
    }

    public long length() {
        return mDkStream.length();
    }

    @Override
    public int available() throws IOException {
        return mDkStream.available();
    }

    @Override
    public void close() {
        // The kernel stream is closed first, and the reference on the content it reads from is
        // dropped after.
        mDkStream.close();
        mContent.releaseRef();
    }

    @Override
    public void mark(int readlimit) {
        mDkStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return mDkStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return mDkStream.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return mDkStream.read(buffer, offset, length);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return mDkStream.read(buffer);
    }

    @Override
    public void reset() throws IOException {
        mDkStream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return mDkStream.skip(byteCount);
    }

    @Override
    public Object clone() {
        // The copy shares the same DocContent but wraps a cloned kernel stream, and its
        // constructor takes a further reference.
        return new EmbeddedStream(mContent, (DkStream) mDkStream.clone());
    }
}
