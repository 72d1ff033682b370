package com.evlerio.reader.domain.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.SerialChapterLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;


/** R21's rule: the local stream proxy fetches a chapter from the server and serves it to the player, byte ranges too. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AbkStreamProxyTest {

    static byte[] get(String url, String range, int expectCode, String[] contentRange) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        assertEquals(expectCode, conn.getResponseCode());
        if (contentRange != null) {
            contentRange[0] = conn.getHeaderField("Content-Range");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void proxyServesChapterAndRanges() throws Exception {
        AudioDevice.waitProxyPortFree();
        ReaderRun.start();
        AudioDevice.ownProxyPort();
        String chapterUrl = "http://127.0.0.1:" + ReaderRun.port + "/files/audio/60000001/0.wav";
        byte[] expected = get(chapterUrl, null, 200, null);

        AbkBook.AudioChapterUri uri = new AbkBook.AudioChapterUri();
        uri.localUri = new File(DkApp.get().getCacheDir(), "abk/60000001/0.wav").getAbsolutePath();
        uri.serialChapterLink = new SerialChapterLink();
        uri.serialChapterLink.httpUrl = chapterUrl;
        AtomicBoolean set = new AtomicBoolean();
        AtomicInteger buffered = new AtomicInteger(-1);
        AbkStreamProxy proxy = AbkStreamProxy.get();
        proxy.startProxyForPlay(new AbkProxyTask.Builder().audioChapterUri(uri).onDone(() -> set.set(true))
                .proxyBufferProgress(new AbkStreamProxy.ProxyBufferProgress() {
                    @Override
                    public String getPath() {
                        return uri.getPath();
                    }

                    @Override
                    public void progress(int progress) {
                        buffered.set(progress);
                    }
                }).build());
        ReaderRun.settleUntil(() -> set.get() && buffered.get() == 100);
        assertTrue(set.get());
        assertEquals(100, buffered.get());
        assertEquals(expected.length, new File(uri.localUri).length());

        String local = proxy.getPrefix() + uri.getPath();
        assertArrayEquals(expected, get(local, null, 200, null));
        String[] contentRange = new String[1];
        byte[] tail = get(local, "bytes=1000-", 206, contentRange);
        assertEquals("bytes 1000-" + (expected.length - 1) + "/" + expected.length, contentRange[0]);
        assertArrayEquals(Arrays.copyOfRange(expected, 1000, expected.length), tail);
    }

    @Test
    public void encryptedStreamSkipsNoMoreThanAsked() throws Exception {
        byte[] data = new byte[64];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        AbkEncryptedStream in = new AbkEncryptedStream(null, data.length, new ByteArrayInputStream(data));
        assertEquals(20, in.skip(20));
        assertEquals(20, in.read());
    }
}
