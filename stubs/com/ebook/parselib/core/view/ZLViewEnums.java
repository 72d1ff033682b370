// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.view;

public interface ZLViewEnums {
    enum PageIndex {
        previous, current, next;

        public PageIndex getNext() {
            return this == previous ? current : next;
        }

        public PageIndex getPrevious() {
            return this == next ? current : previous;
        }
    }

    enum Direction {
        leftToRight, rightToLeft, up, down
    }

    enum Animation {
        none, curl, slide, shift
    }
}
