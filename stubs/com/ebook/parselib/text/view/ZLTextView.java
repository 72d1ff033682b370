// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.ebook.parselib.ZLAndroidPaintContext;
import com.ebook.parselib.core.application.ZLApplication;
import com.ebook.parselib.core.view.SelectionCursor;
import com.ebook.parselib.core.view.ZLView;
import com.ebook.parselib.data.SearchTextMatch;
import com.ebook.parselib.data.ZLPageResult;
import com.ebook.parselib.text.model.ZLTextModel;
import com.ebook.parselib.text.model.ZLTextParagraph;
import com.ebook.parselib.text.view.style.ZLTextBaseStyle;
import com.ebook.parselib.text.view.style.ZLTextStyleCollection;
import com.evlerio.kernel.DkTextLayout;
import com.evlerio.kernel.DkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The text view: lays the model's paragraphs out into pages (each character is one element, an
 * image paragraph one element scaled to fit), finds regions and words on a page, paints pages and
 * searches the text. Character widths follow the fixed model of DkTextLayout, so layout does not
 * depend on the host's fonts.
 */
public abstract class ZLTextView extends ZLView {
    public static final int TEXT_COLOR = 0xFF222222;
    public static final int LINK_COLOR = 0xFF1A57A8;

    public ZLTextPage myCurrentPage = new ZLTextPage();
    private volatile ZLTextModel myModel;
    private volatile ZLAndroidPaintContext myContext;
    private String myTypefacePath;
    private Typeface myTypeface;

    protected ZLTextView(ZLApplication application) {
        super(application);
    }

    public abstract ZLTextStyleCollection getTextStyleCollection();

    /** {left, top, right, bottom} in pixels. */
    protected abstract int[] getMargins();

    protected abstract boolean isChsToCht();

    /** The colour text is painted in (ARGB). */
    protected int getTextColor() {
        return TEXT_COLOR;
    }

    public synchronized void setModel(ZLTextModel model) {
        myModel = model;
        myCurrentPage = new ZLTextPage();
    }

    public ZLTextModel getModel() {
        return myModel;
    }

    /** The paint context last used for layout; a 1080x1920 one before any layout. */
    public ZLAndroidPaintContext getContext() {
        ZLAndroidPaintContext context = myContext;
        if (context == null) {
            context = new ZLAndroidPaintContext(null, null, new ZLAndroidPaintContext.Geometry(1080, 1920, 1080, 1920, 0, 0), 0);
        }
        return context;
    }

    public void clearCursorManager() {
        myCurrentPage = new ZLTextPage();
    }

    public void checkCursorManager() {
        // pages are laid out afresh for every draw, so there is nothing cached to refresh
    }

    public int maxSelectionDistance() {
        return Math.max(8, getTextStyleCollection().getBaseStyle().getFontSize() / 2);
    }

    public ZLTextPage createEmptyPage() {
        return new ZLTextPage();
    }

    // ---- layout

    private int paragraphCount() {
        ZLTextModel model = myModel;
        return model == null ? 0 : model.getParagraphsNumber();
    }

    /**
     * Types the page that follows prevPage (the first page when prevPage is null) and tells whether
     * it reaches the end of the text.
     */
    public synchronized void typePage(ZLAndroidPaintContext context, ZLPageResult result, ZLTextPage prevPage) {
        ZLTextPage page = new ZLTextPage();
        if (prevPage != null) {
            page.moveStartCursor(prevPage.getEndCursor().getParagraphIndex(), prevPage.getEndCursor().getElementIndex(), 0);
        }
        layout(context, page);
        result.page = page;
        result.isEnd = page.getEndCursor().getParagraphIndex() >= paragraphCount();
    }

    @Override
    public synchronized void preparePage(ZLAndroidPaintContext context, ZLTextPage page) {
        layout(context, page);
    }

    public synchronized void preparePaintInfo(ZLTextPage page) {
        layout(getContext(), page);
    }

    /** Makes the n-th page (from 0) the current page. */
    public synchronized void gotoPage(int n) {
        ZLTextPage page = null;
        ZLPageResult result = new ZLPageResult();
        for (int i = 0; i <= Math.max(0, n); ++i) {
            typePage(getContext(), result, page);
            page = result.page;
            if (result.isEnd) {
                break;
            }
        }
        myCurrentPage = page == null ? new ZLTextPage() : page;
    }

    private void layout(ZLAndroidPaintContext context, ZLTextPage page) {
        if (context != null) {
            myContext = context;
        } else {
            context = getContext();
        }
        page.TextElementMap.clear();
        ZLTextModel model = myModel;
        int count = model == null ? 0 : model.getParagraphsNumber();
        ZLTextBaseStyle style = getTextStyleCollection().getBaseStyle();
        int[] m = getMargins();
        int width = context.getWidth();
        int height = context.getHeight();
        float left = clamp(m[0], 0, width / 3);
        float right = width - clamp(m[2], 0, width / 3);
        float top = clamp(m[1], 0, height / 3);
        float bottom = height - clamp(m[3], 0, height / 3);
        float baseSize = style.getFontSize();
        float lineSpace = style.getLineSpace();
        float paraSpace = style.getParaSpace();
        float indent = style.getFirstLineIndent();

        int para = page.getStartCursor().getParagraphIndex();
        int atom = page.getStartCursor().getElementIndex();
        if (para < 0) {
            // a position before the text (the page before the first) starts at the beginning
            para = 0;
            atom = 0;
        }
        atom = Math.max(0, atom);
        float y = top;
        boolean hasContent = false;
        while (para < count) {
            ZLTextParagraph p = model.getParagraph(para);
            if (p.Kind == ZLTextParagraph.KIND_PAGE_BREAK) {
                if (hasContent) {
                    break;
                }
                ++para;
                atom = 0;
                continue;
            }
            if (p.Kind == ZLTextParagraph.KIND_IMAGE) {
                int[] size = imageSize(p.ImageData);
                if (size == null) {
                    ++para;
                    atom = 0;
                    continue;
                }
                float scale = Math.min(1f, Math.min((right - left) / size[0], (bottom - top) / size[1]));
                float w = size[0] * scale;
                float h = size[1] * scale;
                if (y + h > bottom && hasContent) {
                    break;
                }
                int x0 = (int) (left + (right - left - w) / 2);
                page.TextElementMap.add(new ZLTextElementArea(para, 0, 0, new ZLTextImageElement(p.ImageData),
                        x0, (int) (x0 + w), (int) y, (int) (y + h), (int) (y + h), 0, false));
                hasContent = true;
                y += h + paraSpace * baseSize;
                ++para;
                atom = 0;
                continue;
            }
            String text = p.Text;
            float fs = p.HeadingLevel == 1 ? baseSize * 1.5f : p.HeadingLevel == 2 ? baseSize * 1.3f
                    : p.HeadingLevel == 3 ? baseSize * 1.15f : baseSize;
            boolean bold = p.HeadingLevel > 0;
            float lineHeight = fs * Math.max(1f, lineSpace);
            boolean stop = false;
            while (atom < text.length()) {
                if (y + lineHeight > bottom && hasContent) {
                    stop = true;
                    break;
                }
                float x = left + (atom == 0 && p.HeadingLevel == 0 ? indent * fs : 0);
                int start = atom;
                int end = atom;
                int lastBreak = -1;
                float w = x;
                while (end < text.length()) {
                    char c = text.charAt(end);
                    float cw = DkTextLayout.charWidth(c, fs);
                    if (w + cw > right && end > start) {
                        break;
                    }
                    w += cw;
                    ++end;
                    if (c == ' ' || DkTextLayout.isWide(c) || c == '-') {
                        lastBreak = end;
                    }
                }
                if (end < text.length() && !DkTextLayout.isWide(text.charAt(end)) && text.charAt(end) != ' '
                        && lastBreak > start && lastBreak < end) {
                    end = lastBreak;
                }
                float cx = x;
                int baseline = (int) (y + fs);
                for (int i = start; i < end; ++i) {
                    char c = text.charAt(i);
                    float cw = DkTextLayout.charWidth(c, fs);
                    page.TextElementMap.add(new ZLTextElementArea(para, i, 0, new ZLTextWord(String.valueOf(c), i),
                            (int) cx, (int) (cx + cw), (int) y, (int) (y + lineHeight), baseline, fs, bold));
                    cx += cw;
                }
                hasContent = true;
                y += lineHeight;
                atom = end;
            }
            if (stop) {
                break;
            }
            ++para;
            atom = 0;
            y += paraSpace * fs;
        }
        page.moveEndCursor(para, atom, 0);
        page.myPrepared = true;
        page.myWidth = width;
        page.myHeight = height;
    }

    private static float clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int[] imageSize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        return new int[]{o.outWidth, o.outHeight};
    }

    // ---- painting

    @Override
    public synchronized void paint(ZLAndroidPaintContext context, ZLTextPage page) {
        if (context == null || page == null) {
            return;
        }
        if (!page.isPrepared()) {
            layout(context, page);
        }
        Canvas canvas = context.getCanvas();
        if (canvas == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = typeface();
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        boolean chsToCht = isChsToCht();
        int textColor = getTextColor();
        ZLTextModel model = myModel;
        List<ZLTextElementArea> areas = page.TextElementMap.areas();
        int i = 0;
        while (i < areas.size()) {
            ZLTextElementArea area = areas.get(i);
            ZLTextElement element = area.getElement();
            if (element instanceof ZLTextImageElement) {
                byte[] data = ((ZLTextImageElement) element).ImageData;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, new Rect(area.XStart, area.YStart, area.XEnd, area.YEnd), paint);
                }
                ++i;
                continue;
            }
            String first = element.toString();
            if (first.length() == 0 || first.charAt(0) == ' ' || first.charAt(0) == '\u200B') {
                ++i;
                continue;
            }
            // A run: the following characters of the same line and paragraph up to a space, drawn
            // as one piece (so the font's own spacing shows) and fitted to the run's boxes.
            boolean link = isLink(model, area);
            StringBuilder run = new StringBuilder(first);
            int j = i + 1;
            while (j < areas.size()) {
                ZLTextElementArea next = areas.get(j);
                ZLTextElement e = next.getElement();
                if (!(e instanceof ZLTextWord) || next.YStart != area.YStart || next.ParagraphIndex != area.ParagraphIndex
                        || next.FontSize != area.FontSize || isLink(model, next) != link) {
                    break;
                }
                String t = e.toString();
                if (t.length() == 0 || t.charAt(0) == ' ' || t.charAt(0) == '\u200B') {
                    break;
                }
                run.append(t);
                ++j;
            }
            String shown = run.toString();
            if (chsToCht) {
                String converted = DkUtils.chs2chtText(shown);
                if (converted != null && converted.length() == shown.length()) {
                    shown = converted;
                }
            }
            paint.setColor(link ? LINK_COLOR : textColor);
            paint.setTextSize(area.FontSize);
            paint.setFakeBoldText(area.Bold);
            float modelWidth = areas.get(j - 1).XEnd - area.XStart;
            float measured = paint.measureText(shown);
            paint.setTextScaleX(measured > 0 ? Math.max(0.75f, Math.min(1.25f, modelWidth / measured)) : 1f);
            canvas.drawText(shown, area.XStart, area.Baseline, paint);
            paint.setTextScaleX(1f);
            i = j;
        }
    }

    private static boolean isLink(ZLTextModel model, ZLTextElementArea area) {
        return model != null && area.ParagraphIndex < model.getParagraphsNumber()
                && model.getParagraph(area.ParagraphIndex).linkAt(area.ElementIndex) != null;
    }

    @Override
    public void paint(ZLAndroidPaintContext context, PageIndex pageIndex) {
        paint(context, myCurrentPage);
    }

    private Typeface typeface() {
        String path = getTextStyleCollection().getBaseStyle().FontFamilyOption.getValue();
        if (path == null || path.length() == 0) {
            return null;
        }
        if (!path.equals(myTypefacePath)) {
            myTypefacePath = path;
            myTypeface = null;
            try {
                if (new File(path).isFile()) {
                    myTypeface = Typeface.createFromFile(path);
                }
            } catch (RuntimeException e) {
                myTypeface = null;
            }
        }
        return myTypeface;
    }

    // ---- regions and selection

    public ZLTextRegion findRegion(int x, int y, ZLTextRegion.Filter filter, ZLTextPage page) {
        return findRegion(x, y, 0, filter, page);
    }

    public ZLTextRegion findRegion(int x, int y, int maxDistance, ZLTextRegion.Filter filter, ZLTextPage page) {
        if (page == null) {
            return null;
        }
        ZLTextElementArea area = page.TextElementMap.nearest(x, y, maxDistance);
        if (area == null) {
            return null;
        }
        ZLTextModel model = myModel;
        List<ZLTextRegion> candidates = new ArrayList<ZLTextRegion>();
        ZLTextElement element = area.getElement();
        if (model != null && area.ParagraphIndex < model.getParagraphsNumber()) {
            ZLTextParagraph.Link link = model.getParagraph(area.ParagraphIndex).linkAt(area.ElementIndex);
            if (link != null) {
                List<ZLTextElementArea> areas = new ArrayList<ZLTextElementArea>();
                for (ZLTextElementArea a : page.TextElementMap.areas()) {
                    if (a.ParagraphIndex == area.ParagraphIndex && a.ElementIndex >= link.Start && a.ElementIndex < link.End) {
                        areas.add(a);
                    }
                }
                candidates.add(new ZLTextRegion(new ZLTextHyperlinkRegionSoul(area.ParagraphIndex, link.Start, link.End - 1,
                        new ZLTextHyperlink(link.Type, link.Id)), areas));
            }
        }
        List<ZLTextElementArea> single = new ArrayList<ZLTextElementArea>();
        single.add(area);
        if (element instanceof ZLTextWord) {
            candidates.add(new ZLTextRegion(new ZLTextWordRegionSoul(area.ParagraphIndex, area.ElementIndex, (ZLTextWord) element), single));
        } else if (element instanceof ZLTextImageElement) {
            candidates.add(new ZLTextRegion(new ZLTextImageRegionSoul(area.ParagraphIndex, (ZLTextImageElement) element), single));
        }
        for (ZLTextRegion region : candidates) {
            if (filter == null || filter.accepts(region)) {
                return region;
            }
        }
        return null;
    }

    /** The range [start, end) of the word at an element: a run of letters or digits, or one CJK character. */
    public int[] wordRange(int paragraph, int element) {
        ZLTextModel model = myModel;
        String text = model == null ? "" : model.getParagraphText(paragraph);
        if (element < 0 || element >= text.length()) {
            return new int[]{element, element + 1};
        }
        char c = text.charAt(element);
        if (!isWordChar(c)) {
            return new int[]{element, element + 1};
        }
        int start = element;
        int end = element + 1;
        while (start > 0 && isWordChar(text.charAt(start - 1))) {
            --start;
        }
        while (end < text.length() && isWordChar(text.charAt(end))) {
            ++end;
        }
        return new int[]{start, end};
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) && !DkTextLayout.isWide(c);
    }

    /** Which end of the selection is at a point (within maxDistance), or null. */
    protected SelectionCursor.Which findSelectionCursor(int x, int y, float maxDistance, ZLTextSelection selection, ZLTextPage page) {
        if (selection == null || selection.isEmpty() || page == null) {
            return null;
        }
        ZLTextElementArea area = page.TextElementMap.nearest(x, y, (int) Math.min(Integer.MAX_VALUE, maxDistance));
        if (area == null) {
            return null;
        }
        ZLTextFixedPosition pos = new ZLTextFixedPosition(area.ParagraphIndex, area.ElementIndex, 0);
        if (pos.compareTo(selection.getStartPosition()) < 0) {
            return SelectionCursor.Which.Left;
        }
        if (pos.compareTo(selection.getEndPosition()) > 0) {
            return SelectionCursor.Which.Right;
        }
        return null;
    }

    protected void moveSelectionCursorTo(SelectionCursor.Which which, int x, int y, ZLTextPage page, ZLTextSelection selection) {
        selection.setCursorInMovement(which, x, y);
    }

    // ---- search

    /** All places of the text in the book, in order; case is ignored unless matchCase. */
    public ArrayList<SearchTextMatch> search(String text, boolean matchCase) {
        ArrayList<SearchTextMatch> matches = new ArrayList<SearchTextMatch>();
        ZLTextModel model = myModel;
        if (model == null || text == null || text.length() == 0) {
            return matches;
        }
        String needle = matchCase ? text : text.toLowerCase(Locale.ROOT);
        for (int p = 0; p < model.getParagraphsNumber(); ++p) {
            String para = model.getParagraphText(p);
            String hay = matchCase ? para : para.toLowerCase(Locale.ROOT);
            int from = 0;
            int at;
            while ((at = hay.indexOf(needle, from)) >= 0) {
                SearchTextMatch match = new SearchTextMatch();
                match.paraIdx = p;
                match.offset = at;
                int s = Math.max(0, at - 20);
                int e = Math.min(para.length(), at + needle.length() + 20);
                match.mSnippetText = para.substring(s, e);
                match.mStartPosInSnippet = at - s;
                match.mEndPosInSnippet = at - s + needle.length();
                matches.add(match);
                from = at + Math.max(1, needle.length());
            }
        }
        return matches;
    }
}
