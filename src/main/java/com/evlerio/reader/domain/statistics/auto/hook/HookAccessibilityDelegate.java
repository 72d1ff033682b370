package com.evlerio.reader.domain.statistics.auto.hook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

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

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        if (mOriginal != null) {
            mOriginal.sendAccessibilityEventUnchecked(host, event);
        } else {
            super.sendAccessibilityEventUnchecked(host, event);
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return mOriginal != null ? mOriginal.dispatchPopulateAccessibilityEvent(host, event) : super.dispatchPopulateAccessibilityEvent(host, event);
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        if (mOriginal != null) {
            mOriginal.onPopulateAccessibilityEvent(host, event);
        } else {
            super.onPopulateAccessibilityEvent(host, event);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        if (mOriginal != null) {
            mOriginal.onInitializeAccessibilityEvent(host, event);
        } else {
            super.onInitializeAccessibilityEvent(host, event);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        if (mOriginal != null) {
            mOriginal.onInitializeAccessibilityNodeInfo(host, info);
        } else {
            super.onInitializeAccessibilityNodeInfo(host, info);
        }
    }

    @Override
    public void addExtraDataToAccessibilityNodeInfo(View host, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        if (mOriginal != null) {
            mOriginal.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
        } else {
            super.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
        }
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return mOriginal != null ? mOriginal.onRequestSendAccessibilityEvent(host, child, event) : super.onRequestSendAccessibilityEvent(host, child, event);
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        return mOriginal != null ? mOriginal.getAccessibilityNodeProvider(host) : super.getAccessibilityNodeProvider(host);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return mOriginal != null ? mOriginal.performAccessibilityAction(host, action, args) : super.performAccessibilityAction(host, action, args);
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
