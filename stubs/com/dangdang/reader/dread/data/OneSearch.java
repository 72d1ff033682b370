// Stand-in for the DangDang reader SDK: one search hit in a chapter.
package com.dangdang.reader.dread.data;

public class OneSearch {
    /** A character index in the chapter. */
    public static class ElementIndex {
        private final int mIndex;

        public ElementIndex(int index) {
            mIndex = index;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    private final ElementIndex mStart;
    private final ElementIndex mEnd;
    private final String mContent;
    private final int mKeywordIndexInContent;

    public OneSearch(int start, int endInclusive, String content, int keywordIndexInContent) {
        mStart = new ElementIndex(start);
        mEnd = new ElementIndex(endInclusive);
        mContent = content;
        mKeywordIndexInContent = keywordIndexInContent;
    }

    public ElementIndex getKeywordStartIndex() {
        return mStart;
    }

    public ElementIndex getKeywordEndIndex() {
        return mEnd;
    }

    public String getContent() {
        return mContent;
    }

    public int getKeywordIndexInContent() {
        return mKeywordIndexInContent;
    }
}
