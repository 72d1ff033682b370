// Stand-in for the DangDang reader SDK: a book's structure.
package com.dangdang.reader.dread.format;

import java.util.ArrayList;
import java.util.List;

public class Book {
    /** An entry of the table of contents. */
    public static class BaseNavPoint {
        public String lableText = "";
        public String fullSrc = "";
        public String anchor = "";
        public int chapterIndex = 0;
        public final List<BaseNavPoint> subNavPoints = new ArrayList<BaseNavPoint>();
    }
}
