package com.evlerio.reader.domain.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** R21: an audio book's chapter plays through the local stream proxy; pause, resume and next work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AbkPlayerTest {

    @Test
    public void chapterPlaysPausesResumesAndMovesOn() throws Exception {
        // The proxy's fixed port: wait while another test's reader process still holds it.
        for (int i = 0; i < 1200; i++) {
            try (ServerSocket probe = new ServerSocket(9191)) {
                break;
            } catch (Exception busy) {
                Thread.sleep(100);
            }
        }
        // The device's media engine: every source the player is handed is a 2 s clip.
        List<String> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(String.valueOf(source));
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ReaderRun.start();

        AtomicReference<DkStoreItem> detail = new AtomicReference<>();
        DkStore.get().fetchFictionDetail("60000001", true, new DkStore.FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(DkStoreItem item) {
                detail.set(item);
            }

            @Override
            public void onFetchBookDetailError(String error) {
                throw new AssertionError(error);
            }
        });
        ReaderRun.settleUntil(() -> detail.get() != null);
        Book book = Bookshelf.get().addBook(detail.get());
        assertTrue(String.valueOf(book), book instanceof AbkBook);

        AbkPlayer player = AbkPlayer.get();
        player.play((AbkBook) book);
        ReaderRun.settleUntil(player::isPlaying);
        AbkBook abk = (AbkBook) book;
        AtomicReference<String> fetched = new AtomicReference<>();
        java.util.List<String> ids = new java.util.ArrayList<>();
        ids.add(((com.evlerio.reader.domain.bookshelf.AbkChapterInfo) abk.listChapterInfo().get(0)).id);
        abk.fetchChapterResourceUri(ids, result -> {
            StringBuilder b = new StringBuilder("status=" + result.status);
            for (AbkBook.AudioChapterUri u : result.serialChapterLinks.values()) {
                b.append(" ").append(u.serialChapterLink == null ? "null" : u.serialChapterLink.httpUrl + "/" + u.serialChapterLink.result.errorCode);
            }
            fetched.set(b.toString());
        });
        ReaderRun.settleUntil(() -> fetched.get() != null);
        assertTrue("qingting=" + abk.isQingtingResource() + " fetched=" + fetched.get() + " chapters=" + abk.listChapterInfo().size() + " played=" + played + " pausing=" + player.isPausing()
                + " book=" + player.getBook(), player.isPlaying());
        assertEquals(0, player.getCurrentChapterIndex());
        assertTrue(String.valueOf(played), played.get(played.size() - 1).startsWith(AbkStreamProxy.get().getPrefix()));

        player.pause();
        ReaderRun.settleUntil(player::isPausing);
        assertTrue(player.isPausing());
        player.resume();
        ReaderRun.settleUntil(player::isPlaying);
        assertTrue(player.isPlaying());

        player.next();
        ReaderRun.settleUntil(() -> player.isPlaying() && player.getCurrentChapterIndex() == 1);
        assertEquals(1, player.getCurrentChapterIndex());
        assertTrue(player.isPlaying());
        assertNotNull(player.getBook());
    }
}
