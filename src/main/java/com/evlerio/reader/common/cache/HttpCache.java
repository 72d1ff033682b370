/*
 * Caches HTTP responses in memory, keyed by request line plus request headers, and can spill them
 * to an optional FileCache. When the base cache shrinks a slot, doShrinkCacheSlot serializes the
 * response into a file slot. A later lookup that misses memory goes through findCacheSlot, which
 * rebuilds the response from that file and registers it as a new in-memory slot. Discarding a slot
 * also drops its file entry. Without a FileCache, every file helper returns early and the cache
 * works from memory only.
 */
package com.evlerio.reader.common.cache;

import com.evlerio.reader.common.network.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class HttpCache extends Cache<HttpResponse> {
    /**
     * Linear scan that returns true when some pair matches both the name and the value exactly,
     * using case-sensitive String.equals.
     */
    private static boolean containsSameHeader(String[][] headers, String[] header) {
        for (int i = 0; i < headers.length; i++) {
            if (headers[i][0].equals(header[0]) && headers[i][1].equals(header[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identifies a request by its request-line text and by name/value header pairs copied at
     * construction, so later edits to the request's headers do not change the key.
     */
    public static class CacheKey extends Cache.CacheKey implements Serializable {
        private static final long serialVersionUID = 1L;

        public CacheKey(HttpRequest request) {
            mRequestLine = request.getRequestLine().toString();

            Header[] headers = request.getAllHeaders();
            mRequestHeaders = new String[headers.length][2];
            for (int i = 0; i < headers.length; i++) {
                mRequestHeaders[i][0] = headers[i].getName();
                mRequestHeaders[i][1] = headers[i].getValue();
            }
        }

        /**
         * Only the request line is hashed, which stays consistent with equals because equal keys
         * always share a request line. Requests that differ only in headers land in the same
         * bucket, and equals tells them apart.
         */
        @Override
        public int hashCode() {
            return mRequestLine.hashCode();
        }

        /**
         * Keys match when request lines are equal, header counts are equal, and each header pair
         * of this key appears somewhere in the other's array. Header order therefore does not
         * matter: [Accept: a, Cookie: c] equals [Cookie: c, Accept: a].
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HttpCache.CacheKey) {
                HttpCache.CacheKey key = (HttpCache.CacheKey) obj;
                if (!mRequestLine.equals(key.mRequestLine))
                    return false;

                if (mRequestHeaders.length != key.mRequestHeaders.length)
                    return false;

                for (int i = 0; i < mRequestHeaders.length; i++) {
                    if (!containsSameHeader(key.mRequestHeaders, mRequestHeaders[i]))
                        return false;
                }

                return true;
            }
            return false;
        }

        private final String mRequestLine;
        private final String[][] mRequestHeaders;
    }

    /**
     * Key form handed to the file cache. It passes the request line to FileCache.CacheKey and
     * shares the same header-pair array, so file entries are matched by the same rule as in-memory
     * keys.
     */
    private static class FileCacheKey extends FileCache.CacheKey {
        private static final long serialVersionUID = 1L;

        public FileCacheKey(HttpCache.CacheKey key) {
            super(key.mRequestLine);

            mRequestLine = key.mRequestLine;
            mRequestHeaders = key.mRequestHeaders;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HttpCache.FileCacheKey) {
                HttpCache.FileCacheKey key = (HttpCache.FileCacheKey) obj;
                if (!mRequestLine.equals(key.mRequestLine))
                    return false;

                if (mRequestHeaders.length != key.mRequestHeaders.length)
                    return false;

                for (int i = 0; i < mRequestHeaders.length; i++) {
                    if (!containsSameHeader(key.mRequestHeaders, mRequestHeaders[i]))
                        return false;
                }

                return true;
            }
            return false;
        }

        private final String mRequestLine;
        private final String[][] mRequestHeaders;
    }

    /**
     * A new slot's value is whatever object arrives as the first extra argument, cast to
     * HttpResponse, so callers must pass the response as args[0]. Reuse is refused for every
     * value.
     */
    private final Cache.CacheValueFactory<HttpResponse> mDefaultResponseFactory = new Cache.CacheValueFactory<HttpResponse>() {
        @Override
        public HttpResponse newCacheValue(Object[] args) {
            return (HttpResponse) args[0];
        }

        @Override
        public boolean reuseCacheValue(HttpResponse value, Object[] args) {
            return false;
        }
    };

    private final FileCache mFileCache;

    public HttpCache(String name, int cacheLimit) {
        this(name, cacheLimit, null);
    }

    /**
     * fileCache may be null, which makes every file-cache helper below return early.
     */
    public HttpCache(String name, int cacheLimit, FileCache fileCache) {
        super(name, cacheLimit, null);
        mFileCache = fileCache;
    }

    public CacheSlot<HttpResponse> aquireNewSlot(HttpCache.CacheKey key, Object... args) {
        return super.aquireNewSlot(key, mDefaultResponseFactory, args);
    }

    public CacheSlot<HttpResponse> aquireCachedSlot(HttpCache.CacheKey key) {
        return super.aquireCachedSlot(key);
    }

    public CacheSlot<HttpResponse> aquireCachedOrNewSlot(HttpCache.CacheKey key, Object... args) {
        return super.aquireCachedOrNewSlot(key, mDefaultResponseFactory, args);
    }

    /**
     * The base lookup always includes discarded slots, and this method applies includeDiscarded
     * itself. A discarded slot still held in memory therefore yields null without consulting the
     * file cache. Only a complete memory miss loads from file, and the loaded response becomes
     * args[0] of a new slot.
     */
    @Override
    protected CacheSlot<HttpResponse> findCacheSlot(Cache.CacheKey key, boolean includeDiscarded) {
        HttpCache.CacheKey httpKey = (HttpCache.CacheKey) key;

        CacheSlot<HttpResponse> slot = super.findCacheSlot(key, true);
        if (slot != null) {
            if (!includeDiscarded && slot.mIsDiscarded)
                return null;

            return slot;
        }

        if (slot == null) {
            HttpResponse response = findResponseFromFileCache(new FileCacheKey(httpKey));
            if (response != null) {
                slot = addCacheSlot(key, mDefaultResponseFactory, response);
            }
        }

        return slot;
    }

    /**
     * On shrink, the response is persisted to the file cache. FileCacheResponse instances are
     * skipped because they were built from a file entry that already holds their content.
     */
    @Override
    protected void doShrinkCacheSlot(CacheSlot<HttpResponse> slot) {
        HttpCache.CacheKey key = (HttpCache.CacheKey) slot.mKey;
        HttpResponse response = slot.mValue;

        if (!(response instanceof FileCacheResponse)) {
            dumpResponseToFileCache(new FileCacheKey(key), response);
        }
    }

    /**
     * Also removes the matching file entry, so a later lookup cannot revive the response from
     * disk.
     */
    @Override
    protected void doDiscardCacheSlot(CacheSlot<HttpResponse> slot) {
        HttpCache.CacheKey key = (HttpCache.CacheKey) slot.mKey;
        discardResponseFromFileCache(new FileCacheKey(key));
    }

    /**
     * Reports zero for every response, regardless of body size.
     */
    @Override
    protected int memUsage(HttpResponse value) {
        return 0;
    }

    /**
     * Releases the response through HttpHelper.consumeResponse and always reports success.
     */
    @Override
    protected boolean doRecycleCacheValue(HttpResponse value, boolean forFull) {
        HttpHelper.consumeResponse(value);
        return true;
    }

    /**
     * Reads fields in exactly the order dumpResponseToFileCache writes them. Any read or cast
     * failure returns null and counts as a miss. Once acquired, the file slot is released in the
     * finally block on every path.
     */
    private HttpResponse findResponseFromFileCache(FileCacheKey key) {
        if (mFileCache == null)
            return null;

        CacheSlot<File> slot = mFileCache.aquireCachedSlot(key);
        if (slot == null)
            return null;

        ObjectInputStream inStream = null;
        FileInputStream fileInStream = null;
        StatusLine statusLine;
        Header[] headerArray;
        HttpEntity entity = null;
        try {
            fileInStream = new FileInputStream(slot.mValue);
            inStream = new ObjectInputStream(fileInStream);

            ProtocolVersion protocolVersion = (ProtocolVersion) inStream.readObject();
            int statusCode = inStream.readInt();
            String reasonPhrase = (String) inStream.readObject();
            String[][] headers = (String[][]) inStream.readObject();
            byte[] content = (byte[]) inStream.readObject();

            statusLine = new BasicStatusLine(protocolVersion, statusCode, reasonPhrase);
            headerArray = new Header[headers.length];
            for (int i = 0; i < headerArray.length; i++)
                headerArray[i] = new BasicHeader(headers[i][0], headers[i][1]);
            // A response without an entity was stored as a zero-length array, so an absent body
            // and an empty body both come back with no entity.
            if (content.length > 0)
                entity = new ByteArrayEntity(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inStream != null)
                try {
                    inStream.close();
                } catch (Exception e) {
                }

            if (fileInStream != null)
                try {
                    fileInStream.close();
                } catch (Exception e) {
                }

            mFileCache.releaseSlot(slot);
        }

        // The subclass marks this response as file-originated, so doShrinkCacheSlot will not write
        // it back.
        HttpResponse response = new FileCacheResponse(statusLine);

        response.setHeaders(headerArray);
        if (entity != null)
            response.setEntity(entity);

        return response;
    }

    /**
     * Buffers the whole entity into memory first. It then writes protocol version, status code,
     * reason phrase, header pairs and body, and returns true only if all writes succeed.
     */
    private boolean dumpResponseToFileCache(FileCacheKey key, HttpResponse response) {
        if (mFileCache == null)
            return false;

        CacheSlot<File> slot = mFileCache.aquireNewSlot(key);
        if (slot == null)
            return false;

        try {
            StatusLine statusLine = response.getStatusLine();
            Header[] headers = response.getAllHeaders();
            HttpEntity entity = response.getEntity();

            String[][] headerPairs = new String[headers.length][2];
            for (int i = 0; i < headerPairs.length; i++) {
                headerPairs[i][0] = headers[i].getName();
                headerPairs[i][1] = headers[i].getValue();
            }
            byte[] content = new byte[0];
            if (entity != null) {
                ByteArrayOutputStream out = null;
                try {
                    out = new ByteArrayOutputStream(1024);
                    entity.writeTo(out);
                    content = out.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (out != null)
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                }
            }

            ObjectOutputStream outStream = null;
            FileOutputStream fileOutStream = null;
            try {
                fileOutStream = new FileOutputStream(slot.mValue);
                outStream = new ObjectOutputStream(fileOutStream);

                outStream.writeObject(statusLine.getProtocolVersion());
                outStream.writeInt(statusLine.getStatusCode());
                outStream.writeObject(statusLine.getReasonPhrase());
                outStream.writeObject(headerPairs);
                outStream.writeObject(content);
                // The finally blocks still run before true reaches the caller, and closing the
                // ObjectOutputStream flushes its buffered data to the file.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outStream != null)
                    try {
                        outStream.close();
                    } catch (Exception e) {
                    }

                if (fileOutStream != null)
                    try {
                        fileOutStream.close();
                    } catch (Exception e) {
                    }
            }

            return false;
        } finally {
            // Releases the file slot whether writing succeeded, failed, or returned early on an
            // entity error.
            mFileCache.releaseSlot(slot);
        }
    }

    private void discardResponseFromFileCache(FileCacheKey key) {
        if (mFileCache == null)
            return;

        mFileCache.discardSlot(key);
    }

    private static class FileCacheResponse extends BasicHttpResponse {
        public FileCacheResponse(StatusLine statusline) {
            super(statusline);
        }
    }
}
