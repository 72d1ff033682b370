// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.bookmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The table of contents: a tree of titled references to paragraphs. */
public class TOCTree {
    public static final class Reference {
        public final int ParagraphIndex;

        public Reference(int paragraphIndex) {
            ParagraphIndex = paragraphIndex;
        }
    }

    public final TOCTree Parent;
    private final List<TOCTree> mySubtrees = new ArrayList<TOCTree>();
    private String myText;
    private Reference myReference;

    public TOCTree() {
        this(null);
    }

    public TOCTree(TOCTree parent) {
        Parent = parent;
        if (parent != null) {
            parent.mySubtrees.add(this);
        }
    }

    public List<TOCTree> subtrees() {
        return Collections.unmodifiableList(mySubtrees);
    }

    public boolean hasChildren() {
        return !mySubtrees.isEmpty();
    }

    public String getText() {
        return myText;
    }

    public void setText(String text) {
        myText = text;
    }

    public Reference getReference() {
        return myReference;
    }

    public void setReference(int paragraphIndex) {
        myReference = new Reference(paragraphIndex);
    }
}
