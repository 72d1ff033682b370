// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.model;

import java.util.ArrayList;
import java.util.List;

/** The text of a book as a list of paragraphs. */
public class ZLTextModel {
    private final String myId;
    private final List<ZLTextParagraph> myParagraphs = new ArrayList<ZLTextParagraph>();

    public ZLTextModel(String id) {
        myId = id;
    }

    public String getId() {
        return myId;
    }

    public int getParagraphsNumber() {
        return myParagraphs.size();
    }

    public ZLTextParagraph getParagraph(int index) {
        return myParagraphs.get(index);
    }

    public void addParagraph(ZLTextParagraph paragraph) {
        myParagraphs.add(paragraph);
    }

    /** The text of a paragraph; empty for images and page breaks. */
    public String getParagraphText(int index) {
        if (index < 0 || index >= myParagraphs.size()) {
            return "";
        }
        return myParagraphs.get(index).Text;
    }
}
