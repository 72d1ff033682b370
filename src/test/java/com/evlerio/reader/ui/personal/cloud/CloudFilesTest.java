package com.evlerio.reader.ui.personal.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evlerio.core.sys.Optional;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.IAsyncWorkProgressListener;
import com.evlerio.reader.domain.micloud.DeleteFilesTaskItem;
import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.MiCloudBookItemInfo;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.reader.ui.personal.ReaderScreens;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** R16: my library's cloud files (eink/cloud) upload, list, download and delete through the cloud-storage stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudFilesTest {

    /** The cloud file of this name as the library lists it after a sync, once it is (or is no longer) there. */
    private static MiCloudBookItemInfo inCloud(String name, boolean present) throws Exception {
        MiCloudBookItemInfo found = null;
        for (int i = 0; i < 10; i++) {
            MiCloudBooksManager.get().startSync(false);
            AppHarness.settle();
            found = null;
            for (MiCloudBookItemInfo info : MiCloudBooksManager.get().getMiCloudBooks()) {
                if (name.equals(info.getName())) {
                    found = info;
                }
            }
            if ((found != null) == present) {
                break;
            }
        }
        return found;
    }

    @Test
    public void uploadedFileIsListedDownloadsAndDeletes() throws Exception {
        int port = ReaderScreens.startApp();
        webapi.WebApiServer.get(port).state.addOrder("alice", webapi.Catalog.B_LAKE, "", 1990).status = "paid";
        assertTrue(ReaderScreens.login("alice", "secret").isFinishing());
        // An empty cloud tab shows its list's empty word under the quota.
        EInkReaderActivity empty = ReaderScreens.open("eink/cloud", null);
        // The purchased tab's row shows the book's name beside its cover.
        ReaderScreens.tap(empty, "已购");
        assertTrue(ReaderScreens.joined(empty), com.evlerio.testing.ViewTexts.findText(empty.getWindow().getDecorView(), "湖边的灯塔").getHeight() > 0);
        ReaderScreens.tap(empty, "云端");
        assertTrue(ReaderScreens.joined(empty), ReaderScreens.texts(empty).contains("暂无内容"));
        File dir = new File(Environment.getExternalStorageDirectory(), "Books");
        dir.mkdirs();
        File local = new File(dir, "Cloud Walk.txt");
        byte[] text = "Clouds over the hill.\nRain by noon.\n".getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), text);

        MiCloudBooksManager.get().addCreateFileTask(local.getPath(), local.getName(), FileTransferPrompter.FlowChargingTransferChoice.Transfer);
        MiCloudBookItemInfo info = inCloud("Cloud Walk.txt", true);
        assertNotNull(info);
        assertEquals(text.length, info.getSize());

        EInkReaderActivity library = ReaderScreens.open("eink/cloud", null);
        ReaderScreens.tap(library, "云端");
        assertTrue(ReaderScreens.texts(library).toString(), ReaderScreens.joined(library).contains("Cloud Walk"));
        assertTrue(ReaderScreens.joined(library), !ReaderScreens.texts(library).contains("暂无内容"));
        // Uploaded today: the row's date is today's.
        String today = new java.text.SimpleDateFormat("MM-dd").format(new java.util.Date());
        assertTrue(ReaderScreens.joined(library), ReaderScreens.texts(library).contains(today));

        Book book = Bookshelf.get().addAndDownloadMiCloudBook(info, new Optional<>(false));
        for (int i = 0; i < 10 && book.getBookState() != BookState.NORMAL; i++) {
            ReaderScreens.settle();
        }
        assertEquals(BookState.NORMAL, book.getBookState());
        assertArrayEquals(text, Files.readAllBytes(book.getBookFile().toPath()));

        AtomicBoolean deleted = new AtomicBoolean();
        MiCloudBooksManager.get().deleteMiCloudBooks(Collections.singletonList(info), true, new IAsyncWorkProgressListener<DeleteFilesTaskItem>() {
            public void onStarted(DeleteFilesTaskItem item) {
            }

            public void onExecuting(DeleteFilesTaskItem item) {
            }

            public void onProgress(DeleteFilesTaskItem item) {
            }

            public void onPaused(DeleteFilesTaskItem item) {
            }

            public void onSucceeded(DeleteFilesTaskItem item) {
                deleted.set(true);
            }

            public void onCanceled(DeleteFilesTaskItem item) {
            }

            public CheckErrorResult onCheckError(DeleteFilesTaskItem item, AsyncWorkItem.WorkExecutionResult result) {
                return CheckErrorResult.Ignored;
            }

            public void onFailed(DeleteFilesTaskItem item) {
            }
        });
        for (int i = 0; i < 10 && !deleted.get(); i++) {
            ReaderScreens.settle();
        }
        assertTrue(deleted.get());
        assertEquals(null, inCloud("Cloud Walk.txt", false));
    }
}
