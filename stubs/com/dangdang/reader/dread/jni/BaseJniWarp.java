// Stand-in for the DangDang reader SDK: the base of its native wrappers and their value types.
package com.dangdang.reader.dread.jni;

public class BaseJniWarp {
    /** A page of a chapter file. */
    public static class EPageIndex {
        public String filePath = "";
        public int pageIndexInChapter = 0;
    }

    public static class EPoint {
        public float x = 0;
        public float y = 0;
    }

    public static class ERect {
        public float left = 0;
        public float top = 0;
        public float right = 0;
        public float bottom = 0;
    }
}
