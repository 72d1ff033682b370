package com.evlerio.reader.domain.downloadcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlerio.core.sys.Optional;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** R18: a store book downloads over HTTP from the server into its file, with progress; resume and failure. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadCenterTest {
    private static final String FREE_BOOK = "6c3f9d4b2e5a7f0d1b8c43e5f6071829";

    static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void storeBookDownloadsIntoItsFileWithProgress() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ReaderRun.start();
        AtomicReference<DkStoreItem> detail = new AtomicReference<>();
        DkStore.get().fetchBookDetail(FREE_BOOK, false, new DkStore.FetchBookDetailHandler() {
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
        assertNotNull(detail.get());

        List<Float> progress = new CopyOnWriteArrayList<>();
        DownloadCenter.get().addDownloadCenterListener(new DownloadCenterListener() {
            @Override
            public void onTaskStatusChanged(DownloadCenterTask task) {
            }

            @Override
            public void onTaskRunning(DownloadCenterTask task) {
                progress.add(task.getDownloadPercentage());
            }
        });
        DkStoreBookDetail store = (DkStoreBookDetail) detail.get();
        Book book = Bookshelf.get().addBook(store);
        assertNotNull(book);
        // As the shelf agent downloads a store book the user may read: its file from the store's link.
        book.download(book.getBookUri(), store.getEpubUri(), store.getRevision(), store.getEpubMd5(), false,
                new Optional<>(false));
        assertTrue(book.isDownloading() || book.getBookState() == BookState.DOWNLOADING);
        ReaderRun.settleUntil(() -> book.isDownloadFailed()
                || book.getBookState() == BookState.NORMAL && book.getBookFile().exists());
        assertFalse(String.valueOf(book.getDownloadFailCode()), book.isDownloadFailed());
        assertEquals(BookState.NORMAL, book.getBookState());
        byte[] served = fetch(store.getEpubUri());
        assertArrayEquals(served, Files.readAllBytes(book.getBookFile().toPath()));
        assertFalse(progress.isEmpty());
    }

    @Test
    public void pausedTaskResumesAndMissingFileFails() throws Exception {
        ReaderRun.start();
        String base = "http://127.0.0.1:" + ReaderRun.port + "/files/book/";
        File dir = new File(DkApp.get().getFilesDir(), "downloads");
        dir.mkdirs();

        DownloadCenterRequest request = new DownloadCenterRequest();
        request.mTitle = "garden";
        request.mSourceUri = base + FREE_BOOK + ".epub";
        request.mTargetUri = android.net.Uri.fromFile(new File(dir, "garden.epub")).toString();
        request.mStartDownload = false;
        DownloadCenterTask task = DownloadCenter.get().launchTask(request);
        ReaderRun.settleUntil(() -> false);
        assertTrue(task.getIsTaskPaused());
        assertFalse(new File(dir, "garden.epub").exists() && task.getIsTaskSucceeded());
        DownloadCenter.get().resumeTask(task);
        ReaderRun.settleUntil(task::getIsTaskSucceeded);
        assertTrue(task.getIsTaskSucceeded());
        assertArrayEquals(fetch(request.mSourceUri), Files.readAllBytes(new File(dir, "garden.epub").toPath()));

        DownloadCenterRequest missing = new DownloadCenterRequest();
        missing.mTitle = "missing";
        missing.mSourceUri = base + "no-such-book.epub";
        missing.mTargetUri = android.net.Uri.fromFile(new File(dir, "missing.epub")).toString();
        DownloadCenterTask failed = DownloadCenter.get().launchTask(missing);
        ReaderRun.settleUntil(failed::getIsTaskFailed);
        assertTrue(failed.getIsTaskFailed());
        assertNotNull(failed.getFailCode());
    }
}
