package com.evlerio.reader.domain.document.epub;

import java.nio.ByteBuffer;

/**
 * read takes an absolute offset rather than a cursor. clone() is redeclared public with this
 * return type, so callers need no cast.
 */
public interface EpubResourceStream extends Cloneable {
    /**
     * 获取资源流的总长度。
     * @return 资源流的总长度。
     */
    public long getLength();

    /**
     * 判断该资源流是否为打开状态。
     * @return 资源流是否为打开状态。
     */
    public boolean isOpen();

    /**
     * 读取资源流。
     * @param buffer 将读取到的数据写入该缓冲区。
     * @param offset 要读取的片段在资源中的偏移。
     * @return 读取到的字节数。
     */
    public int read(ByteBuffer buffer, long offset);

    /**
     * 关闭该资源流。
     */
    public void close();

    /**
     * 判断资源流是否对应着低质量的资源。
     * @return 资源流是否对应着低质量的资源。
     */
    public boolean isLowQuality();

    /**
     * 根据当前的资源流多建立一个资源流。
     * @return 建立的资源流。
     */
    public EpubResourceStream clone();
}
