// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.config;

import android.content.Context;

/** The engine's options live in memory (ViewOptions); nothing is stored. */
public class ConfigShadow {
    private final Context myContext;

    public ConfigShadow(Context context) {
        myContext = context;
    }

    public Context getContext() {
        return myContext;
    }
}
