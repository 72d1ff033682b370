// Stand-in for the DangDang reader SDK: its native EPUB engine. The DangDang book format cannot be read by this stand-in, so a
// DangDang book does not open (its reader shows the open error); everything else answers for no open book.
package com.dangdang.reader.dread.jni;

import android.graphics.Bitmap;

public class EpubWrap extends BaseJniWarp {
    private static WrapClass sParseParams = null;

    public static synchronized void initParseEngine(WrapClass params) {
        sParseParams = params;
    }

    public static synchronized void destoryData() {
        sParseParams = null;
    }

    /**
     * 0: the book could not be opened.
     */
    public int openFile(String bookPath, int bookType, BookStructHandler handler) {
        return 0;
    }

    /**
     * A message when the book cannot be used; empty when it can.
     */
    public String checkBookValid(String bookPath, int bookType, int checkRet) {
        return "the book format is not supported";
    }

    public void cancelParse() {
    }

    public void clearData() {
    }

    public void resetData() {
    }

    public void setCurDefaultFont(String name, String path, String charset) {
    }

    public void addBasicFont(String name, String path, String charset) {
    }

    public int getPageCount(EPageIndex index, boolean refresh) {
        return 0;
    }

    public int[] getPageStartAndEndIndex(EPageIndex index) {
        return new int[]{0, -1};
    }

    public void getChapterInfo(EPageIndex index, ChaterInfoHandler handler) {
    }

    public void search(EPageIndex index, String keyword, SearchHandler handler) {
    }

    public void drawPage(EPageIndex index, Bitmap bitmap) {
    }

    public String getText(EPageIndex index, int start, int end) {
        return "";
    }

    public ERect[] getSelectedRectsByIndex(EPageIndex index, int start, int end) {
        return new ERect[0];
    }

    public int[] getSelectedStartAndEndIndex(EPageIndex index, EPoint start, EPoint end) {
        return new int[0];
    }

    public ERect[] getWordRectsByPoint(EPageIndex index, EPoint point) {
        return new ERect[0];
    }
}
