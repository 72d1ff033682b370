package com.evlerio.reader.ui.bookshelf;

import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The small web server of the Wi-Fi transfer pages. "GET /" answers an upload page; "POST /upload"
 * takes a multipart/form-data body and saves each file part into the target directory (files whose
 * extension is not accepted are refused); "GET /files" lists the files received so far. The
 * server listens on all interfaces, on the preferred port when it is free, else on any.
 */
public class WifiTransferHttpServer {
    public static final int PREFERRED_PORT = 12121;

    /**
     * Hears about files as they arrive (on a server thread).
     */
    public interface UploadListener {
        void onUploadStarted(String fileName, long contentLength);

        void onUploadProgress(String fileName, long receivedLength);

        void onUploadFinished(File file);

        void onUploadFailed(String fileName, String reason);
    }

    private final File mTargetDirectory;
    private final String[] mAcceptedExtensions;
    private final String mPageTitle;
    private final UploadListener mListener;
    private final List<String> mReceivedFiles = new ArrayList<String>();
    private HttpServer mServer = null;

    public WifiTransferHttpServer(File targetDirectory, String[] acceptedExtensions, String pageTitle, UploadListener listener) {
        mTargetDirectory = targetDirectory;
        mAcceptedExtensions = acceptedExtensions;
        mPageTitle = pageTitle;
        mListener = listener;
    }

    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        HttpRequestHandler handler = new HttpRequestHandler() {
            @Override
            public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
                handleRequest(request, response);
            }
        };
        try {
            mServer = create(PREFERRED_PORT, handler);
            mServer.start();
        } catch (IOException e) {
            mServer = create(0, handler);
            mServer.start();
        }
    }

    private HttpServer create(int port, HttpRequestHandler handler) {
        return ServerBootstrap.bootstrap()
                .setListenerPort(port)
                .setServerInfo("WifiTransfer/1.0")
                .registerHandler("*", handler)
                .create();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
    }

    public synchronized boolean isRunning() {
        return mServer != null;
    }

    /**
     * The port the server listens on (-1 while stopped).
     */
    public synchronized int getPort() {
        return mServer == null ? -1 : mServer.getLocalPort();
    }

    public File getTargetDirectory() {
        return mTargetDirectory;
    }

    public synchronized List<String> getReceivedFiles() {
        return new ArrayList<String>(mReceivedFiles);
    }

    private boolean isAccepted(String fileName) {
        if (mAcceptedExtensions == null || mAcceptedExtensions.length == 0) {
            return true;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        for (String accepted : mAcceptedExtensions) {
            if (accepted.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    private void handleRequest(HttpRequest request, HttpResponse response) throws IOException {
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.US);
        String uri = request.getRequestLine().getUri();
        int query = uri.indexOf('?');
        String path = query < 0 ? uri : uri.substring(0, query);
        if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
            response.setStatusCode(HttpStatus.SC_OK);
            response.setEntity(new StringEntity(uploadPage(), ContentType.create("text/html", "UTF-8")));
        } else if ("GET".equals(method) && "/files".equals(path)) {
            JSONArray files = new JSONArray();
            for (String name : getReceivedFiles()) {
                files.put(name);
            }
            response.setStatusCode(HttpStatus.SC_OK);
            response.setEntity(new StringEntity(files.toString(), ContentType.APPLICATION_JSON));
        } else if ("POST".equals(method) && "/upload".equals(path) && request instanceof HttpEntityEnclosingRequest) {
            handleUpload((HttpEntityEnclosingRequest) request, response);
        } else {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            response.setEntity(new StringEntity("not found", ContentType.TEXT_PLAIN));
        }
    }

    private void handleUpload(HttpEntityEnclosingRequest request, HttpResponse response) throws IOException {
        HttpEntity entity = request.getEntity();
        Header type = entity == null ? null : entity.getContentType();
        String boundary = type == null ? null : boundaryOf(type.getValue());
        JSONObject result = new JSONObject();
        JSONArray saved = new JSONArray();
        JSONArray refused = new JSONArray();
        try {
            if (boundary == null) {
                response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                result.put("result", 1);
                result.put("msg", "multipart/form-data expected");
            } else {
                parseMultipart(new BufferedInputStream(entity.getContent()), boundary, entity.getContentLength(), saved, refused);
                response.setStatusCode(saved.length() > 0 || refused.length() == 0 ? HttpStatus.SC_OK : HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE);
                result.put("result", refused.length() == 0 ? 0 : 2);
                result.put("files", saved);
                result.put("refused", refused);
            }
        } catch (Exception e) {
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            try {
                result.put("result", 3);
                result.put("msg", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        response.setEntity(new StringEntity(result.toString(), ContentType.APPLICATION_JSON));
    }

    static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            return null;
        }
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.US).startsWith("boundary=")) {
                String b = p.substring(9).trim();
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        String text = line.toString("UTF-8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Reads the parts one after the other; each file part streams into a ".part" file that is
     * renamed when its closing boundary arrives.
     */
    private void parseMultipart(InputStream in, String boundary, long contentLength, JSONArray saved, JSONArray refused) throws Exception {
        byte[] delimiter = ("\r\n--" + boundary).getBytes("UTF-8");
        String first = readLine(in);
        while (first != null && !first.equals("--" + boundary)) {
            first = readLine(in);
        }
        if (first == null) {
            return;
        }
        while (true) {
            String fileName = null;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    int at = lower.indexOf("filename=");
                    if (at >= 0) {
                        String name = line.substring(at + 9).trim();
                        int semicolon = name.indexOf(';');
                        if (name.startsWith("\"")) {
                            int end = name.indexOf('"', 1);
                            name = end > 0 ? name.substring(1, end) : name.substring(1);
                        } else if (semicolon >= 0) {
                            name = name.substring(0, semicolon);
                        }
                        fileName = new File(name.replace('\\', '/')).getName();
                    }
                }
            }
            if (line == null) {
                return;
            }
            OutputStream out = null;
            File partFile = null;
            boolean accepted = !TextUtils.isEmpty(fileName) && isAccepted(fileName);
            if (accepted) {
                mTargetDirectory.mkdirs();
                partFile = new File(mTargetDirectory, fileName + "." + Thread.currentThread().getId() + ".part");
                out = new FileOutputStream(partFile);
                if (mListener != null) {
                    mListener.onUploadStarted(fileName, contentLength);
                }
            } else if (!TextUtils.isEmpty(fileName)) {
                refused.put(fileName);
                if (mListener != null) {
                    mListener.onUploadFailed(fileName, "unsupported");
                }
            }
            boolean last;
            try {
                last = copyUntil(in, delimiter, out, fileName);
            } catch (IOException e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                    partFile.delete();
                }
                throw e;
            }
            if (out != null) {
                out.close();
                File target = uniqueTarget(fileName);
                if (partFile.renameTo(target)) {
                    synchronized (this) {
                        mReceivedFiles.add(target.getName());
                    }
                    saved.put(target.getName());
                    if (mListener != null) {
                        mListener.onUploadFinished(target);
                    }
                } else {
                    partFile.delete();
                    if (mListener != null) {
                        mListener.onUploadFailed(fileName, "can't save");
                    }
                }
            }
            if (last) {
                return;
            }
        }
    }

    private File uniqueTarget(String fileName) {
        File target = new File(mTargetDirectory, fileName);
        if (!target.exists()) {
            return target;
        }
        int dot = fileName.lastIndexOf('.');
        String base = dot < 0 ? fileName : fileName.substring(0, dot);
        String ext = dot < 0 ? "" : fileName.substring(dot);
        for (int i = 1; ; i++) {
            File candidate = new File(mTargetDirectory, base + "(" + i + ")" + ext);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    /**
     * Copies the part's body up to the delimiter; true when the delimiter closed the whole body.
     */
    private boolean copyUntil(InputStream in, byte[] delimiter, OutputStream out, String fileName) throws IOException {
        int matched = 0;
        long received = 0;
        byte[] buffer = new byte[64 * 1024];
        int buffered = 0;
        int c;
        while ((c = in.read()) >= 0) {
            if (c == delimiter[matched]) {
                matched++;
                if (matched == delimiter.length) {
                    break;
                }
                continue;
            }
            if (matched > 0) {
                // The bytes that looked like a delimiter were data after all.
                for (int i = 0; i < matched; i++) {
                    buffer[buffered++] = delimiter[i];
                    if (buffered == buffer.length) {
                        received += flush(out, buffer, buffered, fileName, received);
                        buffered = 0;
                    }
                }
                matched = 0;
                if (c == delimiter[0]) {
                    matched = 1;
                    continue;
                }
            }
            buffer[buffered++] = (byte) c;
            if (buffered == buffer.length) {
                received += flush(out, buffer, buffered, fileName, received);
                buffered = 0;
            }
        }
        if (buffered > 0) {
            flush(out, buffer, buffered, fileName, received);
        }
        if (c < 0) {
            return true;
        }
        String rest = readLine(in);
        return rest == null || rest.startsWith("--");
    }

    private int flush(OutputStream out, byte[] buffer, int length, String fileName, long receivedBefore) throws IOException {
        if (out != null) {
            out.write(buffer, 0, length);
            if (mListener != null) {
                mListener.onUploadProgress(fileName, receivedBefore + length);
            }
        }
        return length;
    }

    private String uploadPage() {
        StringBuilder accepted = new StringBuilder();
        if (mAcceptedExtensions != null) {
            for (String ext : mAcceptedExtensions) {
                if (accepted.length() > 0) {
                    accepted.append(',');
                }
                accepted.append('.').append(ext);
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + mPageTitle + "</title></head><body>"
                + "<h1>" + mPageTitle + "</h1>"
                + "<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"files\" multiple accept=\"" + accepted + "\">"
                + "<input type=\"submit\" value=\"OK\"></form></body></html>";
    }
}
