// Stand-in for the native layout kernel: DktBook, a text file laid out into pages, served in Java.
package com.evlerio.kernel.txtlib;

import com.evlerio.kernel.DkArgbColor;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFindTextSnippet;
import com.evlerio.kernel.DkTextLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text of the file is decoded (UTF-8, UTF-16 by BOM, else GB18030), cut into paragraphs at line
 * breaks and laid out page by page. Every position the book hands out is a byte offset in the file.
 */
public class DktBook {
    private static final Pattern CHAPTER_TITLE = Pattern.compile(
            "^\\s*(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章节回卷部集篇].{0,30}|(chapter|CHAPTER|Chapter)\\s+[0-9IVXLCivxlc]+.{0,40}|(序章|序言|楔子|引子|尾声|后记|番外).{0,20})\\s*$");

    private final DkTxtLib mLib;
    private final long mHandle;
    private String mText = "";
    private int[] mCharByteOffsets = new int[]{0};
    private long mContentBytes = 0;
    private final List<String> mParas = new ArrayList<String>();
    private final List<Integer> mParaCharStarts = new ArrayList<Integer>();
    private long[] mToc = null;

    private float mFontSize = 24;
    private double mLineGap = -1;
    private double mParaSpacing = -1;
    private double mFirstLineIndent = -1;
    private String mFontFamily = "";
    private int mTextColor = 0xff000000;

    private final Map<String, DktPage> mPages = new HashMap<String, DktPage>();
    private final Map<String, List<Long>> mGrids = new HashMap<String, List<Long>>();

    public DktBook(DkTxtLib lib, long handle) {
        mLib = lib;
        mHandle = handle;
    }

    DkTxtLib getLib() {
        return mLib;
    }

    /**
     * Reads and decodes the file. 0 on success.
     */
    public synchronized int prepareParseContent(int flags) {
        String path = mLib.getDocumentPath(mHandle);
        if (path == null) {
            return 1;
        }
        byte[] data;
        try (InputStream in = new FileInputStream(new File(path))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (Exception e) {
            return 1;
        }
        decode(data);
        return 0;
    }

    private void decode(byte[] data) {
        mContentBytes = data.length;
        int skip = 0;
        Charset charset;
        if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
            charset = Charset.forName("UTF-8");
            skip = 3;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
            charset = Charset.forName("UTF-16LE");
            skip = 2;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
            charset = Charset.forName("UTF-16BE");
            skip = 2;
        } else {
            charset = Charset.forName("UTF-8");
            try {
                charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
            } catch (CharacterCodingException e) {
                charset = Charset.forName("GB18030");
            }
        }
        String text = new String(data, skip, data.length - skip, charset);
        int[] offsets = new int[text.length() + 1];
        int byteOffset = skip;
        String name = charset.name();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int chars = Character.charCount(cp);
            int bytes;
            if (name.startsWith("UTF-16")) {
                bytes = chars * 2;
            } else if (name.equals("UTF-8")) {
                bytes = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            } else {
                bytes = cp < 0x80 ? 1 : new String(Character.toChars(cp)).getBytes(charset).length;
            }
            for (int k = 0; k < chars; ++k) {
                offsets[i + k] = byteOffset;
            }
            byteOffset += bytes;
            i += chars;
        }
        offsets[text.length()] = (int) mContentBytes;
        mText = text;
        mCharByteOffsets = offsets;
        mParas.clear();
        mParaCharStarts.clear();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int s = start;
            int e = end;
            while (s < e && (Character.isWhitespace(text.charAt(s)) || text.charAt(s) == '\u3000')) {
                ++s;
            }
            while (e > s && (Character.isWhitespace(text.charAt(e - 1)) || text.charAt(e - 1) == '\u3000')) {
                --e;
            }
            mParas.add(text.substring(s, e));
            mParaCharStarts.add(s);
            if (end >= text.length()) {
                break;
            }
            start = end + 1;
        }
    }

    public synchronized void close() {
        mPages.clear();
        mGrids.clear();
        mLib.closeDocument(mHandle);
    }

    public long getContentBytes() {
        return mContentBytes;
    }

    public synchronized void setFontSize(double fontSize) {
        if (mFontSize != (float) fontSize) {
            mFontSize = (float) fontSize;
            invalidate();
        }
    }

    public synchronized void setLineGap(double lineGap) {
        if (mLineGap != lineGap) {
            mLineGap = lineGap;
            invalidate();
        }
    }

    public synchronized void setParaSpacing(double paraSpacing) {
        if (mParaSpacing != paraSpacing) {
            mParaSpacing = paraSpacing;
            invalidate();
        }
    }

    public synchronized void setFirstLineIndent(double indent) {
        if (mFirstLineIndent != indent) {
            mFirstLineIndent = indent;
            invalidate();
        }
    }

    public synchronized void setFontFamily(String fontFamily, int charset) {
        mFontFamily = fontFamily == null ? "" : fontFamily;
    }

    public synchronized void setTextColor(DkArgbColor color) {
        mTextColor = color == null ? 0xff000000 : color.toArgb();
    }

    synchronized int getTextColor() {
        return mTextColor;
    }

    private void invalidate() {
        mPages.clear();
        mGrids.clear();
    }

    private DkTextLayout.Options options(DktParserOption option) {
        DkTextLayout.Options o = new DkTextLayout.Options();
        DkBox page = option.mPageBox;
        if (page == null || page.mX1 - page.mX0 <= 1 || page.mY1 - page.mY0 <= 1) {
            page = new DkBox(0, 0, 600, 800);
        }
        o.mPageWidth = page.mX1 - page.mX0;
        o.mPageHeight = page.mY1 - page.mY0;
        DkBox content = option.mPaddingBox;
        if (content == null || content.mX1 - content.mX0 <= 1 || content.mY1 - content.mY0 <= 1) {
            content = new DkBox(0, 0, o.mPageWidth, o.mPageHeight);
        }
        o.mContentBox = content;
        o.mFontSize = mFontSize;
        boolean bookStyle = mLib.getUseBookStyle() || mLineGap < 0;
        o.mLineGap = bookStyle ? 1.5f : (float) mLineGap;
        o.mParaSpacing = bookStyle || mParaSpacing < 0 ? 0.3f : (float) mParaSpacing;
        o.mIndent = bookStyle || mFirstLineIndent < 0 ? 2f : (float) mFirstLineIndent;
        return o;
    }

    long byteOffsetOf(int para, int atom) {
        if (para >= mParas.size()) {
            return mContentBytes;
        }
        int charIndex = mParaCharStarts.get(para) + atom;
        if (charIndex >= mCharByteOffsets.length) {
            return mContentBytes;
        }
        return mCharByteOffsets[charIndex];
    }

    private int charIndexOf(long byteOffset) {
        int lo = 0;
        int hi = mCharByteOffsets.length - 1;
        if (byteOffset <= 0) {
            return 0;
        }
        if (byteOffset >= mContentBytes) {
            return mText.length();
        }
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (mCharByteOffsets[mid] <= byteOffset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /** {para, atom} of a byte offset. */
    private int[] paraAtomOf(long byteOffset) {
        if (byteOffset >= mContentBytes) {
            return new int[]{mParas.size(), 0};
        }
        int charIndex = charIndexOf(byteOffset);
        int lo = 0;
        int hi = mParaCharStarts.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (mParaCharStarts.get(mid) <= charIndex) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        int atom = charIndex - mParaCharStarts.get(lo);
        if (atom < 0) {
            atom = 0;
        }
        if (atom >= mParas.get(lo).length() && lo + 1 < mParas.size()) {
            return new int[]{lo + 1, 0};
        }
        return new int[]{lo, Math.min(atom, mParas.get(lo).length())};
    }

    private DktPage layoutAt(long byteOffset, DktParserOption option) {
        DkTextLayout.Options o = options(option);
        int[] pa = paraAtomOf(byteOffset);
        DkTextLayout.Page page = DkTextLayout.layoutPage(mParas, pa[0], pa[1], o);
        long start = byteOffsetOf(page.mStartPara, page.mStartAtom);
        long end = byteOffsetOf(page.mEndPara, page.mEndAtom);
        if (end <= start && start < mContentBytes) {
            end = mContentBytes;
        }
        return new DktPage(this, page, start, end, false, false, o.mPageHeight);
    }

    /**
     * The page starts of the whole file under the option, from the first page on.
     */
    private List<Long> grid(DktParserOption option) {
        String key = option.toString();
        List<Long> grid = mGrids.get(key);
        if (grid == null) {
            grid = new ArrayList<Long>();
            long offset = 0;
            do {
                grid.add(offset);
                long next = layoutAt(offset, option).mEndOffset;
                if (next <= offset) {
                    break;
                }
                offset = next;
            } while (offset < mContentBytes);
            mGrids.put(key, grid);
        }
        return grid;
    }

    private int gridIndexOf(List<Long> grid, long byteOffset) {
        int index = 0;
        for (int i = 0; i < grid.size(); ++i) {
            if (grid.get(i) <= byteOffset) {
                index = i;
            } else {
                break;
            }
        }
        return index;
    }

    /**
     * The page before (mode 0), at the page boundary holding (mode 1) or starting at (mode 2) the
     * offset. Long.MIN_VALUE gives the place before the first page, Long.MAX_VALUE the place after
     * the last one.
     */
    public synchronized DktPage acquirePage(long byteOffset, DktParserOption option, int mode) {
        if (byteOffset == Long.MIN_VALUE) {
            return new DktPage(this, new DkTextLayout.Page(), 0, 0, true, false, options(option).mPageHeight);
        }
        if (byteOffset == Long.MAX_VALUE) {
            return new DktPage(this, new DkTextLayout.Page(), mContentBytes, mContentBytes, false, true, options(option).mPageHeight);
        }
        long start = byteOffset;
        if (mode == 0 || mode == 1) {
            List<Long> grid = grid(option);
            if (mode == 0) {
                if (byteOffset <= 0) {
                    return new DktPage(this, new DkTextLayout.Page(), 0, 0, true, false, options(option).mPageHeight);
                }
                start = grid.get(gridIndexOf(grid, byteOffset - 1));
            } else {
                start = grid.get(gridIndexOf(grid, byteOffset));
            }
        }
        return acquirePage(start, option);
    }

    /**
     * The page that starts at the offset; held until released.
     */
    public synchronized DktPage acquirePage(long byteOffset, DktParserOption option) {
        String key = byteOffset + "@" + option;
        DktPage page = mPages.get(key);
        if (page == null) {
            page = byteOffset >= mContentBytes
                    ? new DktPage(this, new DkTextLayout.Page(), mContentBytes, mContentBytes, false, true, options(option).mPageHeight)
                    : layoutAt(byteOffset, option);
            mPages.put(key, page);
        }
        page.mRefCount++;
        return page;
    }

    public synchronized void releasePage(long byteOffset, DktParserOption option) {
        String key = byteOffset + "@" + option;
        DktPage page = mPages.get(key);
        if (page != null && --page.mRefCount <= 0) {
            mPages.remove(key);
        }
    }

    public synchronized void releasePage(DktPage page) {
        if (page == null) {
            return;
        }
        for (Map.Entry<String, DktPage> entry : mPages.entrySet()) {
            if (entry.getValue() == page) {
                if (--page.mRefCount <= 0) {
                    mPages.remove(entry.getKey());
                }
                return;
            }
        }
    }

    /**
     * The offset where the page starting at the offset ends.
     */
    public synchronized long calcNextPageOffset(DktParserOption option, long byteOffset) {
        if (byteOffset >= mContentBytes) {
            return mContentBytes;
        }
        long next = layoutAt(byteOffset, option).mEndOffset;
        return next <= byteOffset ? mContentBytes : next;
    }

    /**
     * The first hit of the text at or after the offset, as {start, end} byte offsets; empty when none.
     */
    public synchronized long[] findTextInBook(long byteOffset, String text, int maxCount) {
        if (text == null || text.length() == 0) {
            return new long[0];
        }
        List<Long> hits = new ArrayList<Long>();
        int from = charIndexOf(Math.max(0, byteOffset));
        String lowerText = mText.toLowerCase();
        String lowerKey = text.toLowerCase();
        while (hits.size() < Math.max(1, maxCount) * 2) {
            int index = lowerText.indexOf(lowerKey, from);
            if (index < 0) {
                break;
            }
            hits.add((long) mCharByteOffsets[index]);
            hits.add((long) mCharByteOffsets[index + text.length()]);
            from = index + Math.max(1, text.length());
        }
        long[] result = new long[hits.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = hits.get(i);
        }
        return result;
    }

    public synchronized DkFindTextSnippet getFindTextSnippet(long byteOffset, String text, int snippetLength) {
        DkFindTextSnippet snippet = new DkFindTextSnippet();
        int index = charIndexOf(byteOffset);
        int length = text == null ? 0 : text.length();
        int before = Math.max(0, (snippetLength - length) / 2);
        int start = Math.max(0, index - before);
        int end = Math.min(mText.length(), Math.max(index + length, start + snippetLength));
        String raw = mText.substring(start, end);
        snippet.mSnippetText = raw.replace('\n', ' ').replace('\r', ' ');
        snippet.mMatchStartPos = index - start;
        snippet.mMatchEndPos = index - start + length;
        return snippet;
    }

    public synchronized void setToc(long[] toc) {
        mToc = toc == null ? new long[0] : toc.clone();
    }

    /**
     * The byte offsets of the chapter titles: the stored table, or the lines that read as titles.
     */
    public synchronized long[] getToc() {
        if (mToc == null) {
            List<Long> offsets = new ArrayList<Long>();
            for (int i = 0; i < mParas.size(); ++i) {
                String para = mParas.get(i);
                if (para.length() > 0 && para.length() <= 40) {
                    Matcher m = CHAPTER_TITLE.matcher(para);
                    if (m.matches()) {
                        offsets.add(byteOffsetOf(i, 0));
                    }
                }
            }
            mToc = new long[offsets.size()];
            for (int i = 0; i < mToc.length; ++i) {
                mToc[i] = offsets.get(i);
            }
        }
        return mToc.clone();
    }

    /**
     * The line that starts at the offset.
     */
    public synchronized String getChapterTitle(long byteOffset) {
        int[] pa = paraAtomOf(byteOffset);
        if (pa[0] >= mParas.size()) {
            return "";
        }
        String para = mParas.get(pa[0]).substring(Math.min(pa[1], mParas.get(pa[0]).length()));
        return para.length() > 40 ? para.substring(0, 40) : para;
    }
}
