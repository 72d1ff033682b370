/*
 * Serves decoded audio bytes from a stream whose bytes are stored in 16-byte blocks. Reads always
 * pull whole blocks through AbkPlainStream, so they inherit its wait-for-download behaviour, and
 * each block run is passed through DkUtils.decodeBytes. Decoded bytes that the caller did not take
 * stay in a pending buffer and are handed out by later reads and skips before any new block is
 * fetched.
 */
package com.evlerio.reader.domain.audio;

import androidx.annotation.NonNull;

import com.evlerio.kernel.DkUtils;

import java.io.IOException;
import java.io.InputStream;

class AbkEncryptedStream extends AbkPlainStream {
    public AbkEncryptedStream(AbkProxyTask proxyTask, long sizeLeft, InputStream inputStream) {
        super(proxyTask, sizeLeft, inputStream);
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Decoded block data, plus the index of the next unread byte and the count still unread. A
     * pendingLen of 0 means the next read must fetch new blocks.
     */
    private byte[] pending;
    private int pendingPos;
    private int pendingLen;

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        if (pendingLen == 0) {
            // encrypted data is stored in 16-byte blocks, so read whole blocks
            byte[] arr;
            // The block count comes from b.length, not len, so a 20-byte array reads (20/16+1)*16
            // = 32 bytes.
            if (b.length % 16 == 0) {
                arr = new byte[b.length];
            } else {
                arr = new byte[(b.length / 16 + 1) * 16];
            }

            int total = super.read(arr);

            if (total < 0) {
                return total;
            }

            pending = DkUtils.decodeBytes(arr);
            pendingPos = 0;
            // pendingLen is the number of bytes actually read, not the rounded array size, so a
            // short final read hands out only real bytes.
            pendingLen = total;
        }

        // When fewer bytes are pending than asked for, only the pending ones are returned, which
        // is a short read as InputStream allows.
        int size = Math.min(pendingLen, len);
        System.arraycopy(pending, pendingPos, b, off, size);
        pendingPos += size;
        pendingLen -= size;
        return size;
    }

    @Override
    public long skip(long n) throws IOException {
        // Pending bytes are consumed first, and only they are counted, so the result can be below
        // n even when more data follows.
        if (pendingLen > 0 && n > 0) {
            int k = (int) Math.min(n, pendingLen);
            pendingPos += k;
            pendingLen -= k;
            return k;
        }
        if (n % 16 != 0) {
            // Whole blocks are skipped, then the block holding the target is read and the bytes
            // before it are dropped, so 20 skips 16 and reads 4 and the count is never over n.
            long skipped = super.skip(n - n % 16);
            if (skipped < n - n % 16) {
                return skipped;
            }
            // The 16-byte array makes read fetch one full block. For n=20 it decodes 16 bytes,
            // hands out 4 and leaves 12 pending for the next read.
            int read = read(new byte[16], 0, (int) (n % 16));
            return read < 0 ? skipped : skipped + read;
        }
        // An aligned skip goes straight to the wrapped stream, because no pending bytes need
        // dropping.
        return super.skip(n);
    }

    @Override
    public int read() throws IOException {
        // With a one-byte array, read still fetches a whole 16-byte block and keeps the other 15
        // bytes pending.
        byte[] buffer = new byte[1];
        int result = read(buffer);
        if (result > 0) {
            return (int) (buffer[0]) & 0xFF;
        }
        return -1;
    }
}
