/*
 * Decides when one-time usage guides appear and remembers which ones have been seen, using
 * UserGuideRecord preferences keyed by the input's name. The boolean handleInput reports whether a
 * guide is still pending. It also marks a guide as seen when the user performs the matching
 * gesture, and clears all records on a restore request. The view-returning handleInput adds at
 * most one full-screen overlay at a time to the host, recording the guide as seen before it shows
 * it. A dismiss callback then removes the overlay and frees the slot.
 */
package com.evlerio.reader.ui.welcome;

import static com.evlerio.reader.ui.welcome.DkTipManager.UserInput.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.welcome.DkTipManager.UserInput;
import com.evlerio.readercore.R;

import java.util.HashMap;

public class UserGuideManager implements UserInputListener {
    private final UserGuideRecord mRecord = new UserGuideRecord();
    /**
     * Only these inputs have guides: isSuppert checks membership in this list, and
     * restoreAllGuides clears exactly these keys.
     */
    private final UserInput[] mUserGuideKeys = {
            CREATE_BOOK_CATEGORY,
            DO_BOOK_MARK,
            SHOW_BOOK_NAVIGATION,
            SEEK_READING_BRIGHTNESS,
            READING_SHOW_OPTION,
            READING_FAST_OPERATION,
            READING_SHOW_CARTOON
    };
    /**
     * Maps a gesture the user actually performed to the guide that teaches it, so doing the
     * gesture suppresses that guide. CREATE_BOOK_CATEGORY and READING_SHOW_OPTION have no gesture
     * entry, so only showing them or a restore changes their record.
     */
    private final HashMap<UserInput, UserInput> mRelationship = new HashMap<UserInput, UserInput>();

    private final Context mContext;

    public UserGuideManager(Context context) {
        mContext = context;

        mRelationship.put(DO_BOOK_MARK_GESTURE_START, DO_BOOK_MARK);
        mRelationship.put(SHOW_BOOK_NAVIGATION_GESTURE, SHOW_BOOK_NAVIGATION);
        mRelationship.put(SEEK_READING_BRIGHTNESS_GESTURE, SEEK_READING_BRIGHTNESS);
        mRelationship.put(READING_FAST_OPERATION_GESTURE, READING_FAST_OPERATION);
        mRelationship.put(READING_SHOW_CARTOON_GESTURE, READING_SHOW_CARTOON);
    }

    @Override
    public boolean handleInput(Context context, UserInput userInput) {
        // A guide input yields true while its record is still false, that is, while the guide has
        // been neither shown nor disabled. This check runs first, so a guide key never reaches the
        // gesture map.
        if (isSuppert(userInput)) {
            return !mRecord.readRecord(userInput);
        } else if (mRelationship.get(userInput) != null) {
            // The gesture counts as learned, so the related guide is recorded as done and will not
            // be shown later.
            disableGuide(mRelationship.get(userInput));
            return false;
        }
        // Reached only for inputs that are neither guide keys nor mapped gestures.
        if (userInput == UserInput.RESTORE_ALL_GUIDES) {
            restoreAllGuides();
        }
        return false;
    }

    private GuideView mShowingGuideView = null;

    @Override
    public View handleInput(final ViewGroup hostView, UserInput userInput) {
        // A guide is already on screen, so the new request is dropped, not queued or stacked.
        if (mShowingGuideView != null) {
            return null;
        }
        // Shows only for a guide key not yet recorded, and only once the book-open count exceeds
        // 5. For example, it can show on the sixth open; on the fifth nothing happens and the
        // record stays false.
        if (isSuppert(userInput) && !mRecord.readRecord(userInput) && ReaderEnv.get()
                .getBookOpenTimes() > 5) {
            // The guide is recorded before it is displayed, so it appears once even if it is
            // dismissed early or the process ends while it is visible.
            mRecord.reflushRecord(userInput, true);
            mShowingGuideView = newGuideView(
                    mRecord.getTipsText(mContext, userInput),
                    mRecord.getTipsIcon(mContext, userInput),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the field re-enables the early return above for later
                            // guides.
                            hostView.removeViewInLayout(mShowingGuideView);
                            mShowingGuideView = null;
                        }
                    });
            mShowingGuideView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch asks the overlay to close; returning false leaves the event
                    // unconsumed.
                    mShowingGuideView.requestDismiss(false);
                    return false;
                }
            });
            mShowingGuideView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    mShowingGuideView.requestDismiss(false);
                    return false;
                }
            });
            hostView.addView(mShowingGuideView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // The show duration is UiUtils.getScaledDuration(2) multiplied by 10.
            mShowingGuideView.showView(UiUtils.getScaledDuration(2) * 10);
            return mShowingGuideView;
        }
        return null;
    }

    /**
     * Linear identity scan over the seven guide keys; enum constants can be compared with ==.
     */
    private boolean isSuppert(UserInput userInput) {
        for (UserInput temp : mUserGuideKeys) {
            if (userInput == temp) {
                return true;
            }
        }
        return false;
    }

    private void disableGuide(UserInput userInput) {
        mRecord.reflushRecord(userInput, true);
    }

    private void restoreAllGuides() {
        mRecord.clearAllRecords(mUserGuideKeys);
    }

    /**
     * Builds a centered white 18sp label with the icon on its left, over the shared tips
     * background, wrapped in a GuideView constructed with onClickTriggered.
     */
    private GuideView newGuideView(String tipsText, Drawable tipsIcon, Runnable onClickTriggered) {
        final DkLabelView textView = new DkLabelView(mContext);
        textView.setText(tipsText);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (tipsIcon != null) {
            // setCompoundDrawables needs bounds to draw a drawable, so the icon is sized to its
            // intrinsic width and height. A null icon leaves the left slot empty.
            tipsIcon.setBounds(0, 0, tipsIcon.getIntrinsicWidth(), tipsIcon.getIntrinsicHeight());
        }
        textView.setCompoundDrawables(tipsIcon, null, null, null);
        textView.setBackgroundResource(R.drawable.general__shared__guide_tips_bg);
        // Padding equals the text size in pixels, so 18sp at a scaled density of 2 gives 36px on
        // every side.
        int padding = Math.round(textView.getTextSize());
        textView.setPadding(padding, padding, padding, padding);
        GuideView guideView = new GuideView(mContext, onClickTriggered);
        guideView.addView(textView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        return guideView;
    }
}
