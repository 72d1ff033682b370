/*
 * Maps each guide input to its tip text and icon resource, and stores a per-input flag in the
 * USER_GUIDE private preferences, keyed by the enum constant's name. Inputs outside the seven
 * guides get an empty string and a null icon. A single write commits at once, while clearing many
 * writes them all and commits once.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ui.welcome.DkTipManager.UserInput;
import com.evlerio.readercore.R;

public class UserGuideRecord {

    /**
     * Inputs without a guide return "" rather than null, so callers can set the text without a
     * null check.
     */
    public String getTipsText(Context context, UserInput userInput) {
        switch (userInput) {
            case CREATE_BOOK_CATEGORY:
                return context.getString(R.string.user_guide__create_book_category);
            case DO_BOOK_MARK:
                return context.getString(R.string.user_guide__do_book_mark);
            case SHOW_BOOK_NAVIGATION:
                return context.getString(R.string.user_guide__show_book_navigation);
            case SEEK_READING_BRIGHTNESS:
                return context.getString(R.string.user_guide__seek_reading_brightness);
            case READING_SHOW_OPTION:
                return context.getString(R.string.user_guide__reading_show_option);
            case READING_FAST_OPERATION:
                return context.getString(R.string.user_guide__reading_fast_operation);
            case READING_SHOW_CARTOON:
                return context.getString(R.string.user_guide__reading_show_cartoon);
            default:
                return "";
        }
    }

    /**
     * READING_SHOW_OPTION and READING_SHOW_CARTOON share the finger_05 icon. Unlisted inputs get
     * null, which newGuideView accepts.
     */
    public Drawable getTipsIcon(Context context, UserInput userInput) {
        switch (userInput) {
            case CREATE_BOOK_CATEGORY:
                return context.getResources().getDrawable(R.drawable.guide__shared__finger_00);
            case DO_BOOK_MARK:
                return context.getResources().getDrawable(R.drawable.guide__shared__finger_02);
            case SHOW_BOOK_NAVIGATION:
                return context.getResources().getDrawable(R.drawable.guide__shared__finger_03);
            case SEEK_READING_BRIGHTNESS:
                return context.getResources().getDrawable(R.drawable.guide__shared__finger_04);
            case READING_SHOW_OPTION:
                return context.getResources().getDrawable(R.drawable.guide__shared__finger_05);
            case READING_FAST_OPERATION:
                return context.getResources().getDrawable(R.drawable.guide__shared__finger_01);
            case READING_SHOW_CARTOON:
                return context.getResources().getDrawable(R.drawable.guide__shared__finger_05);
            default:
                return null;
        }
    }

    /**
     * Stores needGuide under the input's name; UserGuideManager passes true, meaning the guide is
     * done. Committing right away keeps the flag across restarts.
     */
    public void reflushRecord(UserInput userInput, boolean needGuide) {
        ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.USER_GUIDE, userInput.name(), needGuide);
        ReaderEnv.get().commitPrefs();
    }

    /**
     * A missing key reads as false, so a guide never recorded counts as not yet shown.
     */
    public boolean readRecord(UserInput userInput) {
        return ReaderEnv.get().getPrefBoolean(BaseEnv.PrivatePref.USER_GUIDE, userInput.name(), false);
    }

    /**
     * Writes false for each given input and commits once after the loop; an empty array only
     * commits.
     */
    public void clearAllRecords(UserInput[] userInputs) {
        for (UserInput userInput : userInputs) {
            ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.USER_GUIDE, userInput.name(), false);
        }
        ReaderEnv.get().commitPrefs();
    }
}
