/*
 * Wraps a stream over a chapter file that may still be growing while it downloads. The array reads
 * poll available() every 200 ms until enough bytes are present, and the owning task's
 * interrupted() flag ends the wait early. dataLeft starts at the expected size and drops with each
 * read and skip, so the wait never asks for more than the file has left to give. The single-byte
 * read and the mark, reset, close and available calls go straight to the wrapped stream.
 */
package com.evlerio.reader.domain.audio;

import androidx.annotation.NonNull;

import com.evlerio.core.sys.CurrentThread;

import java.io.IOException;
import java.io.InputStream;

class AbkPlainStream extends InputStream {
    private final AbkProxyTask task;
    final InputStream inputStream;
    /**
     * The expected total size given at construction, which stays fixed while dataLeft counts down.
     */
    private final long fileSize;
    private long dataLeft;

    public AbkPlainStream(AbkProxyTask proxyTask, long sizeLeft, InputStream inputStream) {
        this.task = proxyTask;
        this.dataLeft = sizeLeft;
        this.fileSize = sizeLeft;
        this.inputStream = inputStream;
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public void mark(int readLimit) {
        inputStream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        // wait while the file is still being downloaded
        if (inputStream.available() < fileSize) {
            // The wait ends once a full buffer is available, or once everything still expected is
            // available, or once the task is interrupted. For example, with 100 bytes left and a
            // 4096-byte buffer, it stops at 100.
            while (inputStream.available() < b.length
                    && inputStream.available() < dataLeft
                    && !task.interrupted()) {
                CurrentThread.sleep(200);
            }
        }
        int read = inputStream.read(b);
        if (read > 0) {
            dataLeft -= read;
        }
        return read;
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        if (inputStream.available() < fileSize) {
            // Same wait as the array read above, but it is measured against len instead of the
            // array length.
            while (inputStream.available() < len
                    && inputStream.available() < dataLeft
                    && !task.interrupted()) {
                CurrentThread.sleep(200);
            }
        }

        int read = inputStream.read(b, off, len);
        if (read > 0) {
            dataLeft -= read;
        }
        return read;
    }

    @Override
    public void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        long skip = inputStream.skip(n);
        // Skipped bytes also lower dataLeft, so later waits do not hold out for data already
        // passed.
        dataLeft -= skip;
        return skip;
    }

    @Override
    public int read() throws IOException {
        return inputStream.read();
    }
}
