package com.evlerio.reader.domain.downloadcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * R18: a store book downloads over HTTP from the server into its file, with progress, while the download service runs;
 * a notification tells it succeeded.
 */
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
        // The store book's file through the download center, as the shelf's book tasks launch it.
        BookDownloadInfo info = new BookDownloadInfo();
        info.mBookUuid = FREE_BOOK;
        info.mBookName = store.getBook().getTitle();
        DownloadCenterRequest request = new DownloadCenterRequest();
        request.mTitle = info.mBookName;
        request.mSourceUri = store.getEpubUri();
        request.mMd5 = store.getEpubMd5();
        File target = new File(DkApp.get().getFilesDir(), "store/" + FREE_BOOK + ".epub");
        request.mTargetUri = android.net.Uri.fromFile(target).toString();
        request.mDownloadInfo = info;
        DownloadCenterTask task = DownloadCenter.get().launchTask(request);
        ReaderRun.settleUntil(task::getIsTaskFinished);
        assertTrue(String.valueOf(task.getFailCode()), task.getIsTaskSucceeded());
        assertArrayEquals(fetch(store.getEpubUri()), Files.readAllBytes(target.toPath()));
        assertEquals(100f, task.getDownloadPercentage(), 0.01f);
        assertFalse(progress.isEmpty());

        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(DkApp.get()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(DownloadService.class.getName()));
        NotificationManager notifications = (NotificationManager) DkApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        ReaderRun.settleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(info.mBookName, String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
