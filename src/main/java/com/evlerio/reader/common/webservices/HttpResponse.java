package com.evlerio.reader.common.webservices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The answer of one executed {@link HttpRequest}: status code, headers and the body, which is
 * read once (as a stream) or copied into a file or stream.
 */
public class HttpResponse {
    private final String mUrl;
    private final int mCode;
    private final Map<String, List<String>> mHeaders;
    private final int mContentLength;
    private final int mRetryCount;
    private final long mRequestTime;
    private final boolean mFromCache;
    private InputStream mContent;

    public HttpResponse(String url, int code, Map<String, List<String>> headers, InputStream content,
                        int contentLength, int retryCount, long requestTime, boolean fromCache) {
        mUrl = url;
        mCode = code;
        mHeaders = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
        mContent = content == null ? new ByteArrayInputStream(new byte[0]) : content;
        mContentLength = contentLength;
        mRetryCount = retryCount;
        mRequestTime = requestTime;
        mFromCache = fromCache;
    }

    public String url() {
        return mUrl;
    }

    public int code() {
        return mCode;
    }

    /**
     * The body's length, or -1 when the server didn't say.
     */
    public int contentLength() {
        return mContentLength;
    }

    public int retryCount() {
        return mRetryCount;
    }

    public long requestTime() {
        return mRequestTime;
    }

    public boolean isFromCache() {
        return mFromCache;
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> entry : mHeaders.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)
                    && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    public Map<String, List<String>> headers() {
        return mHeaders;
    }

    public InputStream contentStream() {
        return mContent;
    }

    /**
     * Copies the body into the stream; returns the number of bytes copied.
     */
    public long readContent(OutputStream out) throws IOException {
        long total = 0;
        final byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = mContent.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                total += n;
            }
        } finally {
            close();
        }
        return total;
    }

    /**
     * Saves the body into the file (created or replaced); returns the number of bytes written.
     */
    public long readContent(File file) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        final FileOutputStream out = new FileOutputStream(file);
        try {
            return readContent(out);
        } finally {
            out.close();
        }
    }

    public void close() {
        try {
            mContent.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
