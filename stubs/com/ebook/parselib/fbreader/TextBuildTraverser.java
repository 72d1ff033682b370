// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.fbreader;

import com.ebook.parselib.text.model.ZLTextModel;
import com.ebook.parselib.text.view.ZLTextPosition;
import com.ebook.parselib.text.view.ZLTextView;

/** Collects the text between two positions (both ends included), a line break between paragraphs. */
public class TextBuildTraverser {
    private final ZLTextView myView;
    private final StringBuilder myBuffer = new StringBuilder();

    public TextBuildTraverser(ZLTextView view) {
        myView = view;
    }

    public void traverse(ZLTextPosition from, ZLTextPosition to) {
        ZLTextModel model = myView.getModel();
        if (model == null || from == null || to == null) {
            return;
        }
        int count = model.getParagraphsNumber();
        int lastPara = Math.min(to.getParagraphIndex(), count - 1);
        for (int p = Math.max(0, from.getParagraphIndex()); p <= lastPara; ++p) {
            String text = model.getParagraphText(p);
            int start = p == from.getParagraphIndex() ? Math.max(0, from.getElementIndex()) : 0;
            int end = p == to.getParagraphIndex() ? Math.min(text.length(), to.getElementIndex() + 1) : text.length();
            if (p != from.getParagraphIndex() && myBuffer.length() > 0) {
                myBuffer.append('\n');
            }
            if (start < end) {
                myBuffer.append(text, start, end);
            }
        }
    }

    public String getText() {
        return myBuffer.toString();
    }
}
