package com.evlerio.core.net.http;

import android.text.TextUtils;

import com.evlerio.core.io.InputException;
import com.evlerio.core.io.OutputException;
import com.evlerio.core.io.StreamUtils;
import com.evlerio.core.sys.NamedValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Downloads over HTTP into streams and files.
 */
public class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Downloads the URI into the stream (retrying as configured); returns the number of bytes
     * written.
     */
    public static long saveDataToStream(String uri, OutputStream out, HttpConfig config) throws IOException {
        HttpConfig c = config == null ? new HttpConfig() : config;
        IOException last = null;
        for (int attempt = 0; attempt <= c.maxRetryCount; ++attempt) {
            HttpURLConnection connection = null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                connection = open(uri, c);
                long total = saveDataToStream(connection, body, c);
                try {
                    body.writeTo(out);
                    out.flush();
                } catch (IOException e) {
                    throw new OutputException(e);
                }
                return total;
            } catch (OutputException | InterruptedIOException e) {
                // A broken destination or an interruption is not retried.
                throw e;
            } catch (IOException e) {
                last = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw last != null ? last : new InputException("download failed: " + uri);
    }

    /**
     * Reads the connection's body into the stream; returns the number of bytes written.
     */
    public static long saveDataToStream(HttpURLConnection connection, OutputStream out, HttpConfig config) throws IOException {
        HttpConfig c = config == null ? new HttpConfig() : config;
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new InputException(String.format(Locale.US, "unexpected http response code: %d", code));
        }
        long length = connection.getContentLengthLong();
        MessageDigest digest = null;
        if (!TextUtils.isEmpty(c.md5)) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                digest = null;
            }
        }
        InputStream in = new BufferedInputStream(connection.getInputStream(), c.bufferSize);
        long total = 0;
        int lastPercent = -1;
        try {
            byte[] buffer = new byte[c.bufferSize];
            while (true) {
                if (c.interrupter != null && c.interrupter.interrupted()) {
                    throw new InterruptedIOException("the download was interrupted");
                }
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    throw new InputException(e);
                }
                if (n < 0) {
                    break;
                }
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    throw new OutputException(e);
                }
                if (digest != null) {
                    digest.update(buffer, 0, n);
                }
                total += n;
                if (c.outputProgress != null && length > 0) {
                    int percent = (int) Math.min(100, total * 100 / length);
                    if (percent != lastPercent && percent < 100) {
                        lastPercent = percent;
                        c.outputProgress.progress(percent);
                    }
                }
            }
            try {
                out.flush();
            } catch (IOException e) {
                throw new OutputException(e);
            }
        } finally {
            StreamUtils.safeClose(in);
        }
        if (digest != null && !toHex(digest.digest()).equalsIgnoreCase(c.md5)) {
            throw new InputException("md5 mismatch");
        }
        if (c.outputProgress != null) {
            c.outputProgress.progress(100);
        }
        return total;
    }

    /**
     * Downloads the URI into the file (replacing it); returns the number of bytes.
     */
    public static long saveFile(String uri, File file, HttpConfig config) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File temp = new File(dir, file.getName() + ".download");
        OutputStream out = null;
        try {
            try {
                out = new FileOutputStream(temp);
            } catch (IOException e) {
                throw new OutputException(e);
            }
            long total = saveDataToStream(uri, out, config);
            out.close();
            out = null;
            if (file.exists() && !file.delete()) {
                throw new OutputException("cannot replace " + file);
            }
            if (!temp.renameTo(file)) {
                throw new OutputException("cannot write " + file);
            }
            return total;
        } finally {
            StreamUtils.safeClose(out);
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * As {@link #saveFile}, but a failure gives 0 (and no file).
     */
    public static long safeSaveFile(String uri, File file, HttpConfig config) {
        try {
            return saveFile(uri, file, config);
        } catch (Throwable t) {
            file.delete();
            return 0;
        }
    }

    private static HttpURLConnection open(String uri, HttpConfig c) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(c.connectTimeout);
        connection.setReadTimeout(c.readTimeout);
        connection.setInstanceFollowRedirects(true);
        for (NamedValue<String> header : c.headers) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        return connection;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
