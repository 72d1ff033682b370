// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.fbreader;

import com.ebook.parselib.bookmodel.BookModel;
import com.ebook.parselib.core.application.ZLApplication;
import com.ebook.parselib.core.util.SystemInfo;
import com.ebook.parselib.service.BookCollectionShadow;

/** The reader application of the engine: the open book model and the view options. */
public class FBReaderApp extends ZLApplication {
    public final SystemInfo SystemInfo;
    public final BookCollectionShadow Collection;
    public final ViewOptions ViewOptions = new ViewOptions();
    public volatile BookModel Model;

    public FBReaderApp(SystemInfo systemInfo, BookCollectionShadow collection) {
        SystemInfo = systemInfo;
        Collection = collection;
    }

    /**
     * The text a footnote id points at: the paragraph of its label (the id may carry a leading
     * "&" or "#"), or "" when the book has no such label.
     */
    public String getFootnoteFullData(String id) {
        BookModel model = Model;
        if (model == null || id == null) {
            return "";
        }
        String key = id;
        while (key.startsWith("&") || key.startsWith("#")) {
            key = key.substring(1);
        }
        BookModel.Label label = model.getLabel(key);
        if (label == null) {
            label = model.getLabel(id);
        }
        if (label == null) {
            return "";
        }
        return model.getTextModel().getParagraphText(label.ParagraphIndex);
    }
}
