package com.evlerio.core.net.http;

import com.evlerio.core.net.OutputInterrupter;
import com.evlerio.core.net.OutputProgress;

import com.evlerio.core.sys.NamedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * How an HTTP download runs: retries, buffer, headers, expected MD5, progress and interruption.
 */
public class HttpConfig {
    public int maxRetryCount = 0;
    public int bufferSize = 8192;
    public int connectTimeout = 15000;
    public int readTimeout = 30000;
    public String md5 = null;
    public final List<NamedValue<String>> headers = new ArrayList<NamedValue<String>>();
    public OutputInterrupter interrupter = null;
    public OutputProgress outputProgress = null;

    public HttpConfig() {
    }

    public HttpConfig maxRetryCount(int count) {
        this.maxRetryCount = Math.max(0, count);
        return this;
    }

    public HttpConfig bufferSize(int size) {
        this.bufferSize = Math.max(1024, size);
        return this;
    }

    public HttpConfig connectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    public HttpConfig readTimeout(int millis) {
        this.readTimeout = millis;
        return this;
    }

    /**
     * The MD5 (hex) the downloaded data must have.
     */
    public HttpConfig md5(String md5) {
        this.md5 = md5;
        return this;
    }

    public HttpConfig headers(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                this.headers.add(new NamedValue<String>(header.getKey(), header.getValue()));
            }
        }
        return this;
    }

    public HttpConfig headers(List<NamedValue<String>> headers) {
        if (headers != null) {
            this.headers.addAll(headers);
        }
        return this;
    }

    public HttpConfig interrupter(OutputInterrupter interrupter) {
        this.interrupter = interrupter;
        return this;
    }

    public HttpConfig outputProgress(OutputProgress progress) {
        this.outputProgress = progress;
        return this;
    }
}
