package com.evlerio.core.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class AppUtils {
    /**
     * Returns the activity a context stands on, unwrapping context wrappers; null when it stands
     * on none.
     */
    public static Activity getActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (!(c instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                return null;
            }
            c = base;
        }
        return null;
    }
}
