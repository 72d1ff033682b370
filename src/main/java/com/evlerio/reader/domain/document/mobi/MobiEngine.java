/*
 * Wraps a text-layout engine for MOBI books behind a process-wide singleton. It opens a book into
 * a BookModel, lays the view's text model out into pages, paints pages onto bitmaps, and maps
 * touch points and character anchors to text regions, links, rectangles and text. One CustomView,
 * built on a MobiFBReaderApp whose ViewOptions CustomViewOptions edits, serves layout, hit
 * testing, search and text extraction. Page layout is incremental: typesetting2 and preTypesetting
 * append each page's end position to a MobiTypesettingContext, and later requests reuse or extend
 * that record. Typesetting and drawing need a text model set with setModel; openMobi only builds
 * the BookModel.
 */
package com.evlerio.reader.domain.document.mobi;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.mobilib.DkmBook;
import com.evlerio.kernel.mobilib.DkmPage;
import com.evlerio.kernel.mobilib.MobiFBModel;
import com.evlerio.kernel.mobilib.MobiZLViewWidget;
import com.evlerio.reader.ReaderEnv;
import com.ebook.parselib.ZLAndroidPaintContext;
import com.ebook.parselib.book.Book;
import com.ebook.parselib.book.BookUtil;
import com.ebook.parselib.bookmodel.BookModel;
import com.ebook.parselib.config.ConfigShadow;
import com.ebook.parselib.core.application.ZLApplication;
import com.ebook.parselib.core.filesystem.ZLFile;
import com.ebook.parselib.core.image.ZLFileImageProxy;
import com.ebook.parselib.core.image.ZLImage;
import com.ebook.parselib.core.image.ZLStreamImage;
import com.ebook.parselib.core.util.SystemInfo;
import com.ebook.parselib.core.view.SelectionCursor;
import com.ebook.parselib.core.view.ZLView;
import com.ebook.parselib.data.SearchTextMatch;
import com.ebook.parselib.data.ZLPageResult;
import com.ebook.parselib.fbreader.FBReaderApp;
import com.ebook.parselib.fbreader.FBView;
import com.ebook.parselib.fbreader.TextBuildTraverser;
import com.ebook.parselib.formats.FormatPlugin;
import com.ebook.parselib.formats.PluginCollection;
import com.ebook.parselib.image.ZLAndroidImageManager;
import com.ebook.parselib.image.ZLBitmapImage;
import com.ebook.parselib.library.ZLAndroidLibrary;
import com.ebook.parselib.service.BookCollectionShadow;
import com.ebook.parselib.text.model.ZLTextModel;
import com.ebook.parselib.text.view.ZLTextElement;
import com.ebook.parselib.text.view.ZLTextElementArea;
import com.ebook.parselib.text.view.ZLTextFixedPosition;
import com.ebook.parselib.text.view.ZLTextHyperlink;
import com.ebook.parselib.text.view.ZLTextHyperlinkRegionSoul;
import com.ebook.parselib.text.view.ZLTextPage;
import com.ebook.parselib.text.view.ZLTextPosition;
import com.ebook.parselib.text.view.ZLTextRegion;
import com.ebook.parselib.text.view.ZLTextSelection;
import com.ebook.parselib.text.view.ZLTextWord;
import com.ebook.parselib.text.view.ZLTextWordCursor;
import com.ebook.parselib.text.view.ZLTextWordRegionSoul;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MobiEngine implements Singleton{

    /**
     * Holds the single engine. startup overwrites it on every call, and get fills it only while it
     * is still empty.
     */
    private static final SingletonWrapper<MobiEngine> sWrapper = new SingletonWrapper<MobiEngine>();

    private ConfigShadow myConfig;
    private ZLAndroidLibrary myLibrary;
    public Context mContext;
    public MobiFBReaderApp app;
    public MobiZLViewWidget mobiZLViewWidget;
    /**
     * The one view shared by layout, hit testing, search and text extraction.
     */
    public CustomView customView;
    /**
     * Matches from the last search, handed out in slices by searchSpliceResult. It is cleared
     * whenever the model changes or the book is closed.
     */
    private ArrayList<SearchTextMatch> searchTextMatchesCache = new ArrayList<SearchTextMatch>();
    private CustomViewOptions customViewOptions;
    private ArrayList<DkmPage> dkmPages = new ArrayList<DkmPage>();
    /**
     * Model of the book last opened by openMobi, read by getHyperlinkCharAnchor to resolve link
     * targets. It is null before opening, after close, or when opening failed.
     */
    private BookModel mBookModel = null;

    /**
     * The cast requires the context to be an Application. The app must exist before CustomView,
     * which is built on it, and the view is then attached to the app so each refers to the other.
     */
    protected MobiEngine(Context context, ReaderEnv readerEnv) {
        myConfig = new ConfigShadow(context);
        new ZLAndroidImageManager();
        myLibrary = new ZLAndroidLibrary((Application) context);

        mContext = context;
        app = new MobiFBReaderApp(context);
        mobiZLViewWidget = new MobiZLViewWidget();
        customView = new CustomView(app);
        app.setView(customView);
        customViewOptions = new CustomViewOptions();
    }

    public CustomViewOptions getCustomViewOptions() {
        return customViewOptions;
    }

    /**
     * Cached search matches belong to the previous model, so they are dropped before the view
     * switches over.
     */
    public void setModel(ZLTextModel model) {
        searchTextMatchesCache.clear();
        customView.setModel(model);
    }

    /**
     * Counts the paragraphs of the model currently set on the view, so it needs a model from
     * setModel; after close the view's model is null.
     */
    public int getParaLength() {
        return customView.getModel().getParagraphsNumber();
    }

    public void gotoPage(int jumppage) {
        customView.gotoPage(jumppage);
    }

    public boolean isFirstPageAnchor(MobiPageAnchor firstPageAnchor) {
        int paraIndex = firstPageAnchor.getStartAnchor().getParaIndex();
        int elementIndex = firstPageAnchor.getStartAnchor().getElementIndex();
        int charIndex = firstPageAnchor.getStartAnchor().getCharIndex();
        return false;
    }

    public boolean isLastPageAnchor(MobiPageAnchor lastPageAnchor) {
        return false;
    }

    /**
     * Turns an anchor range into one rectangle per laid-out element area on the page that lies
     * between the two anchors, both ends included. Each rectangle takes XStart/XEnd horizontally
     * and YRealStart/YEnd vertically. The page must already be laid out, such as the page drawPage
     * stores in its result. An empty array comes back when no area lies in the range.
     */
    public Rect[] getTextRect(MobiTextAnchor textAnchor, ZLTextPage page) {
        MobiCharAnchor startAnchor = textAnchor.getStartAnchor();
        MobiCharAnchor endAnchor = textAnchor.getEndAnchor();

        int startParaIndex = startAnchor.getParaIndex();
        int startElementIndex = startAnchor.getElementIndex();
        int startCharIndex = startAnchor.getCharIndex();
        int endParaIndex = endAnchor.getParaIndex();
        int endElementIndex = endAnchor.getElementIndex();
        int endCharIndex = endAnchor.getCharIndex();

        ZLTextFixedPosition start = new ZLTextFixedPosition(startParaIndex, startElementIndex, startCharIndex);
        ZLTextFixedPosition end = new ZLTextFixedPosition(endParaIndex, endElementIndex, endCharIndex);
        ArrayList<ZLTextElementArea> zlTextElementAreas = customView.getSelectionArea(page, start, end);
        Rect[] result = new Rect[zlTextElementAreas.size()];
        for (int i = 0; i < zlTextElementAreas.size(); i++) {
            Rect rect = new Rect();
            rect.left = zlTextElementAreas.get(i).XStart;
            rect.right = zlTextElementAreas.get(i).XEnd;
            rect.top = zlTextElementAreas.get(i).YRealStart;
            rect.bottom = zlTextElementAreas.get(i).YEnd;
            result[i] = rect;
        }
        return result;
    }

    /**
     * Resolves a touch to the word under it. Any region found at the point counts, but only a word
     * region yields an anchor, placed at the word's first element with char index 0; other regions
     * and misses give null.
     */
    public MobiCharAnchor hitText(Point point, ZLTextPage page) {
        int x = point.x;
        int y = point.y;
        ZLTextRegion region = customView.findRegion(x, y,
                ZLTextRegion.AnyRegionFilter, page);
        if (region == null) {
            return null;
        }

        final ZLTextRegion.Soul soul = region.getSoul();
        if (soul instanceof ZLTextWordRegionSoul) {
            ZLTextWord word = ((ZLTextWordRegionSoul) soul).Word;
            int paraIndex = soul.ParagraphIndex;
            int elementIndex = soul.StartElementIndex;
            return new MobiCharAnchor(paraIndex, elementIndex, 0);
        }
        return null;
    }

    public String getFootnoteContent(String footnoteId) {
        return app.getFootnoteFullData(footnoteId);
    }

    /**
     * Maps a link target id to the start of the labelled paragraph (element 0, char 0). It reads
     * mBookModel, so it needs a book opened with openMobi and not yet closed.
     */
    public MobiCharAnchor getHyperlinkCharAnchor(String id) {
        int paraIndex = mBookModel.getLabel(id).ParagraphIndex;
        return new MobiCharAnchor(paraIndex, 0, 0);
    }

    /**
     * Finds a hyperlink within maxSelectionDistance of the point. The cast relies on
     * HyperlinkFilter matching only hyperlink regions. Links of Type 1 or 3 are returned; Type 2
     * is left to hitFootnote, and any other type or a miss gives null.
     */
    public ZLTextHyperlink hitHyperlink(Point point, ZLTextPage page) {
        int x = point.x;
        int y = point.y;
        ZLTextRegion region = customView.findRegion(x, y,
                customView.maxSelectionDistance(), ZLTextRegion.HyperlinkFilter, page);
        if (region != null) {
            ZLTextHyperlinkRegionSoul soul = (ZLTextHyperlinkRegionSoul) region.getSoul();
            ZLTextHyperlink hyperlink = soul.Hyperlink;
            if (hyperlink.Type == 1 || hyperlink.Type == 3) {
                return hyperlink;
            }
        }
        return null;
    }

    /**
     * Runs the same search as hitHyperlink but returns the whole region, and only when the link's
     * Type is 2, so the two methods split hyperlink hits between them.
     */
    public ZLTextRegion hitFootnote(Point point, ZLTextPage page) {
        int x = point.x;
        int y = point.y;
        ZLTextRegion region = customView.findRegion(x, y,
                customView.maxSelectionDistance(), ZLTextRegion.HyperlinkFilter, page);
        boolean isFootnote = false;
        if (region != null) {
            ZLTextHyperlink hyperlink = ((ZLTextHyperlinkRegionSoul) region.getSoul()).Hyperlink;
            if (hyperlink.Type == 2) {
                isFootnote = true;
            }
        }
        return isFootnote ? region : null;
    }

    /**
     * A fresh selection is built on every call, so nothing carries over from an earlier touch;
     * CustomView.startHit does the placement.
     */
    public Pair<ZLTextPosition,ZLTextPosition> hitText2(Point point, ZLTextPage page) {
        ZLTextSelection selection = new ZLTextSelection(customView);
        return customView.startHit(point,page,selection);
    }

    public MobiCharAnchor getCharAnchorFormPosition(ZLTextPosition position) {
        int paragraphIndex = position.getParagraphIndex();
        int elementIndex = position.getElementIndex();
        int charIndex = position.getCharIndex();
        return new MobiCharAnchor(paragraphIndex,elementIndex,charIndex);
    }

    /**
     * Binary search over areas[left, right) for the area at exactly the given position, returning
     * its index or -1. The areas must be in reading order. left is raised to 0 and right cut to
     * the list size, so left -3 and right 20 on ten areas search indices 0 to 9.
     */
    public int binaryZLTextElementArea(ArrayList<ZLTextElementArea> areas, int left, int right, int paraIndex, int elementIndex, int charIndex) {
        if (left <= 0) {
            left = 0;
        }
        if (areas.size() < right) {
            right = areas.size();
        }
        while (left < right) {
            final int middle = (left + right) / 2;
            ZLTextElementArea area = areas.get(middle);
            ZLTextElement zlTextElement = area.getElement();
            int areaParaIndex = area.ParagraphIndex;
            int areaElementIndex = area.ElementIndex;
            int areaCharIndex = area.CharIndex;
            // 文字元素按段内偏移比较
            if (zlTextElement instanceof ZLTextWord) {
                areaElementIndex = ((ZLTextWord) zlTextElement).getParagraphOffset();
            }
            // A target before the middle area drops the upper half and one strictly after it drops
            // the lower half; neither means all three indices match.
            if (isBefore(paraIndex, elementIndex, charIndex, areaParaIndex, areaElementIndex, areaCharIndex)) {
                right = middle;
            } else if (isAfterBoundary(paraIndex, elementIndex, charIndex, areaParaIndex, areaElementIndex, areaCharIndex)) {
                left = middle + 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /**
     * Counts the pages typed so far, which is the book's page count only once context.isTypesetted
     * is true.
     */
    public int getTotalPage(MobiTypesettingContext context) {
        return context.mTypesettedPageCount;
    }

    /**
     * Finds the page holding the request's reference position, moved by mPageOffset pages,
     * typesetting only as far as needed, and writes its start and end into request.mResult.
     * context.mPagePositions[k][0] is the end of page k counted from 1, and entry 0 is the book
     * start, so the page at 0-based index i spans entries i and i+1. Positions keep only paragraph
     * and element, so both result char indices are 0. Some out-of-range requests return early and
     * leave mResult untouched.
     */
    public synchronized void typesetting2(MobiLayoutParams mobiLayoutParams, MobiTypesettingRequest request, MobiTypesettingContext context) {
        int height = mobiLayoutParams.mPageHeight;
        int width = mobiLayoutParams.mPageWidth;
        // The geometry covers the page size with zero margins. The paint context gets no canvas
        // and only feeds typePage for layout.
        ZLAndroidPaintContext.Geometry geometry = new ZLAndroidPaintContext.Geometry(width,
                height, width, height, 0, 0);
        ZLAndroidPaintContext zlAndroidPaintContext = new ZLAndroidPaintContext(null, null, geometry, 0);

        int startParaIndex2 = 0;
        int startElementIndex2 = 0;
        int endParaIndex2 = 0;
        int endElementIndex2 = 0;
        // Negative reference indices are raised to 0, so the search starts no earlier than the
        // book start.
        int refParaIndex = Math.max(request.mPageAnchor.mRefParaIndex, 0);
        int refElementIndex = Math.max(request.mPageAnchor.mRefElementIndex, 0);
        int refCharIndex = Math.max(request.mPageAnchor.mRefCharIndex, 0);
        int pageOffset = (int) request.mPageAnchor.mPageOffset;
        // 每页的结束位置按 (段落 << 32 | 元素) 存入mPagePositions
        if (context.mTypesettedPageCount <= 0) {
            context.mPagePositions[context.mTypesettedPageCount] = new long[1];
            context.mPagePositions[context.mTypesettedPageCount][0] = 0;
            ZLTextPage zlTextPage = null;
            ZLPageResult result;
            boolean hasFind = false;
            // Types pages one by one, each after the previous result's page (none for the first).
            // It stops when the book ends or a page's end lies after the reference, which leaves
            // that page as the last one typed.
            do {
                context.mTypesettedPageCount++;
                result = new ZLPageResult();
                customView.typePage(zlAndroidPaintContext, result, zlTextPage);
                ZLTextWordCursor currentStartCursor = result.page.getStartCursor();
                ZLTextWordCursor currentEndCursor = result.page.getEndCursor();
                int currentEndParaIndex = currentEndCursor.getParagraphIndex();
                int currentEndParaElementIndex = currentEndCursor.getElementIndex();

                context.mPagePositions[context.mTypesettedPageCount] = new long[1];
                // Packs the paragraph into the high 32 bits and the element into the low 32.
                // Paragraph 3, element 17 gives 3 × 2^32 + 17, and the decoding below takes
                // (int)(pos >> 32) = 3 and (int) pos = 17.
                context.mPagePositions[context.mTypesettedPageCount][0] = ((long) currentEndParaIndex) << 32 | currentEndParaElementIndex;
                zlTextPage = result.page;
                hasFind = result.isEnd;
                // Doubling once the count reaches the last slot keeps index count + 1 writable for
                // the next page. The temporary array only supplies the new length.
                if (context.mTypesettedPageCount >= context.mPagePositions.length - 1) {
                    long[][] newmPagePositions = new long[context.mPagePositions.length << 1][];
                    context.mPagePositions = Arrays.copyOf(context.mPagePositions, newmPagePositions.length);
                }

                // On the last page the array is trimmed to count + 1 entries, so its length then
                // equals the number of recorded boundaries.
                if (result.isEnd) {
                    context.isTypesetted = true;
                    context.mPagePositions = Arrays.copyOf(context.mPagePositions, context.mTypesettedPageCount + 1);
                }
                // True when the reference lies strictly before this page's end, that is, inside
                // this page or an earlier one.
                boolean isTimeAfter = isBefore(refParaIndex, refElementIndex, refCharIndex, currentEndParaIndex, currentEndParaElementIndex, 0);
                if (hasFind || isTimeAfter) {
                    break;
                }
            } while (true);

            // With no offset, the answer is the last page typed, the one holding the reference.
            if (pageOffset == 0) {
                startParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount - 1][0] >> 32);
                startElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount - 1][0]);
                endParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount][0] >> 32);
                endElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount][0]);
            } else if (pageOffset < 0) {
                if (context.mTypesettedPageCount - 1 + pageOffset < 0) {
                    startParaIndex2 = 0;
                    startElementIndex2 = 0;
                    endParaIndex2 = 0;
                    endElementIndex2 = 0;
                } else {
                    startParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount - 1 + pageOffset][0] >> 32);
                    startElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount - 1 + pageOffset][0]);
                    endParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount + pageOffset][0] >> 32);
                    endElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount + pageOffset][0]);
                }
            } else if (pageOffset > 0) {
                // Nothing lies beyond a fully typeset book, so the request ends without a result.
                if (context.isTypesetted) {
                    return;
                }
                boolean flag = false;
                // Types up to pageOffset further pages, stopping early at the book's end, and
                // answers with the last one typed.
                do {
                    ZLPageResult result2 = new ZLPageResult();
                    context.mTypesettedPageCount++;
                    customView.typePage(zlAndroidPaintContext, result2, zlTextPage);
                    int currentEndParaIndex = result2.page.getEndCursor().getParagraphIndex();
                    int currentEndParaElementIndex = result2.page.getEndCursor().getElementIndex();
                    long ll = ((long) currentEndParaIndex) << 32 | currentEndParaElementIndex;
                    zlTextPage = result2.page;
                    flag = result2.isEnd;
                    context.mPagePositions[context.mTypesettedPageCount] = new long[1];
                    context.mPagePositions[context.mTypesettedPageCount][0] = ll;
                    if (context.mTypesettedPageCount >= context.mPagePositions.length - 1) {
                        long[][] newmPagePositions = new long[context.mPagePositions.length << 1][];
                        context.mPagePositions = Arrays.copyOf(context.mPagePositions, newmPagePositions.length);
                    }
                    if (result2.isEnd) {
                        context.isTypesetted = true;
                        context.mPagePositions = Arrays.copyOf(context.mPagePositions, context.mTypesettedPageCount + 1);
                    }
                    pageOffset--;
                    if (flag || pageOffset <= 0) {
                        break;
                    }
                } while (true);
                startParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount - 1][0] >> 32);
                startElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount - 1][0]);
                endParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount][0] >> 32);
                endElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount][0]);
            }
        } else {
            // The end of the last page typed so far.
            long pos = context.mPagePositions[context.mTypesettedPageCount][0];
            int endParaIndex = (int) (pos >> 32);
            int endElementIndex = (int) pos;
            // True when the reference is at or beyond the end of the last typeset page. Typing
            // then resumes from that end (unless the book is fully typeset) rather than searching
            // the pages already known.
            boolean isTimeAfter = !isBefore(refParaIndex, refElementIndex, refCharIndex, endParaIndex, endElementIndex, 0);

            if (isTimeAfter) {
                // 如果查找的element所在段落或者章节还没有渲染
                ZLTextPage prevPage = customView.createEmptyPage();
                prevPage.moveEndCursor(endParaIndex, endElementIndex, 0);
                ZLPageResult result3;
                //实时渲染的时只回去查找到需要的那个page即可，不需要把所有的page信息都去计算
                int pageCount = pageOffset;
                // isPrevPara records whether the page typed just before already passed the
                // reference; from then on each new page uses up one step of pageCount. With offset
                // 2 the loop stops two pages after the page holding the reference. With offset 0
                // or below it stops at that page.
                boolean isPrevPara = false;
                // A fully typeset book has no page after its last one: nothing more is typed, and
                // the last page is taken as the one holding the reference.
                if (!context.isTypesetted) {
                    do {
                        result3 = new ZLPageResult();
                        customView.typePage(zlAndroidPaintContext, result3, prevPage);
                        context.mTypesettedPageCount++;
                        int paraIndex = result3.page.getEndCursor().getParagraphIndex();
                        int elementIndex = result3.page.getEndCursor().getElementIndex();
                        prevPage = result3.page;
                        context.mPagePositions[context.mTypesettedPageCount] = new long[1];
                        context.mPagePositions[context.mTypesettedPageCount][0] = ((long) paraIndex) << 32 | elementIndex;
                        if (isPrevPara) {
                            pageCount--;
                        }
                        isPrevPara = isBefore(refParaIndex, refElementIndex, refCharIndex, paraIndex, elementIndex, 0);
                        if (context.mTypesettedPageCount >= context.mPagePositions.length - 1) {
                            long[][] newmPagePositions = new long[context.mPagePositions.length << 1][];
                            context.mPagePositions = Arrays.copyOf(context.mPagePositions, newmPagePositions.length);
                        }
                        if (result3.isEnd) {
                            context.isTypesetted = true;
                            context.mPagePositions = Arrays.copyOf(context.mPagePositions, context.mTypesettedPageCount + 1);
                        }
                    } while (!result3.isEnd && !(isPrevPara && pageCount <= 0));
                }
                // A negative offset counts back from the last page typed. With 10 pages and offset
                // -1, entries 8 and 9 give page 9.
                if (pageOffset < 0) {
                    startParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount + pageOffset - 1][0] >> 32);
                    startElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount + pageOffset - 1][0]);
                    endParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount + pageOffset][0] >> 32);
                    endElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount + pageOffset][0]);
                } else {
                    // Otherwise the last page typed is the answer: the one the offset led to, or
                    // the final page of a fully typeset book.
                    startParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount - 1][0] >> 32);
                    startElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount - 1][0]);
                    endParaIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount][0] >> 32);
                    endElementIndex2 = (int) (context.mPagePositions[context.mTypesettedPageCount][0]);
                }
            } else {
                //当前请求的内容，已经渲染完成
                int index = context.binarySearchZLTextPage(refParaIndex, refElementIndex, refCharIndex);
                // index2 is read as a 0-based page index, so it spans entries index2 and index2 +
                // 1.
                int index2 = index + pageOffset;
                if (index2 > context.mTypesettedPageCount - 1 && !context.isTypesetted) {
                    // 如果没有完全渲染完成，index2 > context.mTypesettedPageCount - 1表示找的位置+offset后接着找
                    int paraIndex = endParaIndex;
                    int elementIndex = endElementIndex;
                    int charIndex = 0;
                    // This is the number of pages still needed to make index2 the last one typed.
                    // With 6 pages typed, index 4 and offset 3, index2 is 7 and 7 - 6 + 1 = 2 more
                    // pages are typed, leaving 8.
                    int toComputeNum = index2 - context.mTypesettedPageCount + 1;
                    ZLTextPage tempPage = customView.createEmptyPage();
                    tempPage.moveEndCursor(paraIndex, elementIndex, charIndex);
                    ZLPageResult result2 = null;
                    boolean flag = false;
                    do {
                        result2 = new ZLPageResult();
                        customView.typePage(zlAndroidPaintContext, result2, tempPage);
                        context.mTypesettedPageCount++;
                        result2.page.getStartCursor();
                        int currentEndParaIndex = result2.page.getEndCursor().getParagraphIndex();
                        int currentEndParaElementIndex = result2.page.getEndCursor().getElementIndex();
                        long ll = ((long) currentEndParaIndex) << 32 | currentEndParaElementIndex;
                        tempPage = result2.page;
                        flag = result2.isEnd;
                        context.mPagePositions[context.mTypesettedPageCount] = new long[1];
                        context.mPagePositions[context.mTypesettedPageCount][0] = ll;
                        if (context.mTypesettedPageCount >= context.mPagePositions.length - 1) {
                            long[][] newmPagePositions = new long[context.mPagePositions.length << 1][];
                            context.mPagePositions = Arrays.copyOf(context.mPagePositions, newmPagePositions.length);
                        }
                        toComputeNum--;
                        if (result2.isEnd) {
                            context.isTypesetted = true;
                            context.mPagePositions = Arrays.copyOf(context.mPagePositions, context.mTypesettedPageCount + 1);
                        }
                    } while (!flag && toComputeNum > 0);
                }
                // A target before the book start, or past its end once everything is typed,
                // returns without a result.
                if (index2 < 0 || index2 > context.mTypesettedPageCount - 1) {
                    return;
                }
                startParaIndex2 = (int) (context.mPagePositions[index2][0] >> 32);
                startElementIndex2 = (int) (context.mPagePositions[index2][0]);
                endParaIndex2 = (int) (context.mPagePositions[index2 + 1][0] >> 32);
                endElementIndex2 = (int) (context.mPagePositions[index2 + 1][0]);
            }
        }

        request.mResult.mStartParaIndex = startParaIndex2;
        request.mResult.mStartElementIndex = startElementIndex2;
        request.mResult.mStartCharIndex = 0;
        request.mResult.mEndParaIndex = endParaIndex2;
        request.mResult.mEndElementIndex = endElementIndex2;
        request.mResult.mEndCharIndex = 0;
    }

    /**
     * Types exactly one page after the last recorded end. On an empty context the first page's
     * start (paragraph 0, element 0) is recorded first, as typesetting2 does.
     */
    public synchronized void preTypesetting(MobiTypesettingContext context) {
        int startParaIndex = 0;
        int startElementIndex = 0;
        if (context.mTypesettedPageCount <= 0) {
            context.mPagePositions[0] = new long[1];
        }

        // If the last recorded end cannot be read, the exception is dropped and typing starts at
        // paragraph 0, element 0.
        try {
            long pos = context.mPagePositions[context.mTypesettedPageCount][0];
            startParaIndex = (int) (pos >> 32);
            startElementIndex = (int) pos;
        } catch (Exception e) {

        }
        // An empty page ending at the recorded end is handed to typePage as the previous page.
        ZLTextPage tempPage = customView.createEmptyPage();
        tempPage.moveEndCursor(startParaIndex, startElementIndex, 0);

        context.mTypesettedPageCount++;
        ZLPageResult result2 = new ZLPageResult();
        // Uses the view's own paint context, not a separate canvas-less one as typesetting2 does.
        customView.typePage(customView.getContext(), result2, tempPage);

        int endParaIndex = result2.page.getEndCursor().getParagraphIndex();
        int endElementIndex = result2.page.getEndCursor().getElementIndex();
        // Tracks how far paragraphs are typed. At the book's end it is set to the model's full
        // paragraph count.
        context.mTypesettedParaCount = endParaIndex;
        context.mPagePositions[context.mTypesettedPageCount] = new long[1];
        context.mPagePositions[context.mTypesettedPageCount][0] = ((long) endParaIndex) << 32 | endElementIndex;
        if (context.mTypesettedPageCount >= context.mPagePositions.length - 1) {
            long[][] newmPagePositions = new long[context.mPagePositions.length << 1][];
            context.mPagePositions = Arrays.copyOf(context.mPagePositions, newmPagePositions.length);
        }

        if (result2.isEnd) {
            context.isTypesetted = true;
            context.mTypesettedParaCount = customView.getModel().getParagraphsNumber();
            context.mPagePositions = Arrays.copyOf(context.mPagePositions, context.mTypesettedPageCount + 1);
        }
    }

    public ZLTextPage getEmptyPage() {
        return customView.createEmptyPage();
    }

    /**
     * Lays out and paints the page that begins at the given start position onto the bitmap,
     * through the application's current view. The geometry is the bitmap's full size with zero
     * margins. preparePage runs before paint so the page has content to draw. The laid-out page
     * goes into result for later hit tests and rectangles. With no current view, nothing is drawn
     * and result is left unset.
     */
    public synchronized void drawPage(Bitmap bitmap, int startParaIndex, int startElementIndex, int startCharIndex, int endParaIndex, int endElementIndex, int endCharIndex, MobiSingleTypesettingResult result) {
        ZLView currentZlView = ZLApplication.Instance().getCurrentView();
        if (currentZlView == null) {
            return;
        }
        ZLTextPage page = customView.createEmptyPage();
        (page).moveStartCursor(startParaIndex, startElementIndex, startCharIndex);
        Canvas canvas = new Canvas(bitmap);
        ZLAndroidPaintContext.Geometry geometry = new ZLAndroidPaintContext.Geometry(bitmap.getWidth(),
                bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        ZLAndroidPaintContext context = new ZLAndroidPaintContext(null, canvas, geometry, 0);
        currentZlView.preparePage(context, page);
        currentZlView.paint(context, page);
        result.setPage(page);
    }

    public String getOriginalTextContent(MobiCharAnchor start, MobiCharAnchor end) {
        return customView.getOriginalTextContent(start,end);
    }
    /**
     * Hands out the next i cached matches and removes them from the cache, so repeated calls page
     * through one search. removeAll drops every cached match equal to a returned one. An empty
     * cache gives an empty list.
     */
    public synchronized ArrayList<SearchTextMatch> searchSpliceResult(int i) {
        ArrayList<SearchTextMatch> matches = new ArrayList<SearchTextMatch>();
        if (searchTextMatchesCache.size() > 0) {
            matches.addAll(searchTextMatchesCache.subList(0, Math.min(i, searchTextMatchesCache.size())));
            searchTextMatchesCache.removeAll(matches);
        }
        return matches;
    }

    /**
     * Replaces the cache with a fresh search. The list returned is the cache itself, so later
     * searchSpliceResult calls remove entries from it.
     */
    public synchronized ArrayList<SearchTextMatch> search(String text, boolean isMatchCase) {
        searchTextMatchesCache = customView.search(text, isMatchCase);
        return searchTextMatchesCache;
    }

    /**
     * Replaces any engine already held. The context must be an Application for the constructor's
     * cast.
     */
    public static void startup(Context context, ReaderEnv readerEnv) {
        sWrapper.set(new MobiEngine(context, readerEnv));
    }

    public static MobiEngine get() {
        // Started with the app's environment on first use when the app did not start it.
        if (sWrapper.get() == null) {
            // The second check under the class lock stops a caller that waited on the lock from
            // starting the engine a second time.
            synchronized (MobiEngine.class) {
                if (sWrapper.get() == null) {
                    startup(com.evlerio.reader.DkApp.get(), ReaderEnv.get());
                }
            }
        }
        return sWrapper.get();
    }

    /**
     * Points both the temporary and the network cache directories at the context's cache
     * directory.
     */
    public static class Info implements SystemInfo {

        public Context context;

        public Info(Context context) {
            this.context = context;
        }

        @Override
        public String tempDirectory() {
            return context.getCacheDir().getPath();
        }

        @Override
        public String networkCacheDirectory() {
            return context.getCacheDir().getPath();
        }
    }

    /**
     * Opens the file into a BookModel and links it into the app, a MobiFBModel, a fresh DkmBook
     * and mBookModel; the result carries only that DkmBook. If openBook returns null, null is
     * stored in each place. The view's text model is not set here; setModel does that.
     */
    public MobiOpenResult openMobi(String path, MobiOpenParams params) {
        MobiOpenResult mobiOpenResult = new MobiOpenResult();
        File f = new File(path);
        MobiFBModel mobiFBModel = new MobiFBModel();
        DkmBook dkmBook = new DkmBook();
        BookModel bookModel = openBook(f, mContext, dkmBook);
        app.Model = bookModel;
        mobiFBModel.bookModel = bookModel;
        dkmBook.mobiFBModel = mobiFBModel;
        mobiOpenResult.dkmBook = dkmBook;
        mBookModel = bookModel;
        return mobiOpenResult;
    }

    /**
     * Fills book.fbBook with metadata read by the plugin chosen for the path. getPlugin runs
     * outside the try, so a failed lookup still throws. A failure while reading leaves book.fbBook
     * as it was.
     */
    public DkmBook readMetainfo(String path, MobiOpenParams params, DkmBook book) {
        Info info = new Info(params.context);
        Book fbBook = new Book(-0x01, path, null, null, null);
        FormatPlugin plugin = getPlugin(info, fbBook);
        try {
            plugin.readMetainfo(fbBook);
            book.fbBook = fbBook;
        } catch (Throwable e) {
            // 读取失败时返回未填充元信息的book
        }
        return book;
    }
    
    /**
     * Clears the search cache, the book model held here and in the app, and the view's cursor
     * manager and model. Model-dependent calls then need a new openMobi and setModel.
     */
    public void close(){
        searchTextMatchesCache.clear();
        mBookModel = null;
        customView.clearCursorManager();
        customView.setModel(null);
        app.Model = null;
    }

    /**
     * Builds the model, then reads metadata into book.fbBook. Any Exception gives null. Other
     * Throwables keep what was built: if readMetainfo fails that way, the model is returned with
     * book.fbBook unset; if createModel fails, the result is null.
     */
    public static BookModel openBook(File f, Context context, DkmBook book) {
        Info info = new Info(context);
        Book fbBook = new Book(-0x01, f.getPath(), null, null, null);
        FormatPlugin plugin = getPlugin(info, fbBook);
        BookModel model = null;
        try {
            model = BookModel.createModel(fbBook, plugin);
            plugin.readMetainfo(fbBook);
            book.fbBook = fbBook;
        } catch (Exception e) {
            return null;
        } catch (Throwable e) {
            // 其余错误时返回已创建的model
        }
        return model;
    }

    /**
     * Reads the cover through the format plugin, first resolving a file proxy (synchronising it if
     * needed) to its real image. A stream image is decoded with BitmapFactory and a bitmap image
     * is returned directly. Other image kinds, no cover, or any Exception give null.
     */
    public static Bitmap readCover(String path,
                                   Context context) {
        try {
            Info info = new Info(context);
            Book fbBook = new Book(-0x01, path, null, null, null);
            FormatPlugin plugin = getPlugin(info, fbBook);
            ZLImage image = plugin.readCover(ZLFile.createFileByPath(fbBook.getPath()));
            if (image == null) {
                return null;
            } else {
                Bitmap bitmap = null;
                if (image instanceof ZLFileImageProxy) {
                    final ZLFileImageProxy imageProxy = (ZLFileImageProxy) image;
                    if (!imageProxy.isSynchronized()) {
                        imageProxy.synchronize();
                    }
                    image = imageProxy.getRealImage();
                }
                if (image instanceof ZLStreamImage) {
                    bitmap = BitmapFactory.decodeStream(((ZLStreamImage) image).inputStream());
                }
                if (image instanceof ZLBitmapImage) {
                    bitmap = ((ZLBitmapImage) image).getBitmap();
                }
                return bitmap;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void registerFonts(Map<String, String> fontFamily) {
        for (Map.Entry<String, String> entry : fontFamily.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            File file = new File(Uri.parse(entry.getValue()).getPath());
            file.exists();
        }

        String fontPathEnCustom = findFontPathEn(fontFamily, "CUSTOM_FONT_EN");
        String fontPathEnDefault = findFontPathEn(fontFamily, "DEFAULT_FONT_EN");
        String fontPathZhCustom = findFontPathZh(fontFamily, "CUSTOM_FONT_ZH");
        String fontPathZhDefault = findFontPathZh(fontFamily, "DEFAULT_FONT_ZH");
        String fontPathFallback = findFontPath(fontFamily, "FALLBACK_FONT");
    }

    /**
     * Keeps the path only when DkUtils.isZhFont does not class it as a Chinese font; otherwise the
     * result is empty.
     */
    protected static String findFontPathEn(Map<String, String> fontFamily, String key) {
        String path = findFontPath(fontFamily, key);
        return DkUtils.isZhFont(path) ? "" : path;
    }

    /**
     * Keeps the path only when DkUtils.isZhFont classes it as a Chinese font; otherwise the result
     * is empty.
     */
    protected static String findFontPathZh(Map<String, String> fontFamily, String key) {
        String path = findFontPath(fontFamily, key);
        return DkUtils.isZhFont(path) ? path : "";
    }

    protected static String findFontPath(Map<String, String> fontFamily, String key) {
        String font = fontFamily.get(key);
        if (font == null) {
            return "";
        }
        File file = new File(Uri.parse(font).getPath());
        if (!file.exists()) {
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * Any Exception from the lookup is rethrown wrapped in a RuntimeException, so callers need not
     * declare it.
     */
    public static FormatPlugin getPlugin(Info info, Book book) {
        PluginCollection col = PluginCollection.Instance(info);
        try {
            return BookUtil.getPlugin(col, book);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when the first position (para, element, char) is at or after the second, compared field
     * by field in that order. It is the exact negation of isBefore.
     */
    public boolean isAfter(int elementParaIndex, int elementElementIndex, int elementCharIndex, int paraIndex, int elementIndex, int charIndex) {
        boolean ret = (elementParaIndex > paraIndex)
                || (elementParaIndex == paraIndex && elementElementIndex > elementIndex)
                || (elementParaIndex == paraIndex && elementElementIndex == elementIndex && elementCharIndex >= charIndex);

        return ret;
    }

    /**
     * True when the first position is strictly before the second. (2, 4, 9) is before (2, 5, 0),
     * since elements decide once paragraphs tie.
     */
    public boolean isBefore(int elementParaIndex, int elementElementIndex, int elementCharIndex, int paraIndex, int elementIndex, int charIndex) {
        boolean ret = elementParaIndex < paraIndex
                || (elementParaIndex == paraIndex && elementElementIndex < elementIndex)
                || (elementParaIndex == paraIndex && elementElementIndex == elementIndex && elementCharIndex < charIndex);
        return ret;
    }

    /**
     * The strictly-after counterpart of isAfter. For equal positions such as (2, 5, 0) and (2, 5,
     * 0), isAfter is true but this and isBefore are both false, which is how
     * binaryZLTextElementArea detects a match.
     */
    public boolean isAfterBoundary(int elementParaIndex, int elementElementIndex, int elementCharIndex, int paraIndex, int elementIndex, int charIndex) {
        boolean ret = (elementParaIndex > paraIndex)
                || (elementParaIndex == paraIndex && elementElementIndex > elementIndex)
                || (elementParaIndex == paraIndex && elementElementIndex == elementIndex && elementCharIndex > charIndex);
        return ret;
    }

    /**
     * Sets layout defaults on the shared ViewOptions at construction. The line space value 20 uses
     * the scale of setLineGap, where a gap of 2.0 becomes 20.
     */
    public class MobiFBReaderApp extends FBReaderApp {
        public MobiFBReaderApp(Context context) {
            super(new Info(context), new BookCollectionShadow());

            ViewOptions.getTextStyleCollection().getBaseStyle().AlignmentOption.setValue(4);
            ViewOptions.getTextStyleCollection().getBaseStyle().LineSpaceOption.setValue(20);
            ViewOptions.getTextStyleCollection().getBaseStyle().FontSizeOption.setValue(40);
            ViewOptions.TwoColumnView.setValue(false);
        }
    }

    /**
     * Each setter writes straight into the app's ViewOptions, which later layout reads. Pages
     * already recorded in a typesetting context are not touched here.
     */
    public class CustomViewOptions {
        public void setFontSize(final int fontSize) {
            MobiEngine.this.app.ViewOptions.getTextStyleCollection().getBaseStyle().FontSizeOption.setValue(fontSize);
        }

        /**
         * The indent is truncated to an int, so 2.9 becomes 2.
         */
        public void setFirstLineIndent(double firstLineIndent) {
            MobiEngine.this.app.ViewOptions.getTextStyleCollection().getBaseStyle().FirstLineIndent.setValue((int) firstLineIndent);
        }

        /**
         * Example: left 10 against 16 gives 16, and top 20 plus 8 gives 28.
         */
        public void setOutPadding(Rect padding, Rect extPadding) {
            //左右取较大边距，上下边距相加
            MobiEngine.this.app.ViewOptions.LeftMargin.setValue(padding.left > extPadding.left ? padding.left : extPadding
                    .left);
            MobiEngine.this.app.ViewOptions.RightMargin.setValue(padding.right > extPadding
                    .right ? padding.right : extPadding.right);
            MobiEngine.this.app.ViewOptions.TopMargin.setValue(padding.top + extPadding
                    .top);
            MobiEngine.this.app.ViewOptions.BottomMargin.setValue(padding.bottom + extPadding.bottom);
        }

        /**
         * The value is stored scaled by 10 and truncated, so 1.5 becomes 15 and 1.25 becomes 12.
         */
        public void setLineGap(double lineGap) {
            MobiEngine.this.app.ViewOptions.getTextStyleCollection().getBaseStyle().LineSpaceOption.setValue((int) (lineGap * 10));
        }

        /**
         * Uses the same ×10 scaling as setLineGap, so 0.5 becomes 5.
         */
        public void setParaSpacing(double paraSpacing) {
            MobiEngine.this.app.ViewOptions.getTextStyleCollection().getBaseStyle().ParaSpaceOption.setValue((int) (paraSpacing * 10));
        }

        /**
         * Registers the custom Chinese font path with the book model and makes it the base font
         * family. When that key is missing, its file is absent or it is classed as non-Chinese,
         * the empty string is passed instead.
         */
        public void setFont(Map<String, String> fontFamily, BookModel bookModel) {
            String fontPathEnCustom = findFontPathEn(fontFamily, "CUSTOM_FONT_EN");
            String fontPathEnDefault = findFontPathEn(fontFamily, "DEFAULT_FONT_EN");
            String fontPathZhCustom = findFontPathZh(fontFamily, "CUSTOM_FONT_ZH");
            String fontPathZhDefault = findFontPathZh(fontFamily, "DEFAULT_FONT_ZH");
            String fontPathFallback = findFontPath(fontFamily, "FALLBACK_FONT");
            bookModel.registerFontEntry(fontPathZhCustom, null, null, null, null);
            MobiEngine.this.app.ViewOptions.getTextStyleCollection().getBaseStyle().FontFamilyOption.setValue(fontPathZhCustom);
        }

        /**
         * The colour pages are painted with (ARGB); 0 keeps the engine's default.
         */
        public void setTextColor(int argb) {
            MobiEngine.this.app.ViewOptions.setTextColor(argb);
        }

        public void setChsToCht(boolean isChsToCht) {
            MobiEngine.this.app.ViewOptions.setChsToCht(isChsToCht);
        }

        /**
         * Makes the same option change as setChsToCht, then calls checkCursorManager on the view.
         */
        public void checkChsToCht(boolean isChsToCht) {
            MobiEngine.this.app.ViewOptions.setChsToCht(isChsToCht);
            MobiEngine.this.customView.checkCursorManager();
        }
    }

    /**
     * FBView bound to the engine's app, adding the hit, selection-area and text extraction helpers
     * the engine calls.
     */
    public class CustomView extends FBView {
        public CustomView(FBReaderApp application) {
            super(application);
        }

        @Override
        protected void moveSelectionCursorTo(SelectionCursor.Which cursor, int x, int y, ZLTextPage page, ZLTextSelection selection) {
            // Lifts the moving cursor by half the base font size: if getFontSize() returns 40, y
            // moves up 20 pixels. startHit uses the same lift.
            selection.setCursorInMovement(cursor, x, y - getTextStyleCollection().getBaseStyle().getFontSize() / 2);
        }

        /**
         * Starts the selection half a font size above the touch. When a selection cursor is found
         * (distance limit Float.MAX_VALUE), it moves that cursor to the same point, then returns
         * the selection's start and end positions.
         */
        public Pair<ZLTextPosition ,ZLTextPosition> startHit(Point point, ZLTextPage page, ZLTextSelection selection) {
            int mode = 0;
            int x = point.x;
            int y = point.y;
            mode = getTextStyleCollection().getBaseStyle().getFontSize() / 2;
            selection.start(x,y-mode , page);
            SelectionCursor.Which which = findSelectionCursor(x, y - mode, Float.MAX_VALUE, selection, page);
            if (which != null) {
                moveSelectionCursorTo(which, x, y - mode, page, selection);
            }
            ZLTextPosition startPosition = selection.getStartPosition();
            ZLTextPosition endPosition = selection.getEndPosition();
            return new Pair<ZLTextPosition, ZLTextPosition>(startPosition,endPosition);
        }

        /**
         * Keeps the areas from the first one not before start through the last one not after end.
         * Leading areas before start advance first and last together, and counting stops at the
         * first area past end. With five areas, start between a1 and a2 and end at a3, first ends
         * at 2 and last at 4, so a2 and a3 are kept. The subList is copied into a new list.
         */
        public ArrayList<ZLTextElementArea> getSelectionArea(ZLTextPage page, ZLTextFixedPosition start, ZLTextFixedPosition end) {
            final List<ZLTextElementArea> areas = page.TextElementMap.areas();
            int len = areas.size();
            int first = 0;
            int last = 0;
            for (int i = 0; i < len; i++) {
                final ZLTextElementArea area = areas.get(i);
                if (i == first && start.compareTo(area) > 0) {
                    ++first;
                } else if (end.compareTo(area) < 0) {
                    break;
                }
                ++last;
            }
            List<ZLTextElementArea> textElementAreas = areas.subList(first, last);
            return new ArrayList<ZLTextElementArea>(textElementAreas);
        }

        /**
         * Walks the view's text from start to end with a TextBuildTraverser and returns the text
         * it collects.
         */
        public String getOriginalTextContent(MobiCharAnchor start, MobiCharAnchor end) {
            //获取原文需要进行cursor的比较，生成位置对象
            int startParaIndex = start.getParaIndex();
            int startElementIndex = start.getElementIndex();
            int startCharIndex = start.getCharIndex();
            int endParaIndex = end.getParaIndex();
            int endElementIndex = end.getElementIndex();
            int endCharIndex = end.getCharIndex();

            ZLTextFixedPosition startPosition = new ZLTextFixedPosition(startParaIndex, startElementIndex, startCharIndex);
            ZLTextFixedPosition endPosition = new ZLTextFixedPosition(endParaIndex, endElementIndex, endCharIndex);

            TextBuildTraverser traverser = new TextBuildTraverser(this);

            traverser.traverse(startPosition, endPosition);

            return traverser.getText();
        }

    }

}
