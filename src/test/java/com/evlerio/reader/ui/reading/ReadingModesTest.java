package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.EInkReadingActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.readercore.R;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import webapi.Catalog;

/** R10: auto page turning from the reading menu, page turning by keys, and read aloud through the system's text-to-speech engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadingModesTest {

    @Test
    public void autoPageTurningTurnsThePagesByItsTimer() throws Exception {
        EInkReaderActivity activity = ReadingToolsTest.openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        String first = ReadingRun.pageText(reading);

        ReadingToolsTest.tapPageCentre(activity);
        ReadingToolsTest.tapText(activity, R.string.reading__reading_menu_bottom_view__read_mode_label);
        assertTrue(reading.isAutoPageTurningOn());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        ReadingRun.settlePage(reading);

        String later = ReadingRun.pageText(reading);
        assertNotEquals(first, later);
        assertTrue(later, later.contains("of the second chapter tells of rivers"));
    }

    @Test
    public void aTapWhileTurningShowsTheSpeedMenuWhoseExitStopsTheTurning() throws Exception {
        EInkReaderActivity activity = ReadingToolsTest.openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        ReadingToolsTest.tapPageCentre(activity);
        fingerTap(activity, R.string.reading__reading_menu_bottom_view__read_mode_label);
        assertTrue(reading.isAutoPageTurningOn());

        ReadingToolsTest.tapPageCentre(activity);
        fingerTap(activity, R.string.reading__auto_pagedown_setting_view__stop);
        assertFalse(reading.isAutoPageTurningOn());
        String page = ReadingRun.pageText(reading);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        ReadingRun.settlePage(reading);
        assertEquals(page, ReadingRun.pageText(reading));
    }

    /** A finger's tap on the shown words. */
    static void fingerTap(EInkReaderActivity activity, int text) throws Exception {
        View view = ReaderRun.findText(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text) + " not in " + ReaderRun.texts(activity), view);
        EpubReadingTest.tap(activity, view);
        AppHarness.settle();
    }

    @Test
    public void pageKeysTurnThePageAndVolumeKeysOnlyWhileSetSo() throws Exception {
        EInkReaderActivity activity = ReadingToolsTest.openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        String first = ReadingRun.pageText(reading);

        String next = key(activity, reading, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(next, next.contains("Paragraph 0 of the second chapter"));
        assertEquals(first, key(activity, reading, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(next, key(activity, reading, KeyEvent.KEYCODE_VOLUME_DOWN));

        reading.setTurnPageByVolKeys(false);
        assertEquals(next, key(activity, reading, KeyEvent.KEYCODE_VOLUME_UP));
    }

    /** A store book's last page (its last chapter's) is known as the last, where page turning ends. */
    @Test
    public void aStoreBooksLastPageIsKnownAsTheLast() throws Exception {
        ReaderRun.start();
        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(EInkReadingActivity.class,
                Uri.parse("evlerio-reader://read/book/" + Catalog.B_GARDEN)).get());
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(reading)).contains("三月"));
        assertFalse(reading.reachLastPage());

        reading.pageDown();
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(reading)).startsWith("夏"));
        assertTrue(ReadingRun.pageText(reading), reading.reachLastPage());
    }

    /** The page shown after the key is pressed and let go. */
    static String key(EInkReaderActivity activity, ReadingFeature reading, int code) throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppHarness.settle();
        ReadingRun.settlePage(reading);
        return ReadingRun.pageText(reading);
    }

    @Test
    public void readAloudSpeaksThePageThroughTheSystemEngine() throws Exception {
        EInkReaderActivity activity = ReadingToolsTest.openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        // The device has a Chinese voice, which the engine asks for; the system reports the engine ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);

        String page = ReadingRun.pageText(reading);

        reading.startSpeaking();
        AppHarness.settle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ReaderRun.settleUntil(() -> !shadowOf(tts).getSpokenTextList().isEmpty());

        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertTrue(spoken.toString(), !spoken.isEmpty());
        assertEquals(page.replaceAll("\\s+", " ").trim(), spoken.get(0).replaceAll("\\s+", " ").trim());
    }

    @Test
    public void readAloudStopsWhenTheEngineHasNoChineseVoice() throws Exception {
        EInkReaderActivity activity = ReadingToolsTest.openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        // The device's engine starts, but has no Chinese voice.
        reading.startSpeaking();
        AppHarness.settle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ReaderRun.settleUntil(() -> !reading.isSpeaking());

        assertFalse(reading.isSpeaking());
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
    }
}
