/*
 * Writing end of a pipe that hands each written byte or range straight to a connected
 * PipedInputStream through its receive methods. connect must run first, either from the
 * constructor or later, and until then writes throw IOException. flush wakes threads waiting on
 * the sink's monitor, and close signals end of data through receivedLast.
 */
package com.evlerio.reader.common;

import java.io.IOException;
import java.io.OutputStream;

/** Piped output Stream，通道输出流，一般配伍 {@link PipedInputStream}。 */
public class PipedOutputStream extends OutputStream {
    private PipedInputStream sink;

    public PipedOutputStream(PipedInputStream sink) throws IOException {
        connect(sink);
    }

    /**
     * 创建尚不连接的管道。
     */
    public PipedOutputStream() {
    }

    /**
     * 将此管道输出流连接到管道输入流中。使用此输出流写入的字节，可以从该输出流中读取。
     *
     * @param sink 服务于此输出管道的目标管道输入流
     * @throws IOException 若管道已经连接
     * @throws NullPointerException 若 <code>sink</code> 为 <code>null</code>
     */
    public synchronized void connect(PipedInputStream sink) throws IOException {
        if (sink == null)
            throw new NullPointerException();

        // A call is rejected if either end is already paired, so a pipe links exactly one writer
        // and one reader.
        if (this.sink != null || sink.connected)
            throw new IOException("Already connected");

        this.sink = sink;
        // Resets the sink's in and out positions to -1 and 0 before marking it connected.
        sink.in = -1;
        sink.out = 0;
        sink.connected = true;
    }

    @Override
    public void write(int b) throws IOException {
        // The field is read once so the null check and the receive call use the same sink.
        PipedInputStream sink = this.sink;
        if (sink == null)
            throw new IOException("Pipe not connected");
        sink.receive(b);
    }

    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        PipedInputStream sink = this.sink;
        if (sink == null)
            throw new IOException("Pipe not connected");

        if (buffer == null)
            throw new NullPointerException();

        if (offset < 0 || offset > buffer.length || len < 0 || (offset + len) > buffer.length || (offset + len) < 0)
            throw new IndexOutOfBoundsException();

        // Zero-length writes return after the bounds checks without touching the sink.
        if (len == 0)
            return;

        sink.receive(buffer, offset, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        if (sink != null) {
            synchronized (sink) {
                sink.notifyAll();
            }
        }
    }

    /**
     * 关闭此管道输出流，并释放与此流相关联的所有系统资源。
     *
     * @throws IOException 如果发生 I/O 错误
     */
    @Override
    public void close() throws IOException {
        PipedInputStream sink = this.sink;
        if (sink != null)
            sink.receivedLast();
    }
}
