package com.evlerio.reader.domain.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * R21: an audio book's chapter, whose address the audio SDK stand-in gets from the web API stand-in, plays through the
 * local stream proxy; pause, resume, next and previous work; a finished chapter moves on; a paid chapter plays nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AbkPlayerTest {

    static AbkBook addAudioBook() throws Exception {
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
        AudioDevice.until(() -> detail.get() != null);
        Book book = Bookshelf.get().addBook(detail.get());
        assertTrue(String.valueOf(book), book instanceof AbkBook);
        return (AbkBook) book;
    }

    @Test
    public void chapterPlaysPausesResumesAndMovesOn() throws Exception {
        AudioDevice.waitProxyPortFree();
        ReaderRun.start();
        AudioDevice.start();
        AbkBook book = addAudioBook();
        assertEquals(3, book.listChapterInfo().size());

        AbkPlayer player = AbkPlayer.get();
        player.play(book);
        AudioDevice.until(player::isPlaying);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentChapterIndex());
        assertEquals(1, AudioDevice.opened.size());
        assertTrue(AudioDevice.opened.get(0), AudioDevice.opened.get(0).startsWith(AbkStreamProxy.get().getPrefix() + "/"));
        assertEquals(2000, player.getDuration());

        player.pause();
        AudioDevice.until(player::isPausing);
        assertTrue(player.isPausing());
        assertFalse(player.isPlaying());
        player.resume();
        AudioDevice.until(player::isPlaying);
        assertTrue(player.isPlaying());

        player.next();
        AudioDevice.until(() -> player.isPlaying() && player.getCurrentChapterIndex() == 1);
        assertEquals(1, player.getCurrentChapterIndex());
        assertTrue(player.isPlaying());
        player.prev();
        AudioDevice.until(() -> player.isPlaying() && player.getCurrentChapterIndex() == 0);
        assertEquals(0, player.getCurrentChapterIndex());
        assertTrue(player.isPlaying());
        assertEquals(3, AudioDevice.opened.size());

        // The chapter plays to its end: the next one starts by itself.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        AudioDevice.until(() -> player.isPlaying() && player.getCurrentChapterIndex() == 1);
        assertEquals(1, player.getCurrentChapterIndex());
        assertTrue(player.isPlaying());

        // The third programme is paid and not bought: the SDK is refused, nothing more is opened.
        player.next();
        AudioDevice.until(() -> !player.isPlaying() && player.getCurrentChapterIndex() == 2);
        com.evlerio.testing.AppHarness.settle();
        assertEquals(2, player.getCurrentChapterIndex());
        assertFalse(player.isPlaying());
        assertEquals(4, AudioDevice.opened.size());
    }
}
