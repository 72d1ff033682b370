// Stand-in for the DangDang reader SDK: the chapters and the table of contents of an opened book.
package com.dangdang.reader.dread.jni;

import com.dangdang.reader.dread.format.Book;
import com.dangdang.reader.format.Chapter;

import java.util.ArrayList;
import java.util.List;

public class BookStructHandler {
    private final List<Chapter> mChapters = new ArrayList<Chapter>();
    private final List<Book.BaseNavPoint> mNavPoints = new ArrayList<Book.BaseNavPoint>();

    public List<Chapter> getChapterList() {
        return mChapters;
    }

    public List<Book.BaseNavPoint> getNavPointList() {
        return mNavPoints;
    }
}
