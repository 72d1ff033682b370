// Stand-in for the DangDang reader SDK: a chapter file of a book and its page numbers.
package com.dangdang.reader.format;

public class Chapter {
    private final String mPath;
    private int mStartPageNum = 0;
    private int mEndPageNum = 0;

    public Chapter(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setStartPageNum(int startPageNum) {
        mStartPageNum = startPageNum;
    }

    public void setEndPageNum(int endPageNum) {
        mEndPageNum = endPageNum;
    }

    public int getStartPageNum() {
        return mStartPageNum;
    }

    public int getEndPageNum() {
        return mEndPageNum;
    }

    public int getPageTotal() {
        return Math.max(0, mEndPageNum - mStartPageNum + 1);
    }
}
