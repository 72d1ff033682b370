package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.common.FontNameGetter;
import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.EInkReadingActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.readercore.R;
import com.evlerio.testing.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import webapi.Catalog;

/** R6: the reading menu's theme and typesetting choices, and its way to the reading settings page; R18: its fonts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadingOptionsTest {

    @Test
    public void menuChoicesAreKeptAndLayThePageOutAgainAndMoreOpensTheSettings() throws Exception {
        EInkReaderActivity activity = ReadingToolsTest.openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);

        ReadingToolsTest.tapPageCentre(activity);
        ReadingToolsTest.tapText(activity, R.string.reading__reading_menu_bottom_view__options_label);
        ((ViewGroup) activity.findViewById(R.id.reading__reading_options_view__theme_bar)).getChildAt(1).performClick();
        ReadingToolsTest.tapText(activity, R.string.reading__reading_options_view__typesetting_loose_label);
        ReadingRun.settlePage(reading);

        ReadingPrefs prefs = new ReadingPrefs(activity);
        assertEquals(ReadingTheme.THEME14, prefs.getReadingTheme());
        assertEquals(TypesettingStyle.LOOSE, prefs.getTypesettingStyle());
        assertEquals(1.9, reading.getCurrentPageDrawable().getLayoutParams().mLineGap, 0.001);
        assertTrue(ReadingRun.pageText(reading).contains("The first chapter says hello"));

        // A tap beside the bars hides the menu; the next one shows it again, with its more entry.
        ReadingToolsTest.tapPageCentre(activity);
        ReadingToolsTest.tapPageCentre(activity);
        ReadingToolsTest.tapText(activity, R.string.reading__reading_menu_bottom_view__more_label);
        // A finger on 阅读设置 reaches the more menu, which lies over the menu's bottom bar.
        EpubReadingTest.tap(activity, ReaderRun.findText(activity.getWindow().getDecorView(),
                activity.getString(R.string.reading__reading_more_view__settings_label)));
        ReaderRun.settleUntil(() -> ReaderRun.texts(activity).contains(activity.getString(R.string.reading__reading_prefs_view__screen_label)));
        List<String> texts = ReaderRun.texts(activity);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.reading__reading_prefs_view__screen_label)));
        // The settings page has one header, and a switch row's box shows its on/off.
        assertEquals(texts.toString(), 1, Collections.frequency(texts, activity.getString(R.string.reading__reading_prefs_view__back)));
        TextView rapid = activity.findViewById(R.id.reading__reading_prefs_view__rapid_slide);
        Drawable off = rapid.getCompoundDrawables()[2].getCurrent();
        rapid.performClick();
        assertNotSame(off, rapid.getCompoundDrawables()[2].getCurrent());
    }

    /** After the settings page is dragged away, the Back key and a finger on its 返回 still close it. */
    @Test
    public void backAndItsBackWordCloseTheSettingsAfterADragBack() throws Exception {
        EInkReaderActivity activity = ReadingToolsTest.openRiverBook();
        View decor = activity.getWindow().getDecorView();
        String screen = activity.getString(R.string.reading__reading_prefs_view__screen_label);
        openSettings(activity);
        EpubReadingTest.touch(activity, decor.getWidth() / 4f, decor.getHeight() / 2f, decor.getWidth() * 3 / 4f, decor.getHeight() / 2f);
        ReaderRun.settleUntil(() -> !ReaderRun.texts(activity).contains(screen));
        assertFalse(ReaderRun.texts(activity).contains(screen));

        openSettings(activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ReaderRun.settleUntil(() -> !ReaderRun.texts(activity).contains(screen));
        assertFalse(ReaderRun.texts(activity).toString(), ReaderRun.texts(activity).contains(screen));

        openSettings(activity);
        EpubReadingTest.tap(activity, ReaderRun.findText(decor, activity.getString(R.string.reading__reading_prefs_view__back)));
        ReaderRun.settleUntil(() -> !ReaderRun.texts(activity).contains(screen));
        assertFalse(ReaderRun.texts(activity).toString(), ReaderRun.texts(activity).contains(screen));
    }

    /** The reading menu by a tap on the page, then 更多 and 阅读设置 by finger. */
    static void openSettings(EInkReaderActivity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        ReadingToolsTest.tapPageCentre(activity);
        EpubReadingTest.tap(activity, ReaderRun.findText(decor, activity.getString(R.string.reading__reading_menu_bottom_view__more_label)));
        AppHarness.settle();
        EpubReadingTest.tap(activity, ReaderRun.findText(decor, activity.getString(R.string.reading__reading_more_view__settings_label)));
        ReaderRun.settleUntil(() -> ReaderRun.texts(activity).contains(activity.getString(R.string.reading__reading_prefs_view__screen_label)));
        assertTrue(ReaderRun.texts(activity).toString(), ReaderRun.texts(activity).contains(activity.getString(R.string.reading__reading_prefs_view__screen_label)));
    }

    /** The font page of a store book offers the server's fonts; they download into the font folder and are listed. */
    @Test
    public void aStoreBooksFontPageDownloadsTheServersFonts() throws Exception {
        ReaderRun.start();
        EInkReadingActivity activity = ReadingRun.open(EInkReadingActivity.class,
                Uri.parse("evlerio-reader://read/book/" + Catalog.B_LAKE)).get();
        JSONObject font;
        try (InputStream in = new URL("http://127.0.0.1:" + ReaderRun.port + "/store/v0/font/list").openStream()) {
            font = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
        }
        File file = new File(ReaderEnv.get().getUserFontDirectory(), font.getString("name") + ".ttf");

        ReadingToolsTest.tapPageCentre(activity);
        ReadingToolsTest.tapText(activity, R.string.reading__reading_menu_bottom_view__options_label);
        activity.findViewById(R.id.reading__reading_options_view__font).performClick();
        AppHarness.settle();
        ReadingToolsTest.tapText(activity, R.string.reading__reading_menu_bottom_view_epub__confirm_download_font_title);
        ReaderRun.settleUntil(() -> file.length() == font.optLong("size"));

        try (InputStream in = new URL(font.getString("url")).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // The fonts manager finds the new file (a rescan a moment after) and the list shows it by the name it gives itself.
        String name = new FontNameGetter().getFontName(file.getPath());
        ReaderRun.settleUntil(() -> ReaderRun.texts(activity).contains(name));
        assertTrue(ReaderRun.texts(activity).toString(), ReaderRun.texts(activity).contains(name));
    }
}
