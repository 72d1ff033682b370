/*
 * Adapts an EpubResourceStream to the kernel's DkeResourceStream interface. Every call, including
 * reads at an absolute position, is passed to the wrapped stream unchanged, so the EPUB kernel can
 * read resources through this package's streams.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.kernel.epublib.DkeResourceStream;

import java.nio.ByteBuffer;

class DkeResourceStreamImpl implements DkeResourceStream {
    private final EpubResourceStream mResStream;

    public DkeResourceStreamImpl(final EpubResourceStream resStream) {
        mResStream = resStream;
    }

    /**
     * Wraps the clone of the wrapped stream in a new adapter instead of sharing mResStream.
     */
    @Override
    public DkeResourceStream clone() {
        return new DkeResourceStreamImpl(mResStream.clone());
    }

    @Override
    public int read(final ByteBuffer byteBuffer, final long position) {
        return mResStream.read(byteBuffer, position);
    }

    @Override
    public boolean isOpen() {
        return mResStream.isOpen();
    }

    @Override
    public boolean isLowQuality() {
        return mResStream.isLowQuality();
    }

    @Override
    public long getLength() {
        return mResStream.getLength();
    }

    @Override
    public void close() {
        mResStream.close();
    }
}
