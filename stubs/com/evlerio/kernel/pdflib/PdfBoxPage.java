// Stand-in for the native layout kernel: a page of the kernel's PDF library, its text read through pdfbox.
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkPos;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The characters of a page in reading order with their boxes; position i is (page, 0, i).
 */
class PdfBoxPage extends DkpPage {
    private final PdfBoxBook mBook;
    private final int mPageIndex;
    private StringBuilder mChars = null;
    private List<DkBox> mBoxes = null;

    PdfBoxPage(PdfBoxBook book, int pageIndex) {
        super(0, 0);
        mBook = book;
        mPageIndex = pageIndex;
    }

    private long pageNo() {
        return mPageIndex + 1;
    }

    @Override
    protected synchronized void parse() {
        if (mChars != null) {
            return;
        }
        final StringBuilder chars = new StringBuilder();
        final List<DkBox> boxes = new ArrayList<DkBox>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> textPositions) {
                    for (TextPosition tp : textPositions) {
                        String unicode = tp.getUnicode();
                        if (unicode == null) {
                            continue;
                        }
                        float x = tp.getXDirAdj();
                        float y = tp.getYDirAdj();
                        float h = Math.max(1, tp.getHeightDir());
                        float w = tp.getWidthDirAdj() / Math.max(1, unicode.length());
                        for (int i = 0; i < unicode.length(); ++i) {
                            chars.append(unicode.charAt(i));
                            boxes.add(new DkBox(x + i * w, y - h, x + (i + 1) * w, y));
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    addGap(' ');
                }

                @Override
                protected void writeLineSeparator() {
                    addGap('\n');
                }

                private void addGap(char c) {
                    DkBox last = boxes.isEmpty() ? new DkBox() : boxes.get(boxes.size() - 1);
                    chars.append(c);
                    boxes.add(new DkBox(last.mX1, last.mY0, last.mX1, last.mY1));
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(mPageIndex + 1);
            stripper.setEndPage(mPageIndex + 1);
            stripper.writeText(mBook.getDocument(), new StringWriter());
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (chars.length() > 0 && Character.isWhitespace(chars.charAt(chars.length() - 1))) {
            chars.setLength(chars.length() - 1);
            boxes.remove(boxes.size() - 1);
        }
        mBoxes = boxes;
        mChars = chars;
    }

    private int indexOf(DkFlowPosition pos) {
        parse();
        if (pos == null) {
            return 0;
        }
        if (pos.mChapterIndex < pageNo()) {
            return 0;
        }
        if (pos.mChapterIndex > pageNo()) {
            return mChars.length();
        }
        return (int) Math.max(0, Math.min(mChars.length(), pos.mAtomIndex));
    }

    private DkFlowPosition posOf(int index) {
        return new DkFlowPosition(pageNo(), 0, index);
    }

    @Override
    protected DkFlowPosition getPageStartPos() {
        return posOf(0);
    }

    @Override
    protected DkFlowPosition getPageEndPos() {
        parse();
        return posOf(mChars.length());
    }

    @Override
    protected float getWidth() {
        return mBook.getPageWidth(pageNo());
    }

    @Override
    protected float getHeight() {
        return mBook.getPageHeight(pageNo());
    }

    @Override
    protected synchronized void freePageContent() {
        mChars = null;
        mBoxes = null;
    }

    @Override
    public String getTextContentOfRange(DkFlowPosition posFirst, DkFlowPosition posLast) {
        int a = indexOf(posFirst);
        int b = indexOf(posLast);
        return mChars.substring(Math.min(a, b), Math.max(a, b));
    }

    @Override
    public DkBox[] getTextRects(DkFlowPosition posFirst, DkFlowPosition posLast) {
        int a = indexOf(posFirst);
        int b = indexOf(posLast);
        List<DkBox> rects = new ArrayList<DkBox>();
        DkBox current = null;
        for (int i = Math.min(a, b); i < Math.max(a, b); ++i) {
            DkBox box = mBoxes.get(i);
            if (mChars.charAt(i) == '\n') {
                current = null;
                continue;
            }
            if (current != null && Math.abs(box.mY1 - current.mY1) < (current.mY1 - current.mY0) / 2 && box.mX0 >= current.mX0) {
                current.mX1 = Math.max(current.mX1, box.mX1);
                current.mY0 = Math.min(current.mY0, box.mY0);
            } else {
                current = new DkBox(box.mX0, box.mY0, box.mX1, box.mY1);
                rects.add(current);
            }
        }
        return rects.toArray(new DkBox[0]);
    }

    private int hit(DkPos pos, boolean nearest) {
        parse();
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mBoxes.size(); ++i) {
            if (mChars.charAt(i) == '\n') {
                continue;
            }
            DkBox b = mBoxes.get(i);
            if (pos.mX >= b.mX0 && pos.mX < b.mX1 && pos.mY >= b.mY0 && pos.mY < b.mY1) {
                return i;
            }
            if (nearest) {
                float dx = pos.mX < b.mX0 ? b.mX0 - pos.mX : pos.mX > b.mX1 ? pos.mX - b.mX1 : 0;
                float dy = pos.mY < b.mY0 ? b.mY0 - pos.mY : pos.mY > b.mY1 ? pos.mY - b.mY1 : 0;
                float d = dx + dy * 4;
                if (d < bestDistance) {
                    bestDistance = d;
                    best = i;
                }
            }
        }
        return best;
    }

    @Override
    public DkFlowPosition[] getSelectionRange(DkPos posFirst, DkPos posLast) {
        int a = hit(posFirst, true);
        int b = hit(posLast, true);
        if (a < 0 || b < 0) {
            return new DkFlowPosition[0];
        }
        return new DkFlowPosition[]{posOf(Math.min(a, b)), posOf(Math.max(a, b) + 1)};
    }

    /**
     * The word (a run of letters or digits, or one CJK character) under the point.
     */
    @Override
    public DkFlowPosition[] hitTestTextRange(DkPos pos) {
        int index = hit(pos, false);
        if (index < 0) {
            return new DkFlowPosition[0];
        }
        int start = index;
        int end = index + 1;
        if (Character.isLetterOrDigit(mChars.charAt(index)) && mChars.charAt(index) < 0x2E80) {
            while (start > 0 && Character.isLetterOrDigit(mChars.charAt(start - 1)) && mChars.charAt(start - 1) < 0x2E80) {
                --start;
            }
            while (end < mChars.length() && Character.isLetterOrDigit(mChars.charAt(end)) && mChars.charAt(end) < 0x2E80) {
                ++end;
            }
        }
        return new DkFlowPosition[]{posOf(start), posOf(end)};
    }

    @Override
    public DkFlowPosition[] getCharPositions() {
        parse();
        DkFlowPosition[] positions = new DkFlowPosition[mChars.length()];
        for (int i = 0; i < positions.length; ++i) {
            positions[i] = posOf(i);
        }
        return positions;
    }

    @Override
    public CharSequence getChars() {
        parse();
        return mChars.toString();
    }

    /**
     * All hits of the text on the page, case-insensitive.
     */
    @Override
    protected DkpSearchResult[] findTextInPage(String searchText, int searchType) {
        parse();
        List<DkpSearchResult> results = new ArrayList<DkpSearchResult>();
        if (searchText == null || searchText.length() == 0) {
            return new DkpSearchResult[0];
        }
        String text = mChars.toString().replace('\n', ' ');
        String lower = text.toLowerCase();
        String key = searchText.toLowerCase();
        int from = 0;
        while (true) {
            int index = lower.indexOf(key, from);
            if (index < 0) {
                break;
            }
            DkpSearchResult r = new DkpSearchResult();
            r.mMatchStartPos = posOf(index);
            r.mMatchEndPos = posOf(index + key.length());
            int s = Math.max(0, index - 20);
            int e = Math.min(text.length(), index + key.length() + 20);
            r.mSnippetText = text.substring(s, e);
            r.mStartPosInSnippet = index - s;
            r.mEndPosInSnippet = index - s + key.length();
            results.add(r);
            from = index + key.length();
        }
        return results.toArray(new DkpSearchResult[0]);
    }
}
