package com.evlerio.reader.domain.audio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The system's part of playing audio: the device on Wi-Fi, and a media engine that opens each data source the app
 * hands MediaPlayer (an http address), reads the WAV it gets and reports its length, as the device's decoder would.
 */
public final class AudioDevice {
    /** The data sources opened, in order. */
    public static final List<String> opened = new CopyOnWriteArrayList<>();

    private AudioDevice() {
    }

    /** Waits while another test's process still holds the stream proxy's fixed port. */
    public static void waitProxyPortFree() throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            try (ServerSocket probe = new ServerSocket(9191)) {
                return;
            } catch (Exception busy) {
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper, letting the app's threads and the servers answer, until the outcome holds (10 s at most). */
    public static void until(java.util.function.BooleanSupplier outcome) throws InterruptedException {
        for (int i = 0; i < 500 && !outcome.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Makes sure the app's stream proxy holds its fixed port: another test's reader process (tests run side by side)
     * may have taken it first; then the proxy is started again, as the app starts it, once that process is gone.
     */
    public static void ownProxyPort() throws Exception {
        AbkStreamProxy proxy = AbkStreamProxy.get();
        java.lang.reflect.Field server = AbkStreamProxy.class.getDeclaredField("mHttpServer");
        server.setAccessible(true);
        for (int i = 0; i < 20 && !((com.evlerio.reader.common.http.HttpServer) server.get(proxy)).isRunning(); i++) {
            waitProxyPortFree();
            proxy.onStop();
            proxy.onStart();
        }
    }

    public static void start() throws Exception {
        ownProxyPort();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        opened.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The address the app set (the shadow keeps it in a private field).
                java.lang.reflect.Field field = source.getClass().getDeclaredField("dataSource");
                field.setAccessible(true);
                String url = (String) field.get(source);
                byte[] wav = fetch(url);
                ByteBuffer head = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
                if (wav.length < 44 || head.getInt(0) != 0x46464952 /* RIFF */ || head.getInt(8) != 0x45564157 /* WAVE */) {
                    return null;
                }
                opened.add(url);
                return new ShadowMediaPlayer.MediaInfo((int) ((wav.length - 44) * 1000L / head.getInt(28)), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(10000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
