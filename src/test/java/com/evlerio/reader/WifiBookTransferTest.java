package com.evlerio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.readercore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** R19: the Wi-Fi transfer page shows its address and QR code; a file posted to that address lands on the shelf. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WifiBookTransferTest {

    static int post(String url, String fileName, byte[] content) throws Exception {
        String boundary = "----transfer" + System.nanoTime();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        conn.setFixedLengthStreamingMode(body.size());
        try (OutputStream out = conn.getOutputStream()) {
            body.writeTo(out);
        }
        int code = conn.getResponseCode();
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            while (in != null && in.read() >= 0) {
                // drain
            }
        }
        return code;
    }

    static Book shelfBook(String name) {
        for (Book book : Bookshelf.get().getAllBooks()) {
            if (book.getItemName().startsWith(name)) {
                return book;
            }
        }
        return null;
    }

    @Test
    public void postedBookLandsOnTheShelf() throws Exception {
        ReaderRun.start();
        // The system's part: the device is on Wi-Fi with an address (the loopback one, reachable here).
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);

        WifiBookTransferActivity activity = Robolectric.buildActivity(WifiBookTransferActivity.class).setup().get();
        TextView addressView = activity.findViewById(R.id.personal__wifi_book_transfer_view__address);
        ReaderRun.settleUntil(() -> addressView.getText().toString().contains("http://"));
        String address = addressView.getText().toString();
        Matcher m = Pattern.compile("http://[0-9.]+:\\d+").matcher(address);
        assertTrue(address, m.find());
        ImageView qr = activity.findViewById(R.id.personal__wifi_book_transfer_view__qr_code);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);

        byte[] text = "Chapter one.\nThe lighthouse keeper counted the ships.\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, post(m.group() + "/upload", "Lighthouse Log.txt", text));
        ReaderRun.settleUntil(() -> shelfBook("Lighthouse Log") != null);

        Book found = shelfBook("Lighthouse Log");
        assertNotNull(found);
        assertEquals(text.length, found.getBookFile().length());
    }
}
