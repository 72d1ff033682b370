/*
 * Issues GET requests through a WebSession and decodes the response body as a bitmap, text, JSON,
 * raw bytes or a file. Every request goes through execute. The text and JSON readers all buffer
 * the body via getByteContent before decoding, with UTF-8 as the default charset. A static helper
 * splits a query string into key/value pairs.
 */
package com.evlerio.reader.common.webservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class WebService {
    protected final WebSession mWebSession;
    protected static final String TAG = "com.evlerio.reader.common.webservices.WebService";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public WebService(WebSession webSession) {
        mWebSession = webSession;
    }

    public Bitmap getBitmapContent(String url) throws Exception {
        InputStream inputStream = execute(new HttpRequest.Builder().method("GET").url(url).build()).contentStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off, the bitmap keeps the decoded pixel size rather than being rescaled
        // for screen density.
        options.inDensity = 480;
        options.inScaled = false;
        // BitmapFactory returns null rather than throwing when the bytes are not a decodable
        // image.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return bitmap;
    }

    public JSONObject getJsonContent(String url) throws Exception {
        String content = getStringContent(url);
        return new JSONObject(content);
    }

    public String getStringContent(String url) throws Exception {
        return getStringContent(execute(new HttpRequest.Builder().method("GET").url(url).build()),  "UTF-8");
    }

    public boolean saveContentAsFile(String url, File file, boolean cache) throws Exception {
        // Reports success when the response's readContent result is non-negative; the cache flag
        // does not affect the request.
        return execute(new HttpRequest.Builder().method("GET").url(url).build()).readContent(file) >= 0;
    }
    public HttpResponse execute(HttpRequest request)throws Exception{
        return mWebSession.execute(request);
    }
    public JSONObject getJsonContent(HttpResponse response) throws Exception{
        String content = getStringContent(response,  "UTF-8");
        return new JSONObject(content);
    }

    public JSONObject getJsonContent(HttpResponse response, String charset) throws Exception{
        String content = getStringContent(response,  charset);
        return new JSONObject(content);
    }

    public String getStringContent(HttpResponse response, String charset) throws Exception {
        return new String(getByteContent(response), charset);
    }
    public byte[] getByteContent(HttpResponse response) throws Exception{
        // The initial capacity is the declared length when positive, else 2048; the buffer grows
        // beyond either as needed.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(response.contentLength() > 0 ? response.contentLength() : 2048);
        response.readContent(byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns null for null or empty input. Values are not URL-decoded, and a repeated key keeps
     * its last value.
     */
    public static HashMap<String, String> parseUrlParameters(String query) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        Log.d(TAG, "The encoded parameter is " + query);
        String[] params = query.split("\\&");
        HashMap<String, String> result = new HashMap<>();
        if (params != null && params.length > 0) {
            for (String param : params) {
                String[] paramAttr = param.split("\\=");
                // Pieces without exactly one '=' are dropped: "a=1&b&c=" gives {a=1}, since split
                // discards the trailing empty value of "c=".
                if (paramAttr != null && paramAttr.length == 2) {
                    result.put(paramAttr[0], paramAttr[1]);
                }
            }
        }
        return result;
    }
}
