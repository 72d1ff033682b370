/*
 * Answers local HTTP requests for chapter audio registered through addTask. It reads the start of
 * the Range header and finds the task by request URI, answering 404 if none is registered. It
 * opens the chapter file, wraps it in an encoded or plain stream, skips to the offset and returns
 * the rest as the body with status 200 or 206. Failures inside the try block produce 500, and the
 * connection and content-type headers are set on every outcome.
 */
package com.evlerio.reader.domain.audio;

import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

class AbkResourcesHandler implements HttpRequestHandler {
    /**
     * Entries are only added, never removed, in this class. A task with the same key replaces the
     * earlier one.
     */
    private ConcurrentHashMap<String, AbkProxyTask> mTaskMap = new ConcurrentHashMap<>();

    public AbkResourcesHandler() {
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
        Header header = request.getFirstHeader("Range");
        long requestOffset = 0;
        if (header != null) {
            // "bytes=1000-" yields "1000", so serving starts at offset 1000. "bytes=-500" yields
            // an empty start, so offset stays 0. Any end value is ignored, and the body always
            // runs to the end.
            String start = header.getValue().replaceAll("bytes=", "").split("-")[0];
            if (!TextUtils.isEmpty(start)) {
                requestOffset = Long.parseLong(start);
            }
        }
        AbkProxyTask task = mTaskMap.get(request.getRequestLine().getUri());
        try {
            if (task == null) {
                Debugger.get().printLine(LogLevel.DISASTER, "abk", "request before task added");
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }

            File file = new File(Uri.parse(task.audioChapterUri.localUri).getPath());
            // This is the full expected size, even while the file is still downloading, and it is
            // passed to the stream as the amount of data to wait for.
            long size = task.hasAvailableChapterUrl() ? task.audioChapterUri.serialChapterLink.size : file.length();
            Debugger.get().printLine(LogLevel.INFO, "abk", "invalid chapter url -> " + (!task.hasAvailableChapterUrl()));


            // Only logged. The FileInputStream constructor below then fails, and the catch turns
            // that into a 500.
            if (!file.exists()) {
                Debugger.get().printLine(LogLevel.DISASTER, "abk", "request before file created");
            }

            FileInputStream fis = new FileInputStream(file);
            InputStream inputStream;
            if (task.encypted) {
                inputStream = new AbkEncryptedStream(task, size, fis);
            } else {
                inputStream = new AbkPlainStream(task, size, fis);
            }

            // The skip can stop short of requestOffset. Content-Range reports the actual offset.
            long offset = inputStream.skip(requestOffset);
            BasicHttpEntity basicHttpEntity = new BasicHttpEntity();
            basicHttpEntity.setContent(inputStream);
            // The body holds what is left after the skipped offset.
            basicHttpEntity.setContentLength(size - offset);
            response.setEntity(basicHttpEntity);
            // With size 5000 and offset 1000, this gives "bytes 1000-4999/5000" and status 206.
            // With offset 0, the header is not sent and the status is 200.
            String range = "bytes " + offset + "-" + (size - 1) + "/" + size;
            if (offset > 0) {
                response.setHeader("Content-Range", range);
            }
            response.setStatusCode(offset > 0 ? HttpStatus.SC_PARTIAL_CONTENT : HttpStatus.SC_OK);

        } catch (Throwable throwable) {
            Debugger.get().printThrowable(LogLevel.ERROR, "abk", "proxy error ", throwable);
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // The finally block runs on every return, including the 404 and 500 paths.
            response.setHeader("Connection", "keep-alive");
            response.setHeader("Content-Type", "application/octet-stream");
        }
    }


    /**
     * Must run before the player requests the task's URI, or handle answers 404.
     */
    public void addTask(AbkProxyTask task) {
        mTaskMap.put(task.key(), task);
    }
}
