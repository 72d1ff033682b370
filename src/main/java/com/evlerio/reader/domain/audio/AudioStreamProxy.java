/*
 * Serves registered audio streams over a local HTTP server so MediaPlayer can read them by URL.
 * addAudioText maps each clip's audio URI to its EmbeddedStream, scoped to one book; onStart
 * starts the server once with a wildcard handler. Each request URI is decoded, its leading slash
 * stripped and looked up, and a copy of the stream is sent from the Range start as a 206 response.
 * onStop shuts the server down and forgets all streams and the book id.
 */
package com.evlerio.reader.domain.audio;

import android.text.TextUtils;

import com.evlerio.reader.common.http.HttpServer;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.EmbeddedStream;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;

public class AudioStreamProxy implements AudioHttpProxy {
    private static final String LOCAL_HOST = "127.0.0.1";
    private static final int LOCAL_PORT = 9090;
    /**
     * Created on the first call to get.
     */
    private static AudioStreamProxy mSingleton;

    private HttpServer mHttpServer;
    /**
     * Wrapped as synchronized because request handlers read it on server threads while
     * addAudioText writes.
     */
    private Map<String, EmbeddedStream> mAudioSourceMap;
    private boolean mProxying;
    private long mBookId = -1;

    public static AudioStreamProxy get() {
        if (mSingleton == null) {
            mSingleton = new AudioStreamProxy();
        }

        return mSingleton;
    }

    /**
     * Does nothing while proxying; otherwise builds a new server with a five-thread pool and
     * routes every path to one handler.
     */
    public void onStart() {
        if (mProxying) {
            return;
        }
        mProxying = true;
        mHttpServer = new HttpServer(LOCAL_PORT);
        HttpRequestHandlerRegistry mRegistry = new HttpRequestHandlerRegistry();
        mRegistry.register("*", new ResourcesHandler());
        mHttpServer.startup(Executors.newScheduledThreadPool(5), null,
                null, null, mRegistry, null, null);
    }

    /**
     * The server is shut down even when the flag was already false; clearing book and map makes
     * the next book register again.
     */
    public void onStop() {
        if (mProxying) {
            mProxying = false;
        }
        if (mHttpServer != null) {
            mHttpServer.shutdownNow();
        }
        mBookId = -1;
        mAudioSourceMap.clear();
    }

    /**
     * A different book id clears the map; the first stream seen for a URI is kept and later clips
     * sharing that URI reuse it.
     */
    public void addAudioText(final AudioText[] audioTexts, long bookId) {
        if (mBookId != bookId) {
            mBookId = bookId;
            mAudioSourceMap.clear();
        }
        EmbeddedStream audioStream;
        for (AudioText audioText : audioTexts) {
            if (!mAudioSourceMap.containsKey(audioText.getAudioUri())) {
                audioStream = audioText.getAudioStream();
                mAudioSourceMap.put(audioText.getAudioUri(), audioStream);
            }
        }
    }

    public AudioStreamProxy() {
        mBookId = -1;
        mProxying = false;
        mAudioSourceMap = Collections.synchronizedMap(new HashMap<String, EmbeddedStream>());
    }

    private class ResourcesHandler implements HttpRequestHandler {
        public void handle(final HttpRequest request,
                           final HttpResponse response,
                           final HttpContext context) {
            sendData(request, response);
        }

        /**
         * Only the range start is used: "bytes=1000-" gives 1000; "bytes=-500", an empty value or
         * a non-number give 0. The end value is ignored.
         */
        private void sendData(final HttpRequest request, final HttpResponse response) {
            Header header = request.getFirstHeader("Range");
            long startPos = 0;
            if (header != null) {
                String range = header.getValue().replaceAll("bytes=", "");
                String[] values = range.split("-");
                if (values.length > 0 && !TextUtils.isEmpty(values[0])) {
                    try {
                        startPos = Math.max(0L, Long.parseLong(values[0]));
                    } catch (NumberFormatException e) {
                        startPos = 0;
                    }
                }
            }
            String uri;
            try {
                // A malformed escape in the URI makes decode throw, which leads to the 404 below.
                uri = URLDecoder.decode(request.getRequestLine().getUri());
            } catch (IllegalArgumentException e) {
                uri = null;
            }
            EmbeddedStream audioStream = uri == null ? null : getAudioStream(uri);
            if (audioStream == null) {
                response.setHeader("Connection", "close");
                response.setStatusCode(404);// SC_NOT_FOUND
                return;
            }
            // Each request gets its own copy, rewound and skipped ahead; offset is the number of
            // bytes actually skipped, which can be fewer than requested.
            EmbeddedStream byteArrayInputStream = (EmbeddedStream) audioStream.clone();
            long offset = 0;
            try {
                byteArrayInputStream.reset();
                offset = byteArrayInputStream.skip(startPos);
                BasicHttpEntity entity;
                entity = new BasicHttpEntity();
                entity.setContent(byteArrayInputStream);
                // Remaining bytes: a 50,000-byte stream skipped by 1,000 gives 49,000.
                entity.setContentLength(byteArrayInputStream.length() - offset);
                response.setEntity(entity);
            } catch (Exception e) {
                // ignored.
            } finally {
                // Set in finally so the headers and 206 go out even if building the entity fails;
                // for the example above Content-Range reads "bytes 1000-49999/50000".
                response.setHeader("Connection", "close");
                response.setHeader("Accept-Ranges", "bytes");
                response.setHeader("Content-Type", "audio/mpeg");
                response.setHeader("Content-Range", "bytes " + offset + "-"
                        + (byteArrayInputStream.length() - 1) + "/"
                        + byteArrayInputStream.length());
                response.setStatusCode(206);// SC_PARTIAL_CONTENT
            }
        }

        private EmbeddedStream getAudioStream(final String uri) {
            String key = uri;
            // "/a.mp3" becomes "a.mp3", matching the key appended after the prefix's trailing
            // slash.
            if (key.startsWith("/")) {
                key = key.substring(1);
            }

            if (mAudioSourceMap.containsKey(key)) {
                return mAudioSourceMap.get(key);
            } else {
                return null;
            }
        }
    }

    public String getPrefix() {
        // Ends with a slash so a clip URI can be appended directly.
        return "http://" + LOCAL_HOST + ":" + LOCAL_PORT + "/";
    }
}
