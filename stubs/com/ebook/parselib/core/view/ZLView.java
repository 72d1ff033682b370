// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.view;

import com.ebook.parselib.ZLAndroidPaintContext;
import com.ebook.parselib.core.application.ZLApplication;
import com.ebook.parselib.text.view.ZLTextPage;

/** A view of the engine: lays pages out and paints them on a paint context. */
public abstract class ZLView implements ZLViewEnums {
    public final ZLApplication Application;

    protected ZLView(ZLApplication application) {
        Application = application;
    }

    /** Lays the page out from its start cursor, filling its areas and end cursor. */
    public abstract void preparePage(ZLAndroidPaintContext context, ZLTextPage page);

    /** Paints a page that preparePage has laid out. */
    public abstract void paint(ZLAndroidPaintContext context, ZLTextPage page);

    /** Paints the current (or the previous/next) page. */
    public abstract void paint(ZLAndroidPaintContext context, PageIndex pageIndex);
}
