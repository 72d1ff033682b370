// Stand-in for the native layout kernel: lays plain paragraphs out into pages in Java.
package com.evlerio.kernel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple line breaker and paginator. Widths follow a fixed model (a CJK or full-width character
 * is one em wide, a Latin one a little over half an em), so layout is the same on every host.
 */
public class DkTextLayout {
    public static final class Options {
        public float mPageWidth = 600;
        public float mPageHeight = 800;
        public DkBox mContentBox = new DkBox(20, 20, 580, 780);
        public float mFontSize = 24;
        /** Line height as a multiple of the font size. */
        public float mLineGap = 1.4f;
        /** Extra space after a paragraph as a multiple of the line height. */
        public float mParaSpacing = 0.3f;
        /** First-line indent in ems. */
        public float mIndent = 2f;

        public Options copy() {
            Options o = new Options();
            o.mPageWidth = mPageWidth;
            o.mPageHeight = mPageHeight;
            o.mContentBox = new DkBox(mContentBox.mX0, mContentBox.mY0, mContentBox.mX1, mContentBox.mY1);
            o.mFontSize = mFontSize;
            o.mLineGap = mLineGap;
            o.mParaSpacing = mParaSpacing;
            o.mIndent = mIndent;
            return o;
        }

        public String key() {
            return mPageWidth + "/" + mPageHeight + "/" + mContentBox + "/" + mFontSize + "/" + mLineGap + "/" + mParaSpacing + "/" + mIndent;
        }
    }

    /** One laid-out character: its paragraph, its index in the paragraph and its box. */
    public static final class Page {
        public int mStartPara;
        public int mStartAtom;
        public int mEndPara;
        public int mEndAtom;
        public float mHeight;
        public final StringBuilder mChars = new StringBuilder();
        public final ArrayList<int[]> mCharIndex = new ArrayList<int[]>(); // {para, atom}
        public final ArrayList<DkBox> mCharBoxes = new ArrayList<DkBox>();
        public final ArrayList<float[]> mLines = new ArrayList<float[]>(); // {firstChar, endChar, baseline, top, bottom}
        public float mFontSize;

        public int charCount() {
            return mChars.length();
        }

        public boolean isEmpty() {
            return mChars.length() == 0;
        }

        /** The text of the page, with a line break between paragraphs. */
        public String getText() {
            return getText(0, charCount());
        }

        public String getText(int from, int to) {
            StringBuilder sb = new StringBuilder();
            int lastPara = -1;
            for (int i = Math.max(0, from); i < Math.min(to, charCount()); ++i) {
                int para = mCharIndex.get(i)[0];
                if (lastPara >= 0 && para != lastPara) {
                    sb.append('\n');
                }
                lastPara = para;
                sb.append(mChars.charAt(i));
            }
            return sb.toString();
        }

        /** The character under the point, or the nearest one on the nearest line; -1 on an empty page. */
        public int hitTest(float x, float y, boolean nearest) {
            if (mLines.isEmpty()) {
                return -1;
            }
            float[] line = null;
            float best = Float.MAX_VALUE;
            for (float[] l : mLines) {
                if (y >= l[3] && y < l[4]) {
                    line = l;
                    break;
                }
                float d = Math.min(Math.abs(y - l[3]), Math.abs(y - l[4]));
                if (nearest && d < best) {
                    best = d;
                    line = l;
                }
            }
            if (line == null) {
                return -1;
            }
            int first = (int) line[0];
            int end = (int) line[1];
            for (int i = first; i < end; ++i) {
                DkBox b = mCharBoxes.get(i);
                if (x >= b.mX0 && x < b.mX1) {
                    return i;
                }
            }
            if (!nearest || end <= first) {
                return -1;
            }
            return x < mCharBoxes.get(first).mX0 ? first : end - 1;
        }

        /** One box per line for the characters [from, to). */
        public DkBox[] getRects(int from, int to) {
            List<DkBox> rects = new ArrayList<DkBox>();
            for (float[] l : mLines) {
                int a = Math.max(from, (int) l[0]);
                int b = Math.min(to, (int) l[1]);
                if (a < b) {
                    DkBox first = mCharBoxes.get(a);
                    DkBox last = mCharBoxes.get(b - 1);
                    rects.add(new DkBox(first.mX0, l[3], last.mX1, l[4]));
                }
            }
            return rects.toArray(new DkBox[0]);
        }

        /** The range [start, end) of the word (a run of letters or digits, or one CJK character) at a character. */
        public int[] wordAt(int index) {
            if (index < 0 || index >= charCount()) {
                return new int[]{index, index};
            }
            char c = mChars.charAt(index);
            if (!Character.isLetterOrDigit(c) || isWide(c)) {
                return new int[]{index, index + 1};
            }
            int start = index;
            int end = index + 1;
            int para = mCharIndex.get(index)[0];
            while (start > 0 && mCharIndex.get(start - 1)[0] == para && isWordChar(mChars.charAt(start - 1))) {
                --start;
            }
            while (end < charCount() && mCharIndex.get(end)[0] == para && isWordChar(mChars.charAt(end))) {
                ++end;
            }
            return new int[]{start, end};
        }

        private static boolean isWordChar(char c) {
            return Character.isLetterOrDigit(c) && !isWide(c);
        }

        public void render(Bitmap bitmap, int argb) {
            render(bitmap, argb, false);
        }

        /**
         * Draws the characters; with chsToCht, simplified characters are drawn in traditional form.
         */
        public void render(Bitmap bitmap, int argb, boolean chsToCht) {
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(argb);
            paint.setTextSize(mFontSize);
            // Each run of characters between spaces is drawn as one piece (so the font's own
            // spacing shows), stretched a little where needed to fill exactly the boxes the layout
            // gave its characters.
            for (float[] l : mLines) {
                int end = (int) l[1];
                int i = (int) l[0];
                while (i < end) {
                    char c = mChars.charAt(i);
                    if (c == ' ' || c == '\u3000' || c == '\u200B') {
                        ++i;
                        continue;
                    }
                    int runEnd = i + 1;
                    while (runEnd < end) {
                        char d = mChars.charAt(runEnd);
                        if (d == ' ' || d == '\u3000' || d == '\u200B') {
                            break;
                        }
                        ++runEnd;
                    }
                    String shown = mChars.substring(i, runEnd);
                    if (chsToCht) {
                        String converted = DkUtils.chs2chtText(shown);
                        shown = converted == null || converted.length() != shown.length() ? shown : converted;
                    }
                    float x0 = mCharBoxes.get(i).mX0;
                    float modelWidth = mCharBoxes.get(runEnd - 1).mX1 - x0;
                    float measured = paint.measureText(shown);
                    float scale = measured > 0 ? Math.max(0.75f, Math.min(1.25f, modelWidth / measured)) : 1f;
                    paint.setTextScaleX(scale);
                    canvas.drawText(shown, x0, l[2], paint);
                    paint.setTextScaleX(1f);
                    i = runEnd;
                }
            }
        }
    }

    public static boolean isWide(char c) {
        return (c >= 0x1100 && c <= 0x115F) || (c >= 0x2E80 && c <= 0xA4CF) || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF) || (c >= 0xFE30 && c <= 0xFE4F) || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6);
    }

    public static float charWidth(char c, float fontSize) {
        if (c == '\u200B') {
            return 0;
        }
        if (isWide(c)) {
            return fontSize;
        }
        if (c == ' ') {
            return fontSize * 0.3f;
        }
        if (c == '\t') {
            return fontSize * 2f;
        }
        if (Character.isUpperCase(c) || c == 'm' || c == 'w') {
            return fontSize * 0.7f;
        }
        if (c == 'i' || c == 'l' || c == 'j' || c == '.' || c == ',' || c == '\'' || c == '!' || c == '|') {
            return fontSize * 0.3f;
        }
        return fontSize * 0.55f;
    }

    public static float textWidth(CharSequence text, float fontSize) {
        float w = 0;
        for (int i = 0; i < text.length(); ++i) {
            w += charWidth(text.charAt(i), fontSize);
        }
        return w;
    }

    /**
     * Lays out one page from (para, atom). Characters that run past the content box's bottom go to
     * the next page; a page always takes at least one line so the layout always moves on.
     */
    public static Page layoutPage(List<? extends CharSequence> paras, int para, int atom, Options o) {
        Page page = new Page();
        page.mFontSize = o.mFontSize;
        page.mStartPara = para;
        page.mStartAtom = atom;
        float fs = Math.max(2, o.mFontSize);
        float lineHeight = fs * Math.max(1.0f, o.mLineGap);
        float y = o.mContentBox.mY0;
        float left = o.mContentBox.mX0;
        float right = Math.max(left + fs, o.mContentBox.mX1);
        float bottom = Math.max(o.mContentBox.mY0 + lineHeight, o.mContentBox.mY1);
        while (para < paras.size()) {
            CharSequence text = paras.get(para);
            if (atom >= text.length()) {
                if (text.length() == 0) {
                    if (y + lineHeight > bottom && !page.mLines.isEmpty()) {
                        break;
                    }
                    y += lineHeight * 0.5f;
                }
                ++para;
                atom = 0;
                continue;
            }
            if (y + lineHeight > bottom && !page.mLines.isEmpty()) {
                break;
            }
            float x = left + (atom == 0 ? Math.max(0, o.mIndent) * fs : 0);
            int start = atom;
            int end = atom;
            int lastBreak = -1;
            float w = x;
            while (end < text.length()) {
                char c = text.charAt(end);
                float cw = charWidth(c, fs);
                if (w + cw > right && end > start) {
                    break;
                }
                w += cw;
                ++end;
                if (c == ' ' || isWide(c) || c == '-') {
                    lastBreak = end;
                }
            }
            if (end < text.length() && !isWide(text.charAt(end)) && text.charAt(end) != ' '
                    && lastBreak > start && lastBreak < end) {
                end = lastBreak;
            }
            float baseline = y + fs;
            float top = y;
            float lineBottom = y + lineHeight;
            int firstChar = page.mChars.length();
            float cx = x;
            for (int i = start; i < end; ++i) {
                char c = text.charAt(i);
                float cw = charWidth(c, fs);
                page.mChars.append(c);
                page.mCharIndex.add(new int[]{para, i});
                page.mCharBoxes.add(new DkBox(cx, top, cx + cw, lineBottom));
                cx += cw;
            }
            page.mLines.add(new float[]{firstChar, page.mChars.length(), baseline, top, lineBottom});
            y += lineHeight;
            atom = end;
            if (atom >= text.length()) {
                ++para;
                atom = 0;
                y += lineHeight * Math.max(0, o.mParaSpacing);
            }
        }
        page.mEndPara = para;
        page.mEndAtom = atom;
        page.mHeight = Math.min(o.mPageHeight, y + (o.mPageHeight - o.mContentBox.mY1));
        return page;
    }

    /**
     * The start positions {para, atom} of all pages of the paragraphs.
     */
    public static List<int[]> paginate(List<? extends CharSequence> paras, Options o) {
        List<int[]> starts = new ArrayList<int[]>();
        int para = 0;
        int atom = 0;
        do {
            starts.add(new int[]{para, atom});
            Page page = layoutPage(paras, para, atom, o);
            if (page.mEndPara == para && page.mEndAtom == atom) {
                break;
            }
            para = page.mEndPara;
            atom = page.mEndAtom;
        } while (para < paras.size());
        return starts;
    }
}
