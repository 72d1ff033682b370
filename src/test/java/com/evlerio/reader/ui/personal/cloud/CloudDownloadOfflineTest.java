package com.evlerio.reader.ui.personal.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.bookshelf.MiCloudBookItemInfo;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.reader.ui.personal.ReaderScreens;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** R16: a cloud file's download tapped in my library (eink/cloud) while the reader is offline (beside CloudFilesTest, whose cloud starts empty). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudDownloadOfflineTest {

    @Test
    public void downloadTappedOfflineLeavesTheFileReadyToDownload() throws Exception {
        ReaderScreens.startApp();
        assertTrue(ReaderScreens.login("alice", "secret").isFinishing());
        File dir = new File(Environment.getExternalStorageDirectory(), "Books");
        dir.mkdirs();
        File local = new File(dir, "Cloud Walk.txt");
        Files.write(local.toPath(), "Clouds over the hill.\n".getBytes(StandardCharsets.UTF_8));
        MiCloudBooksManager.get().addCreateFileTask(local.getPath(), local.getName(), FileTransferPrompter.FlowChargingTransferChoice.Transfer);
        boolean listed = false;
        for (int i = 0; i < 10 && !listed; i++) {
            MiCloudBooksManager.get().startSync(false);
            AppHarness.settle();
            for (MiCloudBookItemInfo info : MiCloudBooksManager.get().getMiCloudBooks()) {
                listed |= local.getName().equals(info.getName());
            }
        }
        assertTrue(listed);
        EInkReaderActivity library = ReaderScreens.open("eink/cloud", null);
        ReaderScreens.tap(library, "云端");

        // The reader loses its network, then the user taps the file's download: download stays offered.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        String download = ReaderScreens.s(R.string.bookshelf__book_action_view__download);
        ReaderScreens.tap(library, download);
        assertTrue(ReaderScreens.joined(library), ReaderScreens.texts(library).contains(download));
        assertFalse(ReaderScreens.joined(library), ReaderScreens.texts(library).contains(
                ReaderScreens.s(R.string.bookshelf__book_action_view__connecting)));
    }
}
