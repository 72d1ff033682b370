package com.evlerio.reader.domain.statistics.auto.hook;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.evlerio.reader.domain.statistics.auto.processor.AutoLogProcessor;

/**
 * Sits between a view and its accessibility delegate: a view sends TYPE_VIEW_CLICKED on every click, so the
 * click reaches the auto-log processor; everything is then passed on to the view's own delegate, if any.
 */
public class HookAccessibilityDelegate extends View.AccessibilityDelegate {
    private final AutoLogProcessor mProcessor;
    private final View.AccessibilityDelegate mOriginal;

    private HookAccessibilityDelegate(AutoLogProcessor processor, View.AccessibilityDelegate original) {
        mProcessor = processor;
        mOriginal = original;
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            try {
                mProcessor.onClick(host);
            } catch (Throwable ignore) {
                // logging never breaks a click
            }
        }
        if (mOriginal != null) {
            mOriginal.sendAccessibilityEvent(host, eventType);
        } else {
            super.sendAccessibilityEvent(host, eventType);
        }
    }

    public static class Factory {
        private final AutoLogProcessor mProcessor;

        public Factory(AutoLogProcessor processor) {
            mProcessor = processor;
        }

        /**
         * Hooks the view once; a view already hooked keeps its delegate.
         */
        public void hook(View view) {
            View.AccessibilityDelegate current = view.getAccessibilityDelegate();
            if (current instanceof HookAccessibilityDelegate) {
                return;
            }
            view.setAccessibilityDelegate(new HookAccessibilityDelegate(mProcessor, current));
        }
    }
}
