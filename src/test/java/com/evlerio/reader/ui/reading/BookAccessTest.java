package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.einkreader.services.ShelfAgentImpl;
import com.evlerio.kernel.DkUtils;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** R11: a serial's paid chapter shows its purchase page and stays closed; a book of another format goes to the office app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookAccessTest {

    @Test
    public void aPaidSerialChapterShowsItsStatusPageAndStaysUnpaid() throws Exception {
        ReaderRun.start();
        // The stand-in's serial, opened as home opens it; its first chapter is free.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("evlerio-reader://read/book/100001"))
                .setClass(RuntimeEnvironment.getApplication(), EInkReaderActivity.class);
        EInkReaderActivity activity = Robolectric.buildActivity(EInkReaderActivity.class, open).setup().get();
        ReaderRun.settleUntil(() -> ReadingRun.feature(activity) != null && ReadingRun.feature(activity).getCurrentPageDrawable() != null
                && ReadingRun.feature(activity).getCurrentPageDrawable().isReady());
        ReadingFeature reading = ReadingRun.feature(activity);
        assertTrue(ReadingRun.pageText(reading), ReadingRun.pageText(reading).contains("山门外的石阶有九百九十九级"));

        // Its third chapter, paid, from the table of contents.
        reading.showNavigation();
        AppHarness.settle();
        EpubReadingTest.tap(activity, ReaderRun.findText(activity.getWindow().getDecorView(), "第3章 渡口"));
        for (int i = 0; i < 20 && ReaderRun.findText(activity.getWindow().getDecorView(), "购买") == null; i++) {
            AppHarness.settle();
        }

        List<String> shown = ReaderRun.texts(activity);
        assertTrue(shown.toString(), shown.contains("第3章 渡口") && shown.contains("0.12 元") && shown.contains("购买"));
        assertEquals("", ReadingRun.pageText(reading));
        // The 购买 button is seen whole, not squashed by the page's divider.
        android.graphics.Rect seen = new android.graphics.Rect();
        android.view.View buy = ReaderRun.findText(activity.getWindow().getDecorView(), "购买");
        assertTrue(buy.getGlobalVisibleRect(seen) && seen.height() == buy.getHeight() && buy.getHeight() > 0);

        // The purchase asks for an account first; nothing is paid and the chapter stays closed.
        ReaderRun.findText(activity.getWindow().getDecorView(), "购买").performClick();
        AppHarness.settle();
        assertEquals("", ReadingRun.pageText(reading));
        assertTrue(ReaderRun.texts(activity).contains("第3章 渡口"));
    }

    @Test
    public void aShelfBookOfAnotherFormatIsHandedOnceToTheOfficeApp() throws Exception {
        ReaderRun.start();
        File sheet = ReadingRun.book("Budget.xlsx", "a spreadsheet".getBytes(StandardCharsets.UTF_8));
        String id = DkUtils.calcUniversalBookId(sheet.getPath());
        new ShelfAgentImpl().syncBookFileToShelfByMap(Collections.singletonList(id + "," + sheet.getPath()));
        AppHarness.settle();

        // Opened from the shelf as home opens a book.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("evlerio-reader://read/book/" + id))
                .setClass(RuntimeEnvironment.getApplication(), EInkReaderActivity.class);
        EInkReaderActivity activity = Robolectric.buildActivity(EInkReaderActivity.class, open).setup().get();
        ReaderRun.settleUntil(activity::isFinishing);
        AppHarness.settle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.evlerio.reader.provider/external/Books/Budget.xlsx", String.valueOf(started.getData()));
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
