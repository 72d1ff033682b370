// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.bookmodel;

import com.ebook.parselib.book.Book;
import com.ebook.parselib.formats.BookReadingException;
import com.ebook.parselib.formats.FormatPlugin;
import com.ebook.parselib.text.model.ZLTextModel;

import java.util.HashMap;
import java.util.Map;

/** A read book: its text model, table of contents and link targets (labels). */
public class BookModel {
    public static final class Label {
        public final String ModelId;
        public final int ParagraphIndex;

        public Label(String modelId, int paragraphIndex) {
            ModelId = modelId;
            ParagraphIndex = paragraphIndex;
        }
    }

    public final Book Book;
    public final TOCTree TOCTree = new TOCTree();
    private final ZLTextModel myTextModel;
    private final Map<String, Label> myLabels = new HashMap<String, Label>();
    private final Map<String, String> myFontEntries = new HashMap<String, String>();

    protected BookModel(Book book) {
        Book = book;
        myTextModel = new ZLTextModel(book == null ? "" : book.getPath());
    }

    public static BookModel createModel(Book book, FormatPlugin plugin) throws BookReadingException {
        BookModel model = new BookModel(book);
        plugin.readModel(model);
        return model;
    }

    public ZLTextModel getTextModel() {
        return myTextModel;
    }

    public void addLabel(String id, int paragraphIndex) {
        myLabels.put(id, new Label(null, paragraphIndex));
    }

    public Label getLabel(String id) {
        return myLabels.get(id);
    }

    /** Registers a font family; only the first (regular) file is kept. */
    public void registerFontEntry(String family, Object normal, Object bold, Object italic, Object boldItalic) {
        if (family != null) {
            myFontEntries.put(family, normal == null ? family : String.valueOf(normal));
        }
    }
}
