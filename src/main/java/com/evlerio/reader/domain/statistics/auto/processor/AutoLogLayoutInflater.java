package com.evlerio.reader.domain.statistics.auto.processor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;

/**
 * An activity's layout inflater that hands every inflated tree to the auto-log appender. It keeps the
 * original inflater's factories (so themed and compat views inflate as before) and, like the platform's own
 * inflater, finds bare view names in android.widget, android.webkit and android.app.
 */
public class AutoLogLayoutInflater extends LayoutInflater {
    private static final String[] sClassPrefixList = {
            "android.widget.",
            "android.webkit.",
            "android.app."
    };

    private final AutoLogEventAppender mAppender;

    public AutoLogLayoutInflater(LayoutInflater original, Context newContext, AutoLogEventAppender appender) {
        super(original, newContext);
        mAppender = appender;
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new AutoLogLayoutInflater(this, newContext, mAppender);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : sClassPrefixList) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // tries the next package
            }
        }
        return super.onCreateView(name, attrs);
    }

    @Override
    public View inflate(XmlPullParser parser, ViewGroup root, boolean attachToRoot) {
        View view = super.inflate(parser, root, attachToRoot);
        if (mAppender != null) {
            mAppender.appendToView(view);
        }
        return view;
    }
}
