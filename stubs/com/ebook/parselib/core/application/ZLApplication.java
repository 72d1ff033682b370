// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.application;

import com.ebook.parselib.core.view.ZLView;

/** The engine's application object: one instance, which holds the current view. */
public abstract class ZLApplication {
    private static volatile ZLApplication ourInstance;
    private volatile ZLView myView;

    public static ZLApplication Instance() {
        return ourInstance;
    }

    protected ZLApplication() {
        ourInstance = this;
    }

    public void setView(ZLView view) {
        myView = view;
    }

    public ZLView getCurrentView() {
        return myView;
    }
}
