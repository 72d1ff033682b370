package com.evlerio.einkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlerio.core.sys.DkCountDownTimer.DkCountDownTimerManager;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ToolManager;
import com.evlerio.reader.domain.ad.MiMarketDownloadManager;
import com.evlerio.reader.domain.ad.MimoAdManager;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.comment.DkComment;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionController;
import com.evlerio.reader.ui.reading.ReadingPrefsControllerEink;
import com.evlerio.reader.ui.store.DkSeller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The reader process starts from DkHomeApp, starts its singletons, and EInkReaderActivity opens what "path" names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderProcessStartTest {

    @Test
    public void readerProcessStartsAndRoutesByPath() throws Exception {
        ReaderRun.start();
        assertTrue(DkApp.get() instanceof DkReaderEInk);
        assertTrue(DkApp.get().isReady());
        for (Object started : new Object[]{DkStore.get(), DkComment.get(), DkCloudStorage.get(), DkSeller.get(),
                MimoAdManager.get(), MiMarketDownloadManager.get(), AutoLogManager.get(), ToolManager.get(),
                DkCountDownTimerManager.get()}) {
            assertNotNull(started);
        }

        EInkReaderActivity settings = ReaderRun.openPath("eink/reading/settings");
        assertTrue(settings.getContentController() instanceof EInkReaderController);
        assertTrue(ReaderRun.texts(settings).toString(), ReaderRun.texts(settings)
                .contains(settings.getString(R.string.reading__reading_prefs_view__title)));

        EInkReaderActivity cloud = ReaderRun.openPath("eink/cloud");
        assertFalse(cloud.isFinishing());
        assertNotNull(cloud.getContentController());
        // My library: its title and the recent / purchased / cloud tabs.
        assertTrue(ReaderRun.texts(cloud).toString(), ReaderRun.texts(cloud).containsAll(java.util.Arrays.asList(
                cloud.getString(R.string.readerrun__library_title), cloud.getString(R.string.readerrun__library_tab_recent),
                cloud.getString(R.string.readerrun__library_tab_purchased), cloud.getString(R.string.readerrun__library_tab_cloud))));

        EInkReaderActivity unknown = ReaderRun.openPath("eink/nowhere");
        assertTrue(unknown.isFinishing());
    }
}
