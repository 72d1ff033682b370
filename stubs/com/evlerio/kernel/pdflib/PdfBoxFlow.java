// Stand-in for the native layout kernel: the reflow of a PDF's text into pages, served in Java.
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkTextLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflows the text of a PDF (read through pdfbox) into pages of the reading view. A position is
 * (page number, 0, character index in the page's text), the same as on fixed pages, so anchors
 * hold in both modes. The lines of a page are joined into paragraphs (a line ending a sentence
 * ends its paragraph); a page with no text becomes a picture paragraph that shows the page itself.
 */
class PdfBoxFlow {
    /** One paragraph: its page, where its text starts in the page's text, and the text. */
    static final class Para implements CharSequence {
        final int mPageNo;
        final int mStart;
        final String mText;
        final boolean mPicture;

        Para(int pageNo, int start, String text, boolean picture) {
            mPageNo = pageNo;
            mStart = start;
            mText = text;
            mPicture = picture;
        }

        @Override
        public int length() {
            return mText.length();
        }

        @Override
        public char charAt(int index) {
            return mText.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return mText.subSequence(start, end);
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /** A laid-out flow page: its text layout, or the PDF page shown as a picture. */
    static final class Layout {
        DkFlowPosition mStart;
        DkFlowPosition mEnd;
        DkTextLayout.Page mPage;
        int mPicturePageNo = 0;
        DkBox mPictureBox = null;
        List<Para> mParas;
    }

    private final PdfBoxBook mBook;
    private List<Para> mParas = null;
    private final Map<String, List<int[]>> mPaginations = new HashMap<String, List<int[]>>();

    PdfBoxFlow(PdfBoxBook book) {
        mBook = book;
    }

    private static boolean endsSentence(String line) {
        if (line.isEmpty()) {
            return true;
        }
        char c = line.charAt(line.length() - 1);
        return ".!?:;\u3002\uff01\uff1f\uff1a\uff1b\u201d\"\u300d\u300f)\uff09".indexOf(c) >= 0;
    }

    private synchronized List<Para> paras() {
        if (mParas != null) {
            return mParas;
        }
        List<Para> paras = new ArrayList<Para>();
        for (int pageNo = 1; pageNo <= mBook.getPageCount(); ++pageNo) {
            String text = mBook.getPage(pageNo).getChars().toString();
            if (text.trim().isEmpty()) {
                paras.add(new Para(pageNo, 0, "\uFFFC", true));
                continue;
            }
            int paraStart = -1;
            StringBuilder para = new StringBuilder();
            int lineStart = 0;
            while (lineStart <= text.length()) {
                int lineEnd = text.indexOf('\n', lineStart);
                if (lineEnd < 0) {
                    lineEnd = text.length();
                }
                String line = text.substring(lineStart, lineEnd);
                if (line.trim().isEmpty()) {
                    if (paraStart >= 0) {
                        paras.add(new Para(pageNo, paraStart, para.toString(), false));
                        paraStart = -1;
                        para.setLength(0);
                    }
                } else {
                    if (paraStart < 0) {
                        paraStart = lineStart;
                    } else {
                        // the line break inside a paragraph: a space between words, nothing
                        // between two CJK characters
                        char before = para.length() > 0 ? para.charAt(para.length() - 1) : ' ';
                        char after = line.charAt(0);
                        para.append(DkTextLayout.isWide(before) && DkTextLayout.isWide(after) ? '\u200B' : ' ');
                    }
                    para.append(line);
                    if (endsSentence(line.trim())) {
                        paras.add(new Para(pageNo, paraStart, para.toString(), false));
                        paraStart = -1;
                        para.setLength(0);
                    }
                }
                lineStart = lineEnd + 1;
            }
            if (paraStart >= 0) {
                paras.add(new Para(pageNo, paraStart, para.toString(), false));
            }
        }
        mParas = paras;
        return paras;
    }

    private DkTextLayout.Options options(DkpFlowParserOption option) {
        DkTextLayout.Options o = new DkTextLayout.Options();
        DkBox box = option.mPageBox;
        if (box == null || box.mX1 - box.mX0 <= 1 || box.mY1 - box.mY0 <= 1) {
            box = new DkBox(20, 20, 580, 780);
        }
        o.mContentBox = new DkBox(box.mX0, box.mY0, box.mX1, box.mY1);
        o.mPageWidth = box.mX1 + box.mX0;
        o.mPageHeight = box.mY1 + box.mY0;
        o.mFontSize = 10f * (option.mScale > 0 ? option.mScale : 2.6f);
        o.mLineGap = option.mLineGap >= 1 ? option.mLineGap : 1.4f;
        o.mParaSpacing = option.mParaSpacing >= 0 ? option.mParaSpacing : 0.3f;
        o.mIndent = 0;
        return o;
    }

    /** The paragraph and offset in it of a position: {paragraph, atom}; {count, 0} past the end. */
    private int[] locate(DkFlowPosition pos) {
        List<Para> paras = paras();
        long pageNo = pos == null ? 1 : Math.max(1, pos.mChapterIndex);
        long offset = pos == null ? 0 : Math.max(0, pos.mAtomIndex);
        for (int i = 0; i < paras.size(); ++i) {
            Para p = paras.get(i);
            if (p.mPageNo < pageNo) {
                continue;
            }
            if (p.mPageNo > pageNo || p.mPicture) {
                return new int[]{i, 0};
            }
            if (offset < p.mStart + p.length()) {
                return new int[]{i, (int) Math.max(0, offset - p.mStart)};
            }
        }
        return new int[]{paras.size(), 0};
    }

    private DkFlowPosition positionOf(int para, int atom) {
        List<Para> paras = paras();
        if (para >= paras.size()) {
            return new DkFlowPosition(mBook.getPageCount() + 1, 0, 0);
        }
        Para p = paras.get(para);
        return new DkFlowPosition(p.mPageNo, 0, p.mPicture ? 0 : p.mStart + atom);
    }

    /** The next picture paragraph at or after a paragraph, or the count. */
    private int nextPicture(int from) {
        List<Para> paras = paras();
        for (int i = from; i < paras.size(); ++i) {
            if (paras.get(i).mPicture) {
                return i;
            }
        }
        return paras.size();
    }

    /** Lays out the flow page starting at {para, atom}; limit bounds the text it may take. */
    private Layout layoutFrom(int para, int atom, DkTextLayout.Options o, int limitPara, int limitAtom) {
        List<Para> paras = paras();
        Layout layout = new Layout();
        layout.mParas = paras;
        layout.mStart = positionOf(para, atom);
        if (para >= paras.size()) {
            layout.mEnd = layout.mStart;
            layout.mPage = DkTextLayout.layoutPage(new ArrayList<CharSequence>(), 0, 0, o);
            return layout;
        }
        if (paras.get(para).mPicture) {
            Para p = paras.get(para);
            float pw = Math.max(1, mBook.getPageWidth(p.mPageNo));
            float ph = Math.max(1, mBook.getPageHeight(p.mPageNo));
            DkBox c = o.mContentBox;
            float scale = Math.min((c.mX1 - c.mX0) / pw, (c.mY1 - c.mY0) / ph);
            float w = pw * scale;
            float h = ph * scale;
            float x0 = c.mX0 + (c.mX1 - c.mX0 - w) / 2;
            float y0 = c.mY0 + (c.mY1 - c.mY0 - h) / 2;
            layout.mPicturePageNo = p.mPageNo;
            layout.mPictureBox = new DkBox(x0, y0, x0 + w, y0 + h);
            layout.mPage = DkTextLayout.layoutPage(new ArrayList<CharSequence>(), 0, 0, o);
            layout.mEnd = positionOf(para + 1, 0);
            return layout;
        }
        int stop = Math.min(nextPicture(para), limitPara + (limitAtom > 0 ? 1 : 0));
        List<CharSequence> texts = new ArrayList<CharSequence>(paras.subList(0, Math.min(stop, paras.size())));
        if (limitAtom > 0 && limitPara < texts.size()) {
            texts.set(limitPara, paras.get(limitPara).mText.substring(0, Math.min(limitAtom, paras.get(limitPara).length())));
        }
        DkTextLayout.Page page = DkTextLayout.layoutPage(texts, para, atom, o);
        layout.mPage = page;
        int endPara = page.mEndPara;
        int endAtom = page.mEndAtom;
        if (endPara >= texts.size()) {
            endPara = stop;
            endAtom = 0;
            if (limitAtom > 0 && stop == limitPara + 1) {
                endPara = limitPara;
                endAtom = limitAtom;
            }
        }
        layout.mEnd = positionOf(endPara, endAtom);
        return layout;
    }

    /** The starts {para, atom} of all flow pages of the book under the options. */
    private synchronized List<int[]> paginate(DkTextLayout.Options o) {
        String key = o.key();
        List<int[]> starts = mPaginations.get(key);
        if (starts != null) {
            return starts;
        }
        starts = new ArrayList<int[]>();
        int para = 0;
        int atom = 0;
        int count = paras().size();
        while (para < count) {
            starts.add(new int[]{para, atom});
            Layout l = layoutFrom(para, atom, o, count, 0);
            int[] next = locate(l.mEnd);
            if (next[0] < para || (next[0] == para && next[1] <= atom)) {
                break;
            }
            para = next[0];
            atom = next[1];
        }
        mPaginations.put(key, starts);
        return starts;
    }

    /**
     * mode 1 and 2: the page that starts at the position; mode 0: the page that ends at it.
     */
    Layout layout(DkFlowPosition pos, DkpFlowParserOption option, int mode) {
        DkTextLayout.Options o = options(option);
        int[] at = locate(pos);
        int count = paras().size();
        if (mode != 0) {
            return layoutFrom(at[0], at[1], o, count, 0);
        }
        if (at[0] == 0 && at[1] == 0) {
            return null;
        }
        int[] start = new int[]{0, 0};
        for (int[] s : paginate(o)) {
            if (s[0] < at[0] || (s[0] == at[0] && s[1] < at[1])) {
                start = s;
            } else {
                break;
            }
        }
        return layoutFrom(start[0], start[1], o, at[0], at[1]);
    }

    /** The paragraph index and atom of the i-th character of a laid-out page as a position. */
    DkFlowPosition charPosition(Layout layout, int index) {
        int[] ci = layout.mPage.mCharIndex.get(index);
        return positionOf(ci[0], ci[1]);
    }
}
