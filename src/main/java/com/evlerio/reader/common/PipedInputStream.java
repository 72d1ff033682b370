package com.evlerio.reader.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Piped input stream，通道输入流: reads the bytes written to its connected
 * {@link PipedOutputStream}, through a ring buffer. A writer waits while the buffer is full, a
 * reader while it is empty, until the writer closes its end.
 */
public class PipedInputStream extends InputStream {
    private static final int DEFAULT_PIPE_SIZE = 64 * 1024;

    boolean connected = false;
    private volatile boolean closedByWriter = false;
    private volatile boolean closedByReader = false;

    private final byte[] buffer;
    /** Where the next received byte goes; -1 while the buffer is empty. */
    int in = -1;
    /** Where the next byte is read from. */
    int out = 0;

    public PipedInputStream() {
        this(DEFAULT_PIPE_SIZE);
    }

    public PipedInputStream(int pipeSize) {
        if (pipeSize <= 0) {
            throw new IllegalArgumentException("Pipe size <= 0");
        }
        buffer = new byte[pipeSize];
    }

    public PipedInputStream(PipedOutputStream src) throws IOException {
        this(src, DEFAULT_PIPE_SIZE);
    }

    public PipedInputStream(PipedOutputStream src, int pipeSize) throws IOException {
        this(pipeSize);
        src.connect(this);
    }

    public void connect(PipedOutputStream src) throws IOException {
        src.connect(this);
    }

    synchronized void receive(int b) throws IOException {
        checkStateForReceive();
        while (in == out) {
            awaitSpace();
        }
        if (in < 0) {
            in = 0;
            out = 0;
        }
        buffer[in++] = (byte) (b & 0xFF);
        if (in >= buffer.length) {
            in = 0;
        }
        notifyAll();
    }

    synchronized void receive(byte[] b, int off, int len) throws IOException {
        checkStateForReceive();
        int remaining = len;
        while (remaining > 0) {
            while (in == out) {
                awaitSpace();
            }
            int space;
            if (in < 0) {
                in = 0;
                out = 0;
                space = buffer.length;
            } else if (in < out) {
                space = out - in;
            } else {
                space = buffer.length - in;
            }
            final int n = Math.min(space, remaining);
            System.arraycopy(b, off, buffer, in, n);
            off += n;
            remaining -= n;
            in += n;
            if (in >= buffer.length) {
                in = 0;
            }
            notifyAll();
        }
    }

    private void checkStateForReceive() throws IOException {
        if (!connected) {
            throw new IOException("Pipe not connected");
        } else if (closedByWriter || closedByReader) {
            throw new IOException("Pipe closed");
        }
    }

    private void awaitSpace() throws IOException {
        notifyAll();
        try {
            wait(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException();
        }
        if (closedByReader) {
            throw new IOException("Pipe closed");
        }
    }

    /**
     * The writer closed its end: readers get the rest, then the end of the stream.
     */
    synchronized void receivedLast() {
        closedByWriter = true;
        notifyAll();
    }

    @Override
    public synchronized int read() throws IOException {
        if (!connected) {
            throw new IOException("Pipe not connected");
        } else if (closedByReader) {
            throw new IOException("Pipe closed");
        }
        while (in < 0) {
            if (closedByWriter) {
                return -1;
            }
            notifyAll();
            try {
                wait(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException();
            }
        }
        final int ret = buffer[out++] & 0xFF;
        if (out >= buffer.length) {
            out = 0;
        }
        if (in == out) {
            in = -1;
        }
        notifyAll();
        return ret;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        final int c = read();
        if (c < 0) {
            return -1;
        }
        b[off] = (byte) c;
        int rlen = 1;
        while (in >= 0 && len > rlen) {
            final int available = in > out ? Math.min(buffer.length - out, in - out) : buffer.length - out;
            final int n = Math.min(available, len - rlen);
            System.arraycopy(buffer, out, b, off + rlen, n);
            out += n;
            rlen += n;
            if (out >= buffer.length) {
                out = 0;
            }
            if (in == out) {
                in = -1;
            }
        }
        notifyAll();
        return rlen;
    }

    @Override
    public synchronized int available() throws IOException {
        if (in < 0) {
            return 0;
        } else if (in == out) {
            return buffer.length;
        } else if (in > out) {
            return in - out;
        } else {
            return in + buffer.length - out;
        }
    }

    @Override
    public void close() throws IOException {
        closedByReader = true;
        synchronized (this) {
            in = -1;
            notifyAll();
        }
    }
}
