package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Routes what the user does (an {@link UserInput}) to the listeners, the highest priority first:
 * the first listener that takes an input may show a tip view for it in the host view group. The
 * usage guides ({@link UserGuideManager}) are always listening.
 */
public class DkTipManager extends UserInputFeature {
    public enum UserInput {
        CREATE_BOOK_CATEGORY,
        DO_BOOK_MARK,
        DO_BOOK_MARK_GESTURE,
        DO_BOOK_MARK_GESTURE_START,
        SHOW_BOOK_NAVIGATION,
        SHOW_BOOK_NAVIGATION_GESTURE,
        SEEK_READING_BRIGHTNESS,
        SEEK_READING_BRIGHTNESS_GESTURE,
        READING_SHOW_OPTION,
        READING_FAST_OPERATION,
        READING_FAST_OPERATION_GESTURE,
        READING_SHOW_CARTOON,
        READING_SHOW_CARTOON_GESTURE,
        RESTORE_ALL_GUIDES
    }

    private static class Entry {
        final UserInputListener mListener;
        final int mPriority;

        Entry(UserInputListener listener, int priority) {
            mListener = listener;
            mPriority = priority;
        }
    }

    private final ViewGroup mViewGroup;
    private final List<Entry> mListeners = new ArrayList<>();

    public DkTipManager(Context context, ViewGroup viewGroup) {
        mViewGroup = viewGroup;
        addUserInputListener(new UserGuideManager(context), 0);
    }

    @Override
    public ViewGroup getViewGroup() {
        return mViewGroup;
    }

    @Override
    public void addUserInputListener(UserInputListener listener, int priority) {
        if (listener == null) {
            return;
        }
        mListeners.add(new Entry(listener, priority));
        Collections.sort(mListeners, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Integer.compare(b.mPriority, a.mPriority);
            }
        });
    }

    @Override
    public void userInput(Context context, UserInput userInput) {
        for (Entry entry : new ArrayList<>(mListeners)) {
            if (entry.mListener.handleInput(context, userInput)) {
                if (mViewGroup == null || entry.mListener.handleInput(mViewGroup, userInput) != null) {
                    return;
                }
            }
        }
    }

    @Override
    public void showView(View view) {
        if (mViewGroup != null && view != null && view.getParent() == null) {
            mViewGroup.addView(view);
        }
    }
}
