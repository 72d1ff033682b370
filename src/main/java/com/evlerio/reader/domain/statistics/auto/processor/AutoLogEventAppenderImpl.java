package com.evlerio.reader.domain.statistics.auto.processor;

import android.view.View;
import android.view.ViewGroup;

import com.evlerio.reader.domain.statistics.auto.hook.HookAccessibilityDelegate;

/**
 * Hooks every view of a tree (the root included) with the factory's delegate. Views get their click
 * listeners after inflation, so all are hooked; only views that are clicked report.
 */
public class AutoLogEventAppenderImpl implements AutoLogEventAppender {
    private final HookAccessibilityDelegate.Factory mFactory;

    public AutoLogEventAppenderImpl(HookAccessibilityDelegate.Factory factory) {
        mFactory = factory;
    }

    @Override
    public void appendToView(View view) {
        if (view == null) {
            return;
        }
        mFactory.hook(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendToView(group.getChildAt(i));
            }
        }
    }
}
