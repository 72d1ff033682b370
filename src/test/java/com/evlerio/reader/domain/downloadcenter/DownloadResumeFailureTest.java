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
import com.evlerio.testing.AppHarness;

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

/** R18's rules: a paused download resumes to the whole file; a file the server lacks ends failed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadResumeFailureTest {
    private static final String FREE_BOOK = "6c3f9d4b2e5a7f0d1b8c43e5f6071829";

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
        assertTrue(task.getIsTaskPaused());
        AppHarness.settle();
        assertTrue(task.getIsTaskPaused());
        assertFalse(new File(dir, "garden.epub").exists() && task.getIsTaskSucceeded());
        DownloadCenter.get().resumeTask(task);
        ReaderRun.settleUntil(task::getIsTaskSucceeded);
        assertTrue(task.getIsTaskSucceeded());
        assertArrayEquals(DownloadCenterTest.fetch(request.mSourceUri), Files.readAllBytes(new File(dir, "garden.epub").toPath()));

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
