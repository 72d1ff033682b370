package com.evlerio.einkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evlerio.core.sys.DkCountDownTimer.DkCountDownTimerManager;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderController;
import com.evlerio.reader.ToolManager;
import com.evlerio.reader.domain.ad.MiMarketDownloadManager;
import com.evlerio.reader.domain.ad.MimoAdManager;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.comment.DkComment;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionController;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.reader.ui.reading.ReadingPrefsControllerEink;
import com.evlerio.reader.ui.store.DkSeller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.Catalog;
import webapi.WebApiServer;

/** The reader process starts from DkHomeApp, starts its singletons, and EInkReaderActivity opens what "path" names and a chapter link given at the start. */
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

    @Test
    public void aChapterLinkGivenAsTheProcessStartsOpensThatChapter() throws Exception {
        WebApiServer server = ReaderRun.begin();
        // The serial's second chapter (index 1) by link, handed over before the app is ready.
        Catalog.Chapter second = server.catalog.item(Catalog.F_SWORD).chapters.get(1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evlerio-reader://read/book/" + Catalog.F_SWORD + "/index/1"))
                .setClass(RuntimeEnvironment.getApplication(), EInkReaderActivity.class);
        assertFalse(DkApp.get().isReady());
        EInkReaderActivity activity = Robolectric.buildActivity(EInkReaderActivity.class, link).setup().get();

        final String[] text = new String[1];
        ReaderRun.settleUntil(() -> {
            ReadingFeature reading = activity.getContentController() instanceof ReaderController
                    ? ((ReaderController) activity.getContentController()).getReadingFeature() : null;
            PageDrawable page = reading == null ? null : reading.getCurrentPageDrawable();
            text[0] = page != null && page.isReady() ? page.getTextContent() : null;
            return text[0] != null && text[0].contains(second.title);
        });
        assertTrue(String.valueOf(text[0]), text[0] != null && text[0].contains(second.title));
    }

    @Test
    public void aSecondHolderKeepsTheTransparentTopActivityWhenTheFirstReleases() throws Exception {
        ReaderRun.start();
        ActivityController<TransparentTopActivity> top = Robolectric.buildActivity(TransparentTopActivity.class).setup();
        TopActivityPoolImpl pool = new TopActivityPoolImpl(RuntimeEnvironment.getApplication());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // The activity was started for a first holder; a second one acquires it too.
        Activity first = top.get();
        Activity second = pool.acquire();
        assertSame(first, second);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (again != null) {
            top.newIntent(again);
        }
        pool.release(first);
        assertFalse(second.isFinishing());
    }
}
