package com.evlerio.kernel.epublib;

import java.nio.ByteBuffer;

/**
 * A resource of a book handed to the kernel by the reader.
 */
public interface DkeResourceStream {
    DkeResourceStream clone();

    int read(ByteBuffer byteBuffer, long position);

    boolean isOpen();

    boolean isLowQuality();

    long getLength();

    void close();
}
