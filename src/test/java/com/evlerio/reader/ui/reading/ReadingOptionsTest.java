package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.readercore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** R6: the reading menu's theme and typesetting choices, and its way to the reading settings page. */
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
        ReadingToolsTest.tapText(activity, R.string.reading__reading_more_view__settings_label);
        ReaderRun.settleUntil(() -> ReaderRun.texts(activity).contains(activity.getString(R.string.reading__reading_prefs_view__screen_label)));
        assertTrue(ReaderRun.texts(activity).toString(),
                ReaderRun.texts(activity).contains(activity.getString(R.string.reading__reading_prefs_view__screen_label)));
    }
}
