/*
 * Adapts books read by the EpubWrap native engine to the DkeBook interface so the kernel can lay
 * out, locate and search them. open or openDrm load the chapter and nav point lists and claim a
 * static single-book slot that close releases; a second opener waits up to two seconds, then
 * force-closes the holder. calcChapterPages or parseContent lay out one chapter at a time, first
 * registering a WrapClass that feeds the engine margins, page size, font size and line gap from
 * fields of this book. Flow positions use the chapter index and the engine's character index, with
 * the middle part 0. Many inherited operations return fixed empty values.
 */
package com.evlerio.kernel.ddlib;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dangdang.reader.dread.data.OneSearch;
import com.dangdang.reader.dread.format.Book;
import com.dangdang.reader.dread.jni.ALabelInfo;
import com.dangdang.reader.dread.jni.BaseJniWarp;
import com.dangdang.reader.dread.jni.BookStructHandler;
import com.dangdang.reader.dread.jni.ChaterInfoHandler;
import com.dangdang.reader.dread.jni.DrmWarp;
import com.dangdang.reader.dread.jni.EpubWrap;
import com.dangdang.reader.dread.jni.SearchHandler;
import com.dangdang.reader.dread.jni.WrapClass;
import com.dangdang.reader.format.Chapter;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFindTextSnippet;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkStream;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.epublib.DKEBookInfo;
import com.evlerio.kernel.epublib.DKETocPointWrapper;
import com.evlerio.kernel.epublib.DKFileInfo;
import com.evlerio.kernel.epublib.DkeAudioText;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.kernel.epublib.DkeComicsFrame;
import com.evlerio.kernel.epublib.DkeExerciseFormInfo;
import com.evlerio.kernel.epublib.DkeFuzzyMatchResult;
import com.evlerio.kernel.epublib.DkePage;
import com.evlerio.kernel.epublib.DkeParserOption;
import com.evlerio.kernel.epublib.DkeResourceDescriptor;
import com.evlerio.kernel.epublib.DkeResourceStream;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DdBook extends DkeBook {

    /**
     * Path of the Chinese default font chosen by registerFonts; empty until one is found, and
     * handed to the engine as both default font path and name.
     */
    private String mDdDefaultZh = "";
    private String mTag = "DdBook";
    /**
     * Body font size, kept at 10 or more by setBodyFontSize; the page width is divided by it to
     * get words per line.
     */
    private double mFontSize = 10.0;
    /**
     * Line gap handed to the engine as its page factor.
     */
    private double mLineGap = 1.0;
    /**
     * Created once, on the first layout call, and registered with the parse engine; it reads the
     * current fields of this book each time the engine asks.
     */
    private DdWrapClass mDdParseParams;
    /**
     * Latest option given to calcChapterPages or parseContent; the WrapClass getters dereference
     * it, so they need a layout call to have set it first.
     */
    private DkeParserOption mDkeParseParams;
    /**
     * Result code compared by isFileValid; openDrm passes it to checkBookValid and logs it.
     */
    private int mDdCheckRet;
    /**
     * Set by clearAllParsedPages so that the next layout call resets engine data once before
     * counting pages.
     */
    private boolean mDdReset = false;
    /**
     * Non-null exactly while a book is open; isValid and both open methods test it.
     */
    private EpubWrap mDdEpub;
    private List<Chapter> mDdChapters;
    private List<Book.BaseNavPoint> mDdNavPoints;
    /**
     * Chapter info from parseContent keyed by chapter index, used by getFlowPosition to resolve
     * anchors; emptied with all parsed pages.
     */
    private SparseArray<ChaterInfoHandler> mDdChapterInfoArray;
    /**
     * True when the first cert starts with the trial prefix; a book opened by open leaves it
     * false.
     */
    private boolean mTrial;
    // only one dangdang book may be open at a time
    private static DdBook sDdOpenedBook;

    public DdBook(String bookPath, String extra, Callback callback, byte[][] certs) {
        super(bookPath, extra, callback, certs);
    }

    protected byte[][] onQueryCert() {
        return null;
    }

    protected DkeResourceStream onQueryResource(DkeResourceDescriptor descriptor) {
        return null;
    }

    /**
     * An empty map returns at once. Otherwise picks English and Chinese default fonts, preferring
     * the custom entry over the default one, sets each on the engine, then adds every other
     * existing font file as a basic font with a charset chosen by DkUtils.isZhFont. Map values are
     * parsed as URIs and their paths used. It calls mDdEpub directly, so a book must already be
     * open.
     */
    public void registerFonts(Map<String, String> fonts) {
        if (fonts.isEmpty()) {
            return;
        }
        String customEnPath = findFontPathEn(fonts, "CUSTOM_FONT_EN");
        String defaultEnPath = findFontPathEn(fonts, "DEFAULT_FONT_EN");
        String customZhPath = findFontPathZh(fonts, "CUSTOM_FONT_ZH");
        String defaultZhPath = findFontPathZh(fonts, "DEFAULT_FONT_ZH");
        findFontPath(fonts, "FALLBACK_FONT");
        if (TextUtils.isEmpty(customEnPath)) {
            customEnPath = defaultEnPath;
        }
        String zhFontPath;
        if (TextUtils.isEmpty(customZhPath)) {
            zhFontPath = defaultZhPath;
        } else {
            zhFontPath = customZhPath;
        }
        if (!TextUtils.isEmpty(customEnPath)) {
            mDdEpub.setCurDefaultFont(customEnPath, customEnPath, "DD_CHARSET_ANSI");
        }
        if (!TextUtils.isEmpty(zhFontPath)) {
            mDdEpub.setCurDefaultFont(zhFontPath, zhFontPath, "DD_CHARSET_DEFAULT");
            mDdDefaultZh = zhFontPath;
        }
        for (Map.Entry<String, String> entry : fonts.entrySet()) {
            String fontName = entry.getKey();
            if (TextUtils.isEmpty(fontName)) {
                continue;
            }
            String fontPath = Uri.parse(entry.getValue()).getPath();
            File fontFile = new File(fontPath);
            if (!fontFile.exists()) {
                continue;
            }
            // Fonts already set as defaults are skipped so they are not added twice; they are
            // skipped only when the path strings match exactly.
            if (TextUtils.equals(customEnPath, fontPath) || TextUtils.equals(zhFontPath, fontPath)) {
                continue;
            }

            mDdEpub.addBasicFont(fontName, fontFile.getAbsolutePath(), DkUtils.isZhFont(fontPath) ? "DD_CHARSET_DEFAULT" : "DD_CHARSET_ANSI");
        }
    }

    public DKETocPointWrapper getTocRootEx() {
        // A new wrapper with no parent each call, built from the nav point list captured at open.
        return new DdTocPointWrapper(null, mDdNavPoints);
    }

    /**
     * Asks the engine for the page's first and last character indexes and makes the end exclusive
     * by adding 1. Example: a page covering indexes 120 to 359 gives positions 120 and 360 in that
     * chapter.
     */
    public DkePage getPageOfChapterEx(long chapterIndex, long pageIndex) {
        Chapter chapter = mDdChapters.get((int) chapterIndex);
        int[] pageRange = mDdEpub.getPageStartAndEndIndex(DdHelper.newPageIndex(chapter, pageIndex));
        return new DdPage(mDdEpub, chapter, pageIndex, new DkFlowPosition(chapterIndex, 0, pageRange[0]), new DkFlowPosition(chapterIndex, 0, pageRange[1] + 1));
    }

    public boolean isValid() {
        return mDdEpub != null;
    }

    public boolean isFileValid() {
        return mDdCheckRet != 4101;
    }

    /**
     * The password is ignored. Under the class lock, if another book holds the slot it waits up to
     * 2 s for that book's close to notify, then closes it by force. Only on success does this book
     * take the slot and its chapter lists; on failure mDdEpub stays null, so isValid reports
     * false.
     */
    public void open(String bookPath, String password) {
        if (mDdEpub != null) {
            Debugger.get().printLine(LogLevel.INFO, this.mTag, "the book(%s) is already opened", this);
            return;
        }
        synchronized (DdBook.class) {
            if (sDdOpenedBook != null) {
                Debugger.get().printLine(LogLevel.WARNING, this.mTag, "the book(%s) is waiting for %s closed", this, DdBook.sDdOpenedBook);
                try {
                    // wait releases the class lock, letting the holder's close run and call
                    // notify; an interrupt or timeout falls through to the re-check below.
                    DdBook.class.wait(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (sDdOpenedBook != null) {
                    Debugger.get().printLine(LogLevel.ERROR, this.mTag, "the book(%s) is waiting for %s closed for 2s, force close it!", this, DdBook.sDdOpenedBook);
                    // Calling close on the other book re-enters the class lock, which Java
                    // monitors allow; close clears the slot itself, and the assignment below
                    // covers the case where that book's close returns early.
                    sDdOpenedBook.close();
                    sDdOpenedBook = null;
                }
            }
            EpubWrap epubWrap = new EpubWrap();
            BookStructHandler bookStructHandler = new BookStructHandler();
            // open uses mode 1 and openDrm mode 2; here a nonzero result is taken as success.
            int openFileResult = epubWrap.openFile(bookPath, 1, bookStructHandler);
            if (openFileResult != 0) {
                DdBook.sDdOpenedBook = this;
                mDdEpub = epubWrap;
                mDdChapters = bookStructHandler.getChapterList();
                mDdNavPoints = bookStructHandler.getNavPointList();
                // Sized to the chapter count, since parseContent stores one entry per chapter
                // index.
                mDdChapterInfoArray = new SparseArray<>(mDdChapters.size());
                Debugger.get().printLine(LogLevel.INFO, this.mTag, "book(%s) opened", this);
            } else {
                Debugger.get().printLine(LogLevel.INFO, this.mTag, "failed to open book(%s), ret=%d", this, openFileResult);
            }
        }
    }

    /**
     * Returns 0 on every path; callers learn the outcome from isValid. Needs at least two
     * non-empty certs: the first, read as UTF-8 text, marks a trial when it starts with the trial
     * prefix, and the second is encrypted and used to set up the book key before the engine is
     * touched. It then follows the same single-book hand-off as open, plus a validity check.
     */
    public long openDrm(String bookPath, String password, byte[][] certs) {
        if (mDdEpub != null) {
            Debugger.get().printLine(LogLevel.INFO, this.mTag, "the book(%s) is already opened", this);
        } else if (certs != null && certs.length >= 2 && certs[0].length >= 1 && certs[1].length >= 1) {
            // Stays true if the cert text cannot be decoded, so the book is then treated as a
            // trial.
            boolean isTrial = true;

            try {
                String certInfo = new String(certs[0], "utf-8");
                isTrial = certInfo.startsWith("dangdang-cert://trial");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            DrmWarp drmWarp = DrmWarp.getInstance();
            drmWarp.enCrypt(certs[1]);
            if (!drmWarp.initBookKey(bookPath, drmWarp.getEnCryptData(), "", false)) {
                Debugger.get().printLine(LogLevel.INFO, mTag, "failed to open the book(%s), initBookKey returns error", this);
                return 0L;
            }
            synchronized (DdBook.class) {
                if (sDdOpenedBook != null) {
                    Debugger.get().printLine(LogLevel.WARNING, mTag, "the book(%s) is waiting for %s closed", this, sDdOpenedBook);
                    try {
                        DdBook.class.wait(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (sDdOpenedBook != null) {
                        Debugger.get().printLine(LogLevel.ERROR, mTag, "the book(%s) is waiting for %s closed for 2s, force close it!", this, sDdOpenedBook);
                        sDdOpenedBook.close();
                        sDdOpenedBook = null;
                    }
                }
                EpubWrap epubWrap = new EpubWrap();
                BookStructHandler bookStructHandler = new BookStructHandler();
                // A non-empty message aborts: parsing is cancelled and engine data destroyed
                // before returning, and the slot is not taken.
                String checkMsg = epubWrap.checkBookValid(bookPath, 2, mDdCheckRet);
                if (!checkMsg.isEmpty()) {
                    Debugger.get().printLine(LogLevel.INFO, mTag, "failed to open book(%s), checkRet=%d, checkMsg=%s", this, mDdCheckRet, checkMsg);
                    epubWrap.cancelParse();
                    EpubWrap.destoryData();
                    return 0L;
                }
                int openFileResult = epubWrap.openFile(bookPath, 2, bookStructHandler);
                if (openFileResult != 0) {
                    sDdOpenedBook = this;
                    mDdEpub = epubWrap;
                    mTrial = isTrial;
                    mDdChapters = bookStructHandler.getChapterList();
                    mDdNavPoints = bookStructHandler.getNavPointList();
                    mDdChapterInfoArray = new SparseArray<>(mDdChapters.size());
                    Debugger.get().printLine(LogLevel.INFO, mTag, "book(%s) opened", this);
                } else {
                    Debugger.get().printLine(LogLevel.INFO, mTag, "failed to open book(%s), openRet=%d", this, openFileResult);
                }
            }
        } else {
            Debugger.get().printLine(LogLevel.INFO, mTag, "failed to open book(%s), the cert is invalid", this);
        }
        return 0L;
    }

    public long openInc(String bookPath, String[] chapterPaths, String s1, String s2, String s3, boolean flag) {
        return 0L;
    }

    /**
     * Clears engine data first, then under the class lock frees the slot and wakes one waiting
     * opener only if this book holds it. mDdEpub is nulled last, so isValid turns false and a
     * second close returns at once.
     */
    public void close() {
        if (mDdEpub == null) {
            return;
        }
        mDdEpub.clearData();
        synchronized (DdBook.class) {
            if (sDdOpenedBook == this) {
                sDdOpenedBook = null;
                DdBook.class.notify();
            }
            Debugger.get().printLine(LogLevel.INFO, mTag, "book(%s) closed", this);
            mDdEpub = null;
        }
    }

    protected long getTocRoot() {
        return 0L;
    }

    public void setBodyFontSize(double fontSize) {
        // Sizes below 10 are raised to 10; for example 8.5 becomes 10.0 while 14 stays 14.
        mFontSize = Math.max(10.0, fontSize);
    }

    public void setBodyFontFamily(String fontFamily, int charset) {

    }

    public void setTabStop(double tabStop) {

    }

    public void setLineGap(double lineGap) {
        // Not clamped; the engine reads it through getPageFactor on the next layout.
        mLineGap = lineGap;
    }

    public void resetAllTextColor() {

    }

    public void redirectChapter(String chapterId, String uri) {

    }

    public void setFirstLineIndent(double indent) {

    }

    public void setParaSpacing(double spacing) {

    }

    public long renderImage(String imagePath, DkFlowRenderOption option, DkBox srcBox, DkBox dstBox, int width, int height) {
        return 0L;
    }

    public int getLayoutType() {
        return 0;
    }

    public int getWritingMode() {
        return 0;
    }

    protected long getPageOfChapter(long chapterIndex, long pageIndex) {
        return 0L;
    }

    protected long getPage(long pageIndex) {
        return 0L;
    }

    public long getLeadingChapterIndex() {
        return 0L;
    }

    public long getComicsFrameCount() {
        return 0L;
    }

    public long getChapterIndexOfFrame(long frameIndex) {
        return -1L;
    }

    public DkeComicsFrame getComicsFrame(long frameIndex) {
        return null;
    }

    public int getChapterType(long chapterIndex) {
        return 1;
    }

    protected long getChapterSize(long chapterIndex) {
        return 0L;
    }

    public long getChapterPackSize(long chapterIndex) {
        return 0L;
    }

    public DkeResourceDescriptor getChapterResource(long chapterIndex) {
        return null;
    }

    public String getChapterPackUri(long chapterIndex) {
        return "";
    }

    public String getChapterId(long chapterIndex) {
        // The chapter path serves as its id, and getChapterIndex maps it back.
        return mDdChapters.get((int) chapterIndex).getPath();
    }

    /**
     * Linear scan by path; returns the first matching index, or -1 when none matches.
     */
    public long getChapterIndex(String chapterId) {
        for (int i = 0; i < mDdChapters.size(); i++) {
            if (TextUtils.equals(mDdChapters.get(i).getPath(), chapterId)) {
                return i;
            }
        }
        return -1L;
    }

    public long getChapterIndexByUri(String uri) {
        return 0L;
    }

    public long getChapterCount() {
        return mDdChapters.size();
    }

    public long getPageCountOfChapter(long chapterIndex) {
        return mDdChapters.get((int) chapterIndex).getPageTotal();
    }

    public long getPageCount() {
        return 0L;
    }

    public DkStream getMediaStream(long chapterIndex, String path) {
        return null;
    }

    public DkStream getFileStream(String path) {
        return null;
    }

    public long[] getChapterOffsetRange(long chapterIndex) {
        return new long[]{0L, 0L};
    }

    public long[] getByteOffsetRange(DkFlowPosition startPos, DkFlowPosition endPos) {
        return new long[]{0L, 0L};
    }

    public DkFlowPosition[] getFlowPositionRange(long startChapter, long startOffset, long endChapter, long endOffset) {
        // Only the chapter indexes carry over; offsets are dropped and both positions sit at atom
        // 0.
        return new DkFlowPosition[]{new DkFlowPosition(startChapter, 0L, 0L), new DkFlowPosition(endChapter, 0L, 0L)};
    }

    /**
     * Lays out one chapter and returns each page's starting character index in page order, so the
     * array length is the page count. The option is stored first because the WrapClass getters
     * read it while the engine lays out. Example: pages starting at 0, 412 and 830 give {0, 412,
     * 830}.
     */
    public long[] calcChapterPages(DkeParserOption option) {
        mDkeParseParams = option;
        if (mDdParseParams == null) {
            mDdParseParams = new DdWrapClass();
            EpubWrap.initParseEngine(mDdParseParams);
        }
        // A reset pending from clearAllParsedPages is applied once, before counting, so pages are
        // recomputed with current settings.
        if (mDdReset) {
            mDdEpub.resetData();
            mDdReset = false;
        }
        Chapter chapterInfo = mDdChapters.get((int) option.mChapterIndex);
        BaseJniWarp.EPageIndex pageIndex = DdHelper.newPageIndex(chapterInfo, 0L);
        int totalPages = mDdEpub.getPageCount(pageIndex, false);
        // Page numbers on the Chapter run from 1 to the count just computed.
        chapterInfo.setStartPageNum(1);
        chapterInfo.setEndPageNum(totalPages);
        // A count of zero gives an empty array and no further engine calls.
        long[] pageOffsets = new long[totalPages];
        for (int i = 0; i < pageOffsets.length; i++) {
            int[] pageRange = mDdEpub.getPageStartAndEndIndex(DdHelper.newPageIndex(chapterInfo, i));
            pageOffsets[i] = pageRange[0];
        }
        return pageOffsets;
    }

    /**
     * Same layout steps as calcChapterPages, but returns the page count and caches the chapter's
     * info for anchor lookups instead of computing page offsets.
     */
    public long parseContent(DkeParserOption option) {
        mDkeParseParams = option;
        if (mDdParseParams == null) {
            mDdParseParams = new DdWrapClass();
            EpubWrap.initParseEngine(mDdParseParams);
        }
        if (mDdReset) {
            mDdEpub.resetData();
            mDdReset = false;
        }
        Chapter chapterInfo = mDdChapters.get((int) option.mChapterIndex);
        BaseJniWarp.EPageIndex pageIndex = DdHelper.newPageIndex(chapterInfo, 0L);
        int totalPages = mDdEpub.getPageCount(pageIndex, false);
        chapterInfo.setStartPageNum(1);
        chapterInfo.setEndPageNum(totalPages);
        ChaterInfoHandler chaterInfoHandler = new ChaterInfoHandler();
        mDdEpub.getChapterInfo(pageIndex, chaterInfoHandler);
        // Replaces any earlier entry for this chapter.
        mDdChapterInfoArray.put((int) option.mChapterIndex, chaterInfoHandler);
        return totalPages;
    }

    public void clearAllParsedPages() {
        // Only marks the reset, which the next layout call performs. Anchor info is dropped now,
        // so getFlowPosition falls back until chapters are parsed again.
        mDdReset = true;
        mDdChapterInfoArray.clear();
    }

    public void clearChapterData(long chapterIndex) {

    }

    public long updateByteOffset(String chapterId, long byteOffset, String oldRevision, String newRevision) {
        // Offsets come back unchanged whatever the revisions.
        return byteOffset;
    }

    /**
     * Resolves an anchor from chapter info cached by parseContent. If the chapter was not parsed
     * or the anchor is unknown, it returns the start of chapter 0, not of the requested chapter.
     */
    public DkFlowPosition getFlowPosition(long chapterIndex, String anchor) {
        ChaterInfoHandler chaterInfoHandler = mDdChapterInfoArray.get((int) chapterIndex);
        ALabelInfo labelInfo = chaterInfoHandler == null ? null : chaterInfoHandler.getLableInfoByAnchor(anchor);
        if (labelInfo != null) {
            return new DkFlowPosition(chapterIndex, 0, labelInfo.getStartIndex());
        }
        return new DkFlowPosition(0, 0, 0);
    }

    public DkFlowPosition getFlowPositionByLink(String chapterId, String link) {
        return new DkFlowPosition();
    }

    public boolean isComicsChapter(long chapterIndex) {
        return false;
    }

    public boolean hasAudioText() {
        return false;
    }

    public boolean isDrmChapter(long chapterIndex) {
        // For a non-trial book every chapter counts as DRM; for a trial book none does.
        return !mTrial;
    }

    public boolean isDrmResource(String path) {
        return true;
    }

    public DkeAudioText[] getAudioTexts(long chapterIndex) {
        return new DkeAudioText[0];
    }

    public DkeExerciseFormInfo[] getExerciseForms(long chapterIndex) {
        return new DkeExerciseFormInfo[0];
    }

    public boolean isLinear() {
        return false;
    }

    public int getFootnoteAppearanceType() {
        return 0;
    }

    public String getBookId() {
        return "";
    }

    public String getBookRevision() {
        return "";
    }

    public void getBookCover(DKFileInfo fileInfo) {

    }

    public void getBookInfo(DKEBookInfo bookInfo) {

    }

    public String[] getFontFamilies() {
        return new String[0];
    }

    public String getChapterTextOfRange(DkFlowPosition startPos, DkFlowPosition endPos) {
        return "";
    }

    public DkeFuzzyMatchResult fuzzyMatch(String text, DkFlowPosition position, String context) {
        return new DkeFuzzyMatchResult();
    }

    public DkeResourceDescriptor getResource(String path) {
        return null;
    }

    public DkeResourceDescriptor[] getAllResources() {
        return new DkeResourceDescriptor[0];
    }

    /**
     * Scans from the start chapter to the last, one engine search per chapter, and returns flat
     * pairs: entry 2k is a match start and 2k+1 its exclusive end. It stops once maxCount matches
     * are collected. Example: maxCount 2 with matches at 10-14 and 50-54 gives [10, 15, 50, 55]. A
     * negative maxCount makes the list constructor throw.
     */
    public DkFlowPosition[] findTextInBook(DkFlowPosition startPos, String keyword, int maxCount) {
        ArrayList<DkFlowPosition> positions = new ArrayList<>(maxCount);
        for (int i = (int) startPos.mChapterIndex; i < mDdChapters.size(); i++) {
            Chapter chapter = mDdChapters.get(i);
            SearchHandler searchHandler = new SearchHandler(keyword);
            mDdEpub.search(DdHelper.newPageIndex(chapter, 0L), keyword, searchHandler);
            for (OneSearch oneSearch : searchHandler.getSearchs()) {
                // the start offset only limits matches in the starting chapter
                if (i > startPos.mChapterIndex || oneSearch.getKeywordStartIndex().getIndex() >= startPos.mAtomIndex) {
                    positions.add(new DkFlowPosition(i, 0, oneSearch.getKeywordStartIndex().getIndex()));
                    positions.add(new DkFlowPosition(i, 0, oneSearch.getKeywordEndIndex().getIndex() + 1));
                }
                // each match adds a start and an end position
                if (positions.size() / 2 >= maxCount) {
                    return positions.toArray(new DkFlowPosition[0]);
                }
            }
        }
        return positions.toArray(new DkFlowPosition[0]);
    }

    /**
     * Searches the whole chapter again and takes the match whose start equals the position's atom
     * index. Match offsets are within the snippet text, with the end exclusive at start plus
     * keyword length; a keyword of length 3 at offset 7 gives 7 and 10. With no such match an
     * empty snippet comes back.
     */
    public DkFindTextSnippet getFindTextSnippet(DkFlowPosition position, String keyword, int snippetLength) {
        DkFindTextSnippet dkFindTextSnippet = new DkFindTextSnippet();
        Chapter chapter = mDdChapters.get((int) position.mChapterIndex);
        SearchHandler searchHandler = new SearchHandler(keyword);
        mDdEpub.search(DdHelper.newPageIndex(chapter, 0L), keyword, searchHandler);
        for (OneSearch oneSearch : searchHandler.getSearchs()) {
            if (oneSearch.getKeywordStartIndex().getIndex() == position.mAtomIndex) {
                dkFindTextSnippet.mSnippetText = oneSearch.getContent();
                dkFindTextSnippet.mMatchStartPos = oneSearch.getKeywordIndexInContent();
                dkFindTextSnippet.mMatchEndPos = oneSearch.getKeywordIndexInContent() + keyword.length();
                return dkFindTextSnippet;
            }
        }
        return new DkFindTextSnippet();
    }

    /**
     * Layout parameters the native engine pulls while parsing; each getter reads the enclosing
     * book's current fields, so changes to font size, line gap or the parser option take effect on
     * the next layout.
     */
    private class DdWrapClass extends WrapClass {
        private DdWrapClass() {
        }

        public float getMarginLeft() {
            return mDkeParseParams.mPaddingBox.mX0;
        }

        public float getMarginTop() {
            return mDkeParseParams.mPaddingBox.mY0;
        }

        public int getDefaultLineWordNum() {
            // Page width over font size, rounded; width 600 and size 16 give 37.5, which rounds to
            // 38.
            return (int) Math.round(getScreenWidth() / mFontSize);
        }

        public float getMarginBottom() {
            // Gap between the page box bottom and the padding box bottom, e.g. 800 - 760 = 40; the
            // left and top margins use padding coordinates directly.
            return mDkeParseParams.mPageBox.mY1 - mDkeParseParams.mPaddingBox.mY1;
        }

        public int getForeColor() {
            return Color.BLACK;
        }

        public int getBgColor() {
            return Color.WHITE;
        }

        public boolean isPadScreenIsLarge() {
            return false;
        }

        public int getLineWordNum() {
            return getDefaultLineWordNum();
        }

        public String getRulePath() {
            return "";
        }

        public String getDictPath() {
            return "";
        }

        public String getDefaultFontPath() {
            // Path and name are both the Chinese default path, empty until registerFonts finds
            // one.
            return DdBook.this.mDdDefaultZh;
        }

        public String getDefaultFontName() {
            return DdBook.this.mDdDefaultZh;
        }

        public String getHyphenPath() {
            return "";
        }

        public String getCssPath() {
            return "";
        }

        public float getPageFactor() {
            return (float) mLineGap;
        }

        public int getScreenWidth() {
            // Width and height are the page box's right and bottom edges truncated to int, which
            // equal its size when the box starts at 0.
            return (int) mDkeParseParams.mPageBox.mX1;
        }

        public int getScreenHeight() {
            return (int) mDkeParseParams.mPageBox.mY1;
        }
    }

}
