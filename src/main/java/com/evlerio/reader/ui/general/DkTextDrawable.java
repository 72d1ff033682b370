/*
 * Lays a string out with a shared DktRenderer and paints it glyph by glyph as a Drawable whose
 * intrinsic size follows the rendered text. Setters write into one DktLayoutOption and Paint, then
 * drop cached results in two tiers: invalidateMeasure clears the measured size and the layout, and
 * invalidateLayout clears only the per-character DktRenderTextInfo. layout() always runs measure()
 * first, then builds character positions for the current bounds, can pull a trailing ellipsis
 * left, and derives the text bounds and the vertical drawing offset. draw() walks the laid-out
 * characters, switches typeface when the charset changes, and paints each glyph that meets the
 * bounds.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.txtlib.DktLayoutOption;
import com.evlerio.kernel.txtlib.DktRenderTextInfo;
import com.evlerio.kernel.txtlib.DktRenderer;
import com.evlerio.reader.ReaderEnv;

import java.io.File;
import java.util.Arrays;

public class DkTextDrawable extends Drawable {
    /**
     * One renderer is shared by every instance; each call passes that instance's own layout option
     * and sizes.
     */
    private static final DktRenderer mDktRenderer = new DktRenderer();
    /**
     * Filled by the first constructor to run; the null check on this path keeps later instances
     * from reloading the fonts.
     */
    private static String mDefaultZhPath = null;
    private static String mDefaultEnPath = null;
    private static Typeface mDefaultZhTypeface = null;
    private static Typeface mDefaultEnTypeface = null;
    private final DktLayoutOption mDktLayoutOption = new DktLayoutOption();
    /**
     * Scratch objects reused by draw() on every call.
     */
    private String mDrawingChar = "";
    private final RectF mDrawingCharRectF = new RectF();
    private final Rect mDrawingRect = new Rect();
    private final Point mDrawingOffset = new Point();
    private final Paint mPaint = new Paint();
    /**
     * Last bounds seen by onBoundsChange, used to tell a move from a resize.
     */
    private final Rect mOldBounds = new Rect();
    private final Rect mTextBounds = new Rect();
    /**
     * The horizontal bits become the renderer's align type, and layout() reads the vertical bits
     * for the y offset.
     */
    private int mGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    private double mFirstLineIndent = 0.0d;
    private boolean mMeasureValid = false;
    private int mMeasuredWidth = 0;
    private int mMeasuredHeight = 0;
    private Typeface mZhTypeface = null;
    private Typeface mEnTypeface = null;
    /**
     * Null means layout() must rebuild it before any query or draw.
     */
    private DktRenderTextInfo mDktTextInfo = null;
    private String mText = "";
    /**
     * Cached converted text, cleared whenever mText changes.
     */
    private String mChtText = null;
    private int mTextColor = Color.BLACK;
    /**
     * Integer.MAX_VALUE selects height-limited layout instead of line-limited layout.
     */
    private int mMaxLines = Integer.MAX_VALUE;
    private TextUtils.TruncateAt mEllipsize = TextUtils.TruncateAt.END;
    private boolean mEndingEllipsisBlank = false;
    private boolean mChsToChtChars = false;

    public DkTextDrawable() {
        if (mDefaultZhPath == null) {
            mDefaultZhPath = ReaderEnv.get().getSystemFontFileZh().getAbsolutePath();
            mDefaultEnPath = ReaderEnv.get().getSystemFontFileEn().getAbsolutePath();
            try {
                // Both default typefaces are created from the Chinese font file. If that throws,
                // both stay null, and Paint.setTypeface(null) then uses the platform default.
                DkTextDrawable.mDefaultZhTypeface = (DkTextDrawable.mDefaultEnTypeface = Typeface.createFromFile(DkTextDrawable.mDefaultZhPath));
            } catch (Throwable th) {
                // font could not be loaded; the paint falls back to the system default
            }
        }
        this.mDktLayoutOption.mFontSize = 16.0d;
        this.mDktLayoutOption.mLineGap = 1.2d;
        DktLayoutOption dkt = this.mDktLayoutOption;
        // Paragraph spacing starts as the line gap minus one, so 0.2 with the 1.2 gap.
        dkt.mParaSpacing = dkt.mLineGap - 1.0d;
        dkt = this.mDktLayoutOption;
        dkt.mTabStop = 4.0d;
        dkt.mIndent = 0.0d;
        dkt.mZhFontPath = mDefaultZhPath;
        dkt.mEnFontPath = mDefaultEnPath;
        dkt = this.mDktLayoutOption;
        // The initial LEFT | CENTER_VERTICAL gravity maps to align type 0.
        dkt.mAlignType = getDkAlignType(this.mGravity);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setSubpixelText(true);
        // Center alignment lets draw() pass each character rect's centerX as the x position.
        this.mPaint.setTextAlign(Paint.Align.CENTER);
        this.mPaint.setTextSize((float) this.mDktLayoutOption.mFontSize);
        this.mPaint.setColor(this.mTextColor);
    }

    public String getText() {
        return this.mText;
    }

    public void setText(String s) {
        String oldText = this.mText;
        this.mText = s;
        // TextUtils.equals treats two nulls as equal, so the cache is kept when nothing really
        // changed.
        if (!TextUtils.equals(oldText, this.mText)) {
            this.mChtText = null;
            invalidateMeasure();
        }
    }

    public void setTextColor(int color) {
        if (this.mTextColor != color) {
            this.mTextColor = color;
            this.mPaint.setColor(this.mTextColor);
            invalidateSelf();
        }
    }

    public float getTextSize() {
        return (float) this.mDktLayoutOption.mFontSize;
    }

    public void setTextSize(int size) {
        if (this.mDktLayoutOption.mFontSize != ((double) size)) {
            this.mDktLayoutOption.mFontSize = (double) size;
            this.mDktTextInfo = null;
            // The paint size is kept equal to the layout font size so glyphs are drawn at the size
            // they were laid out for.
            this.mPaint.setTextSize((float) size);
            invalidateMeasure();
        }
    }

    public boolean getChsToChtChars() {
        return this.mChsToChtChars;
    }

    public void setChsToChtChars(boolean enable) {
        if (this.mChsToChtChars != enable) {
            this.mChsToChtChars = enable;
            invalidateMeasure();
        }
    }

    /**
     * If the file cannot be loaded, the exception is swallowed and the previous typeface and font
     * path stay in place.
     */
    public void setEnTypefaceFile(File f) {
        try {
            this.mEnTypeface = Typeface.createFromFile(f);
            this.mDktLayoutOption.mEnFontPath = f.getAbsolutePath();
            invalidateMeasure();
        } catch (Throwable th) {
        }
    }

    public void setZhTypefaceFile(File f) {
        try {
            this.mZhTypeface = Typeface.createFromFile(f);
            this.mDktLayoutOption.mZhFontPath = f.getAbsolutePath();
            invalidateMeasure();
        } catch (Throwable th) {
        }
    }

    public void setEllipsize(TextUtils.TruncateAt truncateAt) {
        TextUtils.TruncateAt oldEllipsize = this.mEllipsize;
        // Any value other than MIDDLE, including null or START, is stored as END. Only END asks
        // the renderer for a trailing ellipsis.
        this.mEllipsize = truncateAt == TextUtils.TruncateAt.MIDDLE ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END;
        if (this.mEllipsize != oldEllipsize) {
            this.mDktTextInfo = null;
            invalidateMeasure();
        }
    }

    public void setEndingEllipsisBlank(boolean blank) {
        if (this.mEndingEllipsisBlank != blank) {
            this.mEndingEllipsisBlank = blank;
            // Only the layout is dropped, because measure() does not use this flag.
            invalidateLayout();
        }
    }

    public void setGravity(int gravity) {
        if (this.mGravity != gravity) {
            this.mGravity = gravity;
            this.mDktLayoutOption.mAlignType = getDkAlignType(gravity);
            this.mDktTextInfo = null;
            invalidateMeasure();
        }
    }

    private int getDkAlignType(int gravity) {
        // Only the horizontal bits count. LEFT gives 0, RIGHT gives 1, CENTER_HORIZONTAL gives 2,
        // and any other value, such as FILL_HORIZONTAL or no horizontal bits at all, gives 3.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                return 0;
            case Gravity.RIGHT:
                return 1;
            case Gravity.CENTER_HORIZONTAL:
                return 2;
            default:
                return 3;
        }
    }

    public void setMaxLineCount(int count) {
        // A count of zero or less becomes 1.
        count = Math.max(1, count);
        if (this.mMaxLines != count) {
            this.mMaxLines = count;
            invalidateMeasure();
        }
    }

    public int getLineCount() {
        layout();
        return this.mDktTextInfo.mLineCount;
    }

    /**
     * Walks the source text and the laid-out characters side by side. A matching character is kept
     * only while its rect is non-empty and lies fully inside rect, and the first failure stops the
     * walk. A source character with no match is appended anyway.
     */
    public String getTextInRect(RectF rect) {
        layout();
        StringBuilder ab = new StringBuilder();
        RectF charRect = UiUtils.tempRectFs.acquire();
        int offset = 0;
        int off = 0;
        // Stops when either string runs out.
        while (off < this.mText.length() && off + offset < this.mDktTextInfo.mChars.length()) {
            String curCh = this.mText.substring(off, off + 1);
            String drawingCh = this.mDktTextInfo.mChars.substring(off + offset, (off + offset) + 1);
            if (drawingCh.equals(curCh)) {
                if (!fillCharRect(charRect, off + offset, this.mDktTextInfo)) {
                    break;
                } else if (charRect.isEmpty() || !rect.contains(charRect)) {
                    break;
                } else {
                    ab.append(drawingCh);
                }
            } else {
                // Holding the laid-out index back lets the next source character be compared with
                // the same laid-out one. For example, with text "a c" laid out as "ac", the space
                // is appended here and the following 'c' still matches index 1.
                offset--;
                ab.append(curCh);
            }
            off++;
        }
        UiUtils.tempRectFs.release(charRect);
        return ab.toString();
    }

    public boolean isContentTruncated() {
        layout();
        // Returns the renderer's mFollowAfter flag for the current layout, the same flag layout()
        // checks before moving the ending ellipsis.
        return this.mDktTextInfo.mFollowAfter;
    }

    public double getFirstLineIndent() {
        return this.mFirstLineIndent;
    }

    public void setFirstLineIndent(double firstLineIndent) {
        // Negative indents are clamped to zero.
        firstLineIndent = Math.max(0.0d, firstLineIndent);
        if (Double.compare(this.mFirstLineIndent, firstLineIndent) != 0) {
            this.mFirstLineIndent = firstLineIndent;
            invalidateMeasure();
        }
    }

    public double getLineGap() {
        return this.mDktLayoutOption.mLineGap;
    }

    public void setLineGap(double lineGap) {
        // Line gaps below 1 are raised to 1. Paragraph spacing is left unchanged.
        lineGap = Math.max(1.0d, lineGap);
        if (Double.compare(this.mDktLayoutOption.mLineGap, lineGap) != 0) {
            this.mDktLayoutOption.mLineGap = lineGap;
            invalidateMeasure();
        }
    }

    public double getParaSpacing() {
        return this.mDktLayoutOption.mParaSpacing;
    }

    public void setParaSpacing(double paraSpacing) {
        paraSpacing = Math.max(0.0d, paraSpacing);
        if (Double.compare(this.mDktLayoutOption.mParaSpacing, paraSpacing) != 0) {
            this.mDktLayoutOption.mParaSpacing = paraSpacing;
            invalidateMeasure();
        }
    }

    public double getTabStop() {
        return this.mDktLayoutOption.mTabStop;
    }

    public void setTabStop(double tabStop) {
        // The tab stop is stored without clamping.
        if (Double.compare(this.mDktLayoutOption.mTabStop, tabStop) != 0) {
            this.mDktLayoutOption.mTabStop = tabStop;
            invalidateMeasure();
        }
    }

    public Rect getTextBounds() {
        layout();
        // Returns the internal Rect itself, so a later layout pass changes what the caller holds.
        return this.mTextBounds;
    }

    public boolean isMeasureValid() {
        return this.mMeasureValid;
    }

    public int getIntrinsicHeight() {
        // The size comes from measure(), which depends on the current bounds width.
        measure();
        return this.mMeasuredHeight;
    }

    public int getIntrinsicWidth() {
        measure();
        return this.mMeasuredWidth;
    }

    public void draw(Canvas canvas) {
        layout();
        // Nothing is drawn unless at least one character has a top-left and a bottom-right pair.
        if (this.mDktTextInfo.mCharTopLefts.length >= 2 && this.mDktTextInfo.mCharBottomRights.length >= 2) {
            this.mDrawingRect.set(getBounds());
            int lastCharCharset = -1;
            for (int chIndex = 0; chIndex < this.mDktTextInfo.mChars.length(); chIndex++) {
                this.mDrawingChar = substring(this.mDktTextInfo.mChars, chIndex, chIndex + 1);
                // Charset 0 selects the English typeface and any other value the Chinese one. The
                // starting value of -1 forces a typeface on the first character, and later
                // characters switch it only when the charset changes.
                if (lastCharCharset != charCharset(chIndex, this.mDktTextInfo)) {
                    lastCharCharset = charCharset(chIndex, this.mDktTextInfo);
                    Paint paint = this.mPaint;
                    Typeface zhTypeface = lastCharCharset == 0 ? getEnTypeface() : getZhTypeface();
                    paint.setTypeface(zhTypeface);
                }
                if (fillCharRect(this.mDrawingCharRectF, chIndex, this.mDktTextInfo)) {
                    // Character rects are in layout space, so they are shifted by the offset
                    // layout() computed from the bounds and gravity.
                    this.mDrawingCharRectF.offset((float) this.mDrawingOffset.x, (float) this.mDrawingOffset.y);
                    // Glyphs wholly outside the bounds are skipped.
                    if (this.mDrawingCharRectF.intersects((float) this.mDrawingRect.left, (float) this.mDrawingRect.top, (float) this.mDrawingRect.right, (float) this.mDrawingRect.bottom)) {
                        // The y position is the second value of the character's mCharXYs pair,
                        // shifted by the same vertical offset as its rect.
                        canvas.drawText(this.mDrawingChar, this.mDrawingCharRectF.centerX(), this.mDktTextInfo.mCharXYs[(chIndex * 2) + 1] + ((float) this.mDrawingOffset.y), this.mPaint);
                    }
                }
            }
        }
    }

    /**
     * start and end count code points, so a surrogate pair counts as one. Out-of-range indices
     * return the empty string instead of throwing.
     */
    private String substring(String text, int start, int end) {
        String ret = "";
        try {
            return text.substring(text.offsetByCodePoints(0, start), text.offsetByCodePoints(0, end));
        } catch (Exception e) {
            return ret;
        }
    }

    public int getOpacity() {
        // Always TRANSLUCENT, because only the glyphs are painted.
        return PixelFormat.TRANSLUCENT;
    }

    public void setAlpha(int alpha) {
        this.mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Any move drops the layout, because the drawing offsets depend on position. Only a change
        // of width or height also drops the measure.
        if (!bounds.equals(this.mOldBounds)) {
            invalidateLayout();
            if (bounds.width() != this.mOldBounds.width() || bounds.height() != this.mOldBounds.height()) {
                invalidateMeasure();
            }
            this.mOldBounds.set(bounds);
        }
    }

    private String getRenderText() {
        String text = TextUtils.isEmpty(this.mText) ? "" : this.mText;
        if (this.mChsToChtChars) {
            // The conversion runs once per text. Turning the option off keeps the cache for the
            // next time it is turned on.
            if (this.mChtText == null) {
                this.mChtText = DkUtils.chs2chtText(text);
            }
            text = this.mChtText;
        }
        return text;
    }

    private Typeface getZhTypeface() {
        return this.mZhTypeface != null ? this.mZhTypeface : mDefaultZhTypeface;
    }

    private Typeface getEnTypeface() {
        return this.mEnTypeface == null ? mDefaultEnTypeface : this.mEnTypeface;
    }

    private void invalidateMeasure() {
        // Measure depends on everything layout depends on, so clearing it also clears the layout.
        this.mMeasureValid = false;
        invalidateLayout();
    }

    private void invalidateLayout() {
        this.mDktTextInfo = null;
        invalidateSelf();
    }

    private static int charCharset(int charIndex, DktRenderTextInfo info) {
        // Indices outside the charset array fall back to 0, which selects the English typeface.
        if (charIndex < 0) {
            return 0;
        }
        if (charIndex >= info.mCharCharsets.length) {
            return 0;
        }
        return info.mCharCharsets[charIndex];
    }

    /**
     * Each array holds x,y pairs, so character i sits at 2i and 2i+1. The method returns false and
     * leaves charRect untouched when any of the three arrays lacks that pair.
     */
    private static boolean fillCharRect(RectF charRect, int charIndex, DktRenderTextInfo info) {
        if (charIndex < 0) {
            return false;
        }
        if ((charIndex * 2) + 1 >= info.mCharTopLefts.length) {
            return false;
        }
        if ((charIndex * 2) + 1 >= info.mCharBottomRights.length) {
            return false;
        }
        if ((charIndex * 2) + 1 >= info.mCharXYs.length) {
            return false;
        }
        charRect.left = info.mCharTopLefts[charIndex * 2];
        charRect.top = info.mCharTopLefts[(charIndex * 2) + 1];
        charRect.right = info.mCharBottomRights[charIndex * 2];
        charRect.bottom = info.mCharBottomRights[(charIndex * 2) + 1];
        return true;
    }

    private void layout() {
        measure();
        if (this.mDktTextInfo == null) {
            DktRenderTextInfo layoutDrawable;
            Rect bounds = getBounds();
            DktLayoutOption dktLayoutOption = this.mDktLayoutOption;
            // The first-line indent is used only when more than one line is allowed and the
            // alignment is not centered. The shared option is rewritten on every pass.
            boolean useIndent = this.mMaxLines > 1 && this.mDktLayoutOption.mAlignType != 2;
            dktLayoutOption.mIndent = useIndent ? this.mFirstLineIndent : 0.0d;
            // A finite line limit lays out by line count. Otherwise the text is laid out to fit
            // the bounds height.
            if (this.mMaxLines < Integer.MAX_VALUE) {
                layoutDrawable = mDktRenderer.getRenderInfoByLineCount(getRenderText(), this.mDktLayoutOption, (float) bounds.width(), this.mMaxLines, this.mEllipsize == TextUtils.TruncateAt.END);
            } else {
                layoutDrawable = mDktRenderer.getRenderInfoByHeight(getRenderText(), this.mDktLayoutOption, (float) bounds.width(), (float) bounds.height(), this.mEllipsize == TextUtils.TruncateAt.END);
            }
            // Drop the six characters before the trailing ellipsis and shift the ellipsis left into their place
            if (this.mEndingEllipsisBlank && layoutDrawable.mFollowAfter && layoutDrawable.mChars.length() * 2 == layoutDrawable.mCharXYs.length) {
                // With 20 laid-out characters, start is 11 and end is 17. Characters 11 to 16 are
                // removed, and the three characters from index 17 move to indices 11 to 13.
                int start = (layoutDrawable.mChars.length() - 3) - 6;
                int end = layoutDrawable.mChars.length() - 3;
                // Moves the characters only when the first removed character and the ellipsis
                // share a y, meaning they sit on the same line.
                if (start > 0 && layoutDrawable.mCharXYs[(start * 2) + 1] == layoutDrawable.mCharXYs[(end * 2) + 1]) {
                    // The original arrays are kept, because copyOf makes new arrays and the loop
                    // below reads the old positions.
                    String ch = layoutDrawable.mChars;
                    float[] xys = layoutDrawable.mCharXYs;
                    float[] charTopLefts = layoutDrawable.mCharTopLefts;
                    float[] charBottomRights = layoutDrawable.mCharBottomRights;
                    // Negative, because start lies left of end on the same line. Adding it shifts
                    // the moved characters left.
                    float offset = layoutDrawable.mCharXYs[(start * 2) + 0] - layoutDrawable.mCharXYs[(end * 2) + 0];
                    layoutDrawable.mChars = ch.substring(0, start) + ch.substring(end);
                    // Cuts each array to start + 3 pairs, which is 28 floats in the example above.
                    layoutDrawable.mCharXYs = Arrays.copyOf(layoutDrawable.mCharXYs, (start + 3) * 2);
                    layoutDrawable.mCharTopLefts = Arrays.copyOf(layoutDrawable.mCharTopLefts, (start + 3) * 2);
                    layoutDrawable.mCharBottomRights = Arrays.copyOf(layoutDrawable.mCharBottomRights, (start + 3) * 2);
                    for (int i = 0; i < 3; i++) {
                        layoutDrawable.mCharXYs[((start + i) * 2) + 0] = xys[((end + i) * 2) + 0] + offset;
                        layoutDrawable.mCharXYs[((start + i) * 2) + 1] = xys[((end + i) * 2) + 1];
                        layoutDrawable.mCharTopLefts[((start + i) * 2) + 0] = charTopLefts[((end + i) * 2) + 0] + offset;
                        layoutDrawable.mCharTopLefts[((start + i) * 2) + 1] = charTopLefts[((end + i) * 2) + 1];
                        layoutDrawable.mCharBottomRights[((start + i) * 2) + 0] = charBottomRights[((end + i) * 2) + 0] + offset;
                        layoutDrawable.mCharBottomRights[((start + i) * 2) + 1] = charBottomRights[((end + i) * 2) + 1];
                    }
                }
            }
            this.mDktTextInfo = layoutDrawable;
            // An empty layout leaves the text bounds empty, so its height is zero.
            if (this.mDktTextInfo.mCharTopLefts.length < 2 || this.mDktTextInfo.mCharBottomRights.length < 2) {
                this.mTextBounds.setEmpty();
            } else {
                // The bounds run from the first character's top-left to the last character's
                // bottom-right.
                this.mTextBounds.left = Math.round(this.mDktTextInfo.mCharTopLefts[0]);
                this.mTextBounds.top = Math.round(this.mDktTextInfo.mCharTopLefts[1]);
                this.mTextBounds.right = Math.round(this.mDktTextInfo.mCharBottomRights[this.mDktTextInfo.mCharBottomRights.length - 2]);
                this.mTextBounds.bottom = Math.round(this.mDktTextInfo.mCharBottomRights[this.mDktTextInfo.mCharBottomRights.length - 1]);
            }
            // Horizontal alignment is handled by the renderer's align type, so x is always
            // bounds.left.
            this.mDrawingOffset.x = bounds.left;
            switch (this.mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    // For example, with bounds top 100 and height 60 and a text height of 40, y is
                    // 100 + 10 = 110.
                    this.mDrawingOffset.y = bounds.top + ((bounds.height() - this.mTextBounds.height()) / 2);
                    return;
                case Gravity.BOTTOM:
                    this.mDrawingOffset.y = bounds.bottom - this.mTextBounds.height();
                    return;
                default:
                    this.mDrawingOffset.y = bounds.top;
                    return;
            }
        }
    }

    private void measure() {
        // Runs only after a setter or resize has cleared mMeasureValid.
        if (!this.mMeasureValid) {
            DkBox layoutBox;
            Rect bounds = getBounds();
            DktLayoutOption dktLayoutOption = this.mDktLayoutOption;
            boolean useIndent = this.mMaxLines > 1 && this.mDktLayoutOption.mAlignType != 2;
            dktLayoutOption.mIndent = useIndent ? this.mFirstLineIndent : 0.0d;
            if (this.mMaxLines < Integer.MAX_VALUE) {
                layoutBox = mDktRenderer.getRenderBoxByLineCount(getRenderText(), this.mDktLayoutOption, (float) bounds.width(), this.mMaxLines, this.mEllipsize == TextUtils.TruncateAt.END);
            } else {
                // The height passed is Integer.MAX_VALUE rather than the bounds height, so the
                // measured height covers the whole text at the current width.
                layoutBox = mDktRenderer.getRenderBoxByHeight(getRenderText(), this.mDktLayoutOption, (float) bounds.width(), (float) Integer.MAX_VALUE, this.mEllipsize == TextUtils.TruncateAt.END);
            }
            // Intrinsic sizes are the rounded extents of the render box.
            this.mMeasuredWidth = Math.round(layoutBox.mX1 - layoutBox.mX0);
            this.mMeasuredHeight = Math.round(layoutBox.mY1 - layoutBox.mY0);
            this.mMeasureValid = true;
        }
    }
}
