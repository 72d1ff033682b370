package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.einkreader.services.ShelfAgentImpl;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.readercore.R;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** R6, R8-R11: what a reader reaches from the reading screen of an EPUB opened by its file URI. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadingToolsTest {

    static EInkReaderActivity openRiverBook() throws Exception {
        ReaderRun.start();
        return ReadingRun.open(ReadingRun.book("River Book.epub", EpubReadingTest.epub())).get();
    }

    static View readingView(Activity activity) {
        return ReadingRun.find(activity.getWindow().getDecorView(), ReadingView.class);
    }

    /** A tap in the middle of the page: the reading menu. */
    static void tapPageCentre(Activity activity) throws Exception {
        View page = readingView(activity);
        EpubReadingTest.tap(activity, page);
        AppHarness.settle();
    }

    static void tapText(Activity activity, int text) throws Exception {
        View view = ReaderRun.findText(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text) + " not in " + ReaderRun.texts(activity), view);
        view.performClick();
        AppHarness.settle();
    }

    /** A long press on the first word of the page's last line. */
    static void longPressLastLine(EInkReaderActivity activity, ReadingFeature reading) throws Exception {
        Rect[] lines = reading.getTextRects2View(reading.getCurrentPageDrawable().getTextAnchor());
        int[] at = new int[2];
        readingView(activity).getLocationInWindow(at);
        float x = at[0] + lines[lines.length - 1].left + 10;
        float y = at[1] + lines[lines.length - 1].centerY();
        long down = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.settle();
    }

    @Test
    public void menuTapsEnlargeTheFontOfTheLaidOutPage() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        int size = reading.getCurrentPageDrawable().getLayoutParams().mFontSize;

        tapPageCentre(activity);
        tapText(activity, R.string.reading__reading_menu_bottom_view__options_label);
        tapText(activity, R.string.reading__reading_options_view__zoom_in_label);
        ReadingRun.settlePage(reading);

        assertTrue(reading.getCurrentPageDrawable().getLayoutParams().mFontSize > size);
        assertTrue(ReadingRun.pageText(reading).contains("The first chapter says hello"));
    }

    @Test
    public void aLongPressedWordIsLookedUpInTheDictionary() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        longPressLastLine(activity, ReadingRun.feature(activity));

        tapText(activity, R.string.reading__selection_bar_view__dict);
        ReaderRun.settleUntil(() -> ReaderRun.texts(activity).contains("n. an expression of greeting"));
        List<String> shown = ReaderRun.texts(activity);
        assertTrue(shown.toString(), shown.contains("hello") && shown.contains("n. an expression of greeting"));
    }

    @Test
    public void aLongPressedWordIsHighlightedAndStored() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        longPressLastLine(activity, ReadingRun.feature(activity));

        tapText(activity, R.string.reading__selection_bar_view__excerpt);

        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(ReaderEnv.get().getDatabaseDirectory(), "bookshelf.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT annotation_type, annotation_sample FROM annotations", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + ":" + cursor.getString(1));
            }
        }
        assertEquals(1, rows.size());
        assertTrue(rows.toString(), rows.get(0).endsWith(":hello"));
    }

    @Test
    public void aNoteWrittenOnALongPressedWordIsStoredWithIt() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        longPressLastLine(activity, ReadingRun.feature(activity));

        tapText(activity, R.string.reading__selection_bar_view__note_label);
        View input = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView().findViewById(R.id.reading__idea_input_view__edittext) != null) {
                input = dialog.getWindow().getDecorView();
            }
        }
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            System.out.println("R7D " + dialog.isShowing() + " " + ReaderRun.texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
        System.out.println("R7D activity " + ReaderRun.texts(activity) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNotNull(String.valueOf(org.robolectric.shadows.ShadowDialog.getShownDialogs()), input);
        ((android.widget.EditText) input.findViewById(R.id.reading__idea_input_view__edittext)).setText("a friendly start");
        ReaderRun.findText(input, activity.getString(R.string.reading__idea_input_view__send_label)).performClick();
        AppHarness.settle();

        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(ReaderEnv.get().getDatabaseDirectory(), "bookshelf.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT annotation_sample, annotation_body FROM annotations", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + ":" + cursor.getString(1));
            }
        }
        assertEquals(1, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("hello:") && rows.get(0).contains("a friendly start"));
    }

    @Test
    public void autoPageTurningTurnsThePagesByItsTimer() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        String first = ReadingRun.pageText(reading);

        tapPageCentre(activity);
        tapText(activity, R.string.reading__reading_menu_bottom_view__read_mode_label);
        assertTrue(reading.isAutoPageTurningOn());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        ReadingRun.settlePage(reading);

        String later = ReadingRun.pageText(reading);
        assertNotEquals(first, later);
        assertTrue(later, later.contains("of the second chapter tells of rivers"));
    }

    @Test
    public void readAloudSpeaksThePageThroughTheSystemEngine() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        // The device has a Chinese voice, which the engine asks for; the system reports the engine ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);

        String page = ReadingRun.pageText(reading);

        reading.startSpeaking();
        AppHarness.settle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppHarness.settle();

        // The page is spoken, and once it is done the next page follows.
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertTrue(spoken.toString(), spoken.size() > 1);
        assertEquals(page.replaceAll("\\s+", " ").trim(), spoken.get(0).replaceAll("\\s+", " ").trim());
        assertTrue(spoken.get(1), spoken.get(1).startsWith("Two"));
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

        // The purchase asks for an account first; nothing is paid and the chapter stays closed.
        ReaderRun.findText(activity.getWindow().getDecorView(), "购买").performClick();
        AppHarness.settle();
        assertEquals("", ReadingRun.pageText(reading));
        assertTrue(ReaderRun.texts(activity).contains("第3章 渡口"));
    }
}
