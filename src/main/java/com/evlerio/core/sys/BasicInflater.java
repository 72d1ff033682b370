package com.evlerio.core.sys;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A layout inflater that finds the plain framework views by their short names (as the system's
 * own inflater does) and makes no other changes.
 */
public class BasicInflater extends LayoutInflater {
    private static final String[] PREFIXES = {
            "android.widget.",
            "android.webkit.",
            "android.app."
    };

    public BasicInflater(Context context) {
        super(context);
    }

    protected BasicInflater(LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new BasicInflater(this, newContext);
    }
}
