/*
 * Lays out text with a shared external DktRenderer instead of Android's text layout, then paints
 * each laid-out character one at a time with a single Paint. Setters write into a DktLayoutOption
 * and invalidate at one of two levels: invalidateMeasure clears the measured size and falls
 * through to invalidateLayout, which drops the cached DktRenderTextInfo and requests a redraw.
 * measure() finds the intrinsic size from a renderer box. layout() calls measure first, then
 * builds per-character positions for the current bounds, may rewrite the ending characters, and
 * derives the text bounds and the vertical drawing offset. draw and the line-count, truncation,
 * bounds and rect queries all run layout lazily before reading its result.
 */
package com.evlerio.home.common;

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
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.DkHomeEnv;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.txtlib.DktLayoutOption;
import com.evlerio.kernel.txtlib.DktRenderTextInfo;
import com.evlerio.kernel.txtlib.DktRenderer;

import java.io.File;
import java.util.Arrays;

public class DkTextDrawable extends Drawable {
    /**
     * One renderer serves every instance, so layout calls from different drawables go through the
     * same object.
     */
    private static final DktRenderer mDktRenderer = new DktRenderer();
    /**
     * The default font paths and typefaces are filled once, by the first constructor that finds
     * mDefaultZhPath null, and are then shared by all instances.
     */
    private static String mDefaultZhPath = null;
    private static String mDefaultEnPath = null;
    private static Typeface mDefaultZhTypeface = null;
    private static Typeface mDefaultEnTypeface = null;

    private final DktLayoutOption mDktLayoutOption = new DktLayoutOption();
    /**
     * A one-element buffer reused on every glyph, so draw can hand a single char to
     * Canvas.drawText without allocating.
     */
    private final char[] mDrawingChar = new char[1];
    private final RectF mDrawingCharRectF = new RectF();
    private final Rect mDrawingRect = new Rect();
    /**
     * Added to the renderer's coordinates when drawing: x is always the bounds' left edge, and
     * layout picks y from the vertical gravity.
     */
    private final Point mDrawingOffset = new Point();
    private final Paint mPaint = new Paint();
    /**
     * The last bounds handled by onBoundsChange, used to tell a move apart from a resize.
     */
    private final Rect mOldBounds = new Rect();
    /**
     * Rounded box from the first character's top-left to the last character's bottom-right, in
     * renderer coordinates.
     */
    private final Rect mTextBounds = new Rect();

    private int mGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    private double mFirstLineIndent = 0;
    private boolean mMeasureValid = false;
    private int mMeasuredWidth = 0;
    private int mMeasuredHeight = 0;
    private Typeface mZhTypeface = null;
    private Typeface mEnTypeface = null;
    private DktRenderTextInfo mDktTextInfo = null;
    private String mText = "";
    /**
     * Cached traditional-character form of mText; setText clears it whenever the text really
     * changes.
     */
    private String mChtText = null;
    private int mTextColor = Color.BLACK;
    /**
     * Integer.MAX_VALUE means no line limit; in that case layout fits the text to the bounds'
     * height instead of to a line count.
     */
    private int mMaxLines = Integer.MAX_VALUE;
    private TruncateAt mEllipsize = TruncateAt.END;
    private boolean mEndingEllipsisBlank = false;
    private boolean mChsToChtChars = false;

    public DkTextDrawable() {
        // If createFromFile throws, the error is swallowed and both default typefaces stay null.
        if (mDefaultZhPath == null) {
            mDefaultZhPath = DkHomeEnv.get().getSystemFontFileZh().getAbsolutePath();
            mDefaultEnPath = DkHomeEnv.get().getSystemFontFileEn().getAbsolutePath();
            try {
                // Both default typefaces are built from the Zh font file; the En path is only
                // handed to the renderer.
                mDefaultEnTypeface = mDefaultZhTypeface = Typeface.createFromFile(mDefaultZhPath);
            } catch (Throwable t) {
                // ignore
            }
        }

        mDktLayoutOption.mFontSize = 16;
        mDktLayoutOption.mLineGap = 1.2;
        // Paragraph spacing starts as the line gap minus one, so 1.2 - 1.0 gives about 0.2.
        mDktLayoutOption.mParaSpacing = mDktLayoutOption.mLineGap - 1.0;
        mDktLayoutOption.mTabStop = 4;
        mDktLayoutOption.mIndent = 0;

        mDktLayoutOption.mZhFontPath = mDefaultZhPath;
        mDktLayoutOption.mEnFontPath = mDefaultEnPath;

        // The initial gravity LEFT | CENTER_VERTICAL maps to align type 0.
        mDktLayoutOption.mAlignType = getDkAlignType(mGravity);

        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);
        // CENTER alignment matches draw, which passes each character rect's centerX as the x
        // position.
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize((float)mDktLayoutOption.mFontSize);
        mPaint.setColor(mTextColor);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        String oldRawText = mText;
        mText = text;

        // Only a real change clears the conversion cache and remeasures; setting equal text does
        // nothing.
        if (!TextUtils.equals(oldRawText, mText)) {
            mChtText = null;
            invalidateMeasure();
        }
    }

    public void setTextColor(int color) {
        if (mTextColor != color) {
            mTextColor = color;
            mPaint.setColor(mTextColor);
            invalidateSelf();
        }
    }

    public float getTextSize() {
        return (float) mDktLayoutOption.mFontSize;
    }

    public void setTextSize(int size) {
        if (mDktLayoutOption.mFontSize != (double) size) {
            mDktLayoutOption.mFontSize = size;
            mDktTextInfo = null;
            mPaint.setTextSize(size);
            invalidateMeasure();
        }
    }

    public boolean getChsToChtChars() {
        return mChsToChtChars;
    }

    public void setChsToChtChars(boolean use) {
        if (mChsToChtChars != use) {
            mChsToChtChars = use;
            invalidateMeasure();
        }
    }

    public void setEnTypefaceFile(File typefaceFile) {
        mDktLayoutOption.mEnFontPath = typefaceFile.getAbsolutePath();
        mEnTypeface = Typeface.createFromFile(mDktLayoutOption.mEnFontPath);
        invalidateMeasure();
    }

    public void setZhTypefaceFile(File typefaceFile) {
        mDktLayoutOption.mZhFontPath = typefaceFile.getAbsolutePath();
        mZhTypeface = Typeface.createFromFile(mDktLayoutOption.mZhFontPath);
        invalidateMeasure();
    }

    public void setEllipsize(TruncateAt mode) {
        TruncateAt oldEllipsize = mEllipsize;
        // Any mode other than MIDDLE, including null or START, is stored as END; the renderer is
        // told only whether the mode is END.
        mEllipsize = (mode == TextUtils.TruncateAt.MIDDLE ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);

        if (mEllipsize != oldEllipsize) {
            mDktTextInfo = null;
            invalidateMeasure();
        }
    }

    public void setEndingEllipsisBlank(boolean blank) {
        if (mEndingEllipsisBlank != blank) {
            mEndingEllipsisBlank = blank;
            // Only the layout is dropped, because the blank-ellipsis rewrite runs after the
            // renderer and leaves the measured size unchanged.
            invalidateLayout();
        }
    }

    public void setGravity(int gravity) {
        if (mGravity != gravity) {
            mGravity = gravity;
            mDktLayoutOption.mAlignType = getDkAlignType(mGravity);

            mDktTextInfo = null;
            invalidateMeasure();
        }
    }

    public void setMaxLineCount(int count) {
        // Counts below 1 clamp to 1. Passing Integer.MAX_VALUE restores the unlimited,
        // height-fitted mode.
        count = Math.max(1, count);

        if (mMaxLines != count) {
            mMaxLines = count;
            invalidateMeasure();
        }
    }

    public int getLineCount() {
        layout();

        return mDktTextInfo.mLineCount;
    }

    /**
     * Walks the original text against the rendered chars. A mismatch moves offset back by one, so
     * each later original index maps one rendered index earlier, and the original char is appended
     * with no rect check. For example, with original "abc" and rendered "ac", 'b' mismatches
     * against 'c' and is appended, then i=2 reads rendered index 1 and matches 'c'.
     */
    public String getTextInRect(RectF rectF) {
        layout();

        int offset = 0;
        StringBuilder result = new StringBuilder();
        String originalChar;
        String finalChar;
        // The pooled RectF is released after the loop, so it must not be kept.
        RectF charRect = UiUtils.tempRectFs.acquire();

        for (int i = 0; i < mText.length(); i++) {
            originalChar = mText.substring(i, i + 1);
            finalChar = "";
            int index = i + offset;
            // Past the end of the rendered chars, finalChar stays "" and the char is handled as a
            // mismatch.
            if (index + 1 <= mDktTextInfo.mChars.length()) {
                finalChar = mDktTextInfo.mChars.substring(index, index + 1);
            }

            if (finalChar.equals(originalChar)) {
                // Stops at the first matched char whose rect is missing, empty or not wholly
                // inside rectF. The rect is in renderer coordinates, with no drawing offset added.
                if (!fillCharRect(charRect, index, mDktTextInfo) || charRect.isEmpty() || !rectF.contains(charRect)) {
                    break;
                } else {
                    result.append(finalChar);
                }
            } else {
                offset--;
                result.append(originalChar);
            }
        }

        UiUtils.tempRectFs.release(charRect);
        return result.toString();
    }

    public boolean isContentTruncated() {
        layout();

        // Reports the renderer's mFollowAfter flag, which layout also requires before it rewrites
        // the ending characters.
        return mDktTextInfo.mFollowAfter;
    }

    public double getFirstLineIndent() {
        return mFirstLineIndent;
    }

    public void setFirstLineIndent(double firstLineIndent) {
        firstLineIndent = Math.max(0, firstLineIndent);

        if (Double.compare(mFirstLineIndent, firstLineIndent) != 0) {
            mFirstLineIndent = firstLineIndent;
            invalidateMeasure();
        }
    }

    public double getLineGap() {
        return mDktLayoutOption.mLineGap;
    }

    public void setLineGap(double lineGap) {
        // Values below 1 clamp to 1.
        lineGap = Math.max(1, lineGap);

        if (Double.compare(mDktLayoutOption.mLineGap, lineGap) != 0) {
            mDktLayoutOption.mLineGap = lineGap;
            invalidateMeasure();
        }
    }

    public double getParaSpacing() {
        return mDktLayoutOption.mParaSpacing;
    }

    public void setParaSpacing(double paraSpacing) {
        paraSpacing = Math.max(0, paraSpacing);

        if (Double.compare(mDktLayoutOption.mParaSpacing, paraSpacing) != 0) {
            mDktLayoutOption.mParaSpacing = paraSpacing;
            invalidateMeasure();
        }
    }

    public double getTabStop() {
        return mDktLayoutOption.mTabStop;
    }

    /**
     * Unlike the other spacing setters, the tab stop is not clamped.
     */
    public void setTabStop(double tabStop) {
        if (Double.compare(mDktLayoutOption.mTabStop, tabStop) != 0) {
            mDktLayoutOption.mTabStop = tabStop;
            invalidateMeasure();
        }
    }

    /**
     * Returns the internal Rect itself, which the next layout overwrites.
     */
    public Rect getTextBounds() {
        layout();

        return mTextBounds;
    }

    /**
     * False until the first measure and again after any invalidateMeasure.
     */
    public boolean isMeasureValid() {
        return mMeasureValid;
    }

    @Override
    public int getIntrinsicHeight() {
        // The intrinsic size depends on the current bounds, because measure wraps to
        // getBounds().width().
        measure();
        return mMeasuredHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        measure();
        return mMeasuredWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        layout();

        // Coordinates are stored as x,y pairs, so fewer than two entries means no character was
        // laid out.
        if (mDktTextInfo.mCharTopLefts.length < 2 || mDktTextInfo.mCharBottomRights.length < 2) {
            return;
        }

        mDrawingRect.set(getBounds());
        int lastCharset = -1;

        for (int i = 0; i < mDktTextInfo.mChars.length(); i++) {
            mDrawingChar[0] = mDktTextInfo.mChars.charAt(i);

            // The typeface changes only when the charset differs from the previous char's: charset
            // 0 uses the En typeface and any other value uses the Zh one.
            if (lastCharset != charCharset(i, mDktTextInfo)) {
                lastCharset = charCharset(i, mDktTextInfo);
                mPaint.setTypeface((lastCharset == 0 ? getEnTypeface() : getZhTypeface()));
            }

            // Chars whose rect cannot be filled are skipped, and so are those that lie fully
            // outside the bounds after the offset.
            if (fillCharRect(mDrawingCharRectF, i, mDktTextInfo)) {
                mDrawingCharRectF.offset(mDrawingOffset.x, mDrawingOffset.y);
                if (mDrawingCharRectF.intersects(mDrawingRect.left, mDrawingRect.top, mDrawingRect.right, mDrawingRect.bottom)) {
                    // y is the baseline from the odd entry of mCharXYs plus the offset; x is the
                    // rect center, to match CENTER alignment.
                    canvas.drawText(mDrawingChar, 0, 1,
                            mDrawingCharRectF.centerX(), mDktTextInfo.mCharXYs[i * 2 + 1] + mDrawingOffset.y, mPaint);
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // A move only relayouts, because the offset depends on the bounds' left and top. A size
        // change also remeasures, because the width and height feed the renderer.
        if (!bounds.equals(mOldBounds)) {
            invalidateLayout();
            if (bounds.width() != mOldBounds.width() || bounds.height() != mOldBounds.height()) {
                invalidateMeasure();
            }

            mOldBounds.set(bounds);
        }
    }

    private String getRenderText() {
        // Null and empty text both become "".
        String result = TextUtils.isEmpty(mText) ? "" : mText;

        if (mChsToChtChars) {
            // The conversion runs at most once per text value; the result is reused until setText
            // changes the text.
            if (mChtText == null) {
                mChtText = DkUtils.chs2chtText(result);
            }
            result = mChtText;
        }

        return result;
    }

    /**
     * A per-instance typeface wins; otherwise the shared default is used, which may be null.
     */
    private Typeface getZhTypeface() {
        return mZhTypeface == null ? mDefaultZhTypeface : mZhTypeface;
    }

    private Typeface getEnTypeface() {
        return mEnTypeface == null ? mDefaultEnTypeface : mEnTypeface;
    }

    private void invalidateMeasure() {
        mMeasureValid = false;

        invalidateLayout();
    }

    private void invalidateLayout() {
        mDktTextInfo = null;

        invalidateSelf();
    }

    /**
     * An out-of-range index reads as charset 0, which draw renders with the En typeface.
     */
    private static int charCharset(int index, DktRenderTextInfo layoutResult) {
        if (index < 0) {
            return 0;
        }

        if (index >= layoutResult.mCharCharsets.length) {
            return 0;
        }

        return layoutResult.mCharCharsets[index];
    }

    /**
     * Reads the pair at 2*index from each array. For example, index 3 needs entries 6 and 7, so
     * each array must hold at least 8 values. It fails without touching out when any array is too
     * short, including mCharXYs, from which draw takes the baseline.
     */
    private static boolean fillCharRect(RectF out, int index, DktRenderTextInfo layoutResult) {
        if (index < 0) {
            return false;
        }

        index *= 2;
        if (index + 1 >= layoutResult.mCharTopLefts.length) {
            return false;
        }

        if (index + 1 >= layoutResult.mCharBottomRights.length) {
            return false;
        }

        if (index + 1 >= layoutResult.mCharXYs.length) {
            return false;
        }

        out.left = layoutResult.mCharTopLefts[index];
        out.top = layoutResult.mCharTopLefts[index + 1];
        out.right = layoutResult.mCharBottomRights[index];
        out.bottom = layoutResult.mCharBottomRights[index + 1];

        return true;
    }

    private void layout() {
        measure();
        if (mDktTextInfo != null) {
            return;
        }

        Rect rect = getBounds();
        // No first-line indent for single-line or horizontally centered text (align type 2)
        mDktLayoutOption.mIndent = (mMaxLines > 1 && mDktLayoutOption.mAlignType != 2) ? mFirstLineIndent : 0;

        // With a line limit, the renderer lays out by width and line count alone; without one, it
        // fits to both bounds width and height.
        if (mMaxLines < Integer.MAX_VALUE) {
            mDktTextInfo = mDktRenderer.getRenderInfoByLineCount(
                getRenderText(), mDktLayoutOption, rect.width(), mMaxLines, mEllipsize == TextUtils.TruncateAt.END);
        } else {
            mDktTextInfo = mDktRenderer.getRenderInfoByHeight(
                getRenderText(), mDktLayoutOption, rect.width(), rect.height(), mEllipsize == TextUtils.TruncateAt.END);
        }

        // Rewrites the ending only when the text is truncated, there is one x,y pair per char, and
        // there are at least 10 chars. It takes the last three chars, and the char six places
        // before them, as kLast and kFirst.
        if (mEndingEllipsisBlank && mDktTextInfo.mFollowAfter &&
                mDktTextInfo.mChars.length() * 2 == mDktTextInfo.mCharXYs.length &&
                mDktTextInfo.mChars.length() - 3 - 6 > 0) {
            int kLastEllipsisPos = mDktTextInfo.mChars.length() - 3;
            int kFirstEllipsisPos = kLastEllipsisPos - 6;

            // The rewrite happens only if both positions share a baseline y, so the shift is
            // purely horizontal.
            if (mDktTextInfo.mCharXYs[kFirstEllipsisPos * 2 + 1] == mDktTextInfo.mCharXYs[kLastEllipsisPos * 2 + 1]) {
                String originalChars = mDktTextInfo.mChars;
                // The originals are held because the copyOf calls below replace the arrays stored
                // in the info.
                float[] originalXYs = mDktTextInfo.mCharXYs;
                float[] originalTopLefts = mDktTextInfo.mCharTopLefts;
                float[] originalBottomRights = mDktTextInfo.mCharBottomRights;
                // For example, x=40 at kFirst and x=100 at kLast give -60, which moves the last
                // three chars 60 left.
                float lastCharDeltaX = mDktTextInfo.mCharXYs[kFirstEllipsisPos * 2] - mDktTextInfo.mCharXYs[kLastEllipsisPos * 2];

                // With 20 chars, kLast is 17 and kFirst is 11: chars 11 to 16 are dropped and
                // chars 17 to 19 become 11 to 13.
                mDktTextInfo.mChars = originalChars.substring(0, kFirstEllipsisPos) + originalChars.substring(kLastEllipsisPos);
                // Keeps the first kFirst+3 pairs, 14 pairs or 28 floats in the example. The loop
                // then overwrites the last three pairs from the saved originals.
                mDktTextInfo.mCharXYs = Arrays.copyOf(mDktTextInfo.mCharXYs, (kFirstEllipsisPos + 3) * 2);
                mDktTextInfo.mCharTopLefts = Arrays.copyOf(mDktTextInfo.mCharTopLefts, (kFirstEllipsisPos + 3) * 2);
                mDktTextInfo.mCharBottomRights = Arrays.copyOf(mDktTextInfo.mCharBottomRights, (kFirstEllipsisPos + 3) * 2);

                for (int i = 0; i < 3; i++) {
                    mDktTextInfo.mCharXYs[(kFirstEllipsisPos + i) * 2] = originalXYs[(kLastEllipsisPos + i) * 2] + lastCharDeltaX;
                    mDktTextInfo.mCharXYs[(kFirstEllipsisPos + i) * 2 + 1] = originalXYs[(kLastEllipsisPos + i) * 2 + 1];
                    mDktTextInfo.mCharTopLefts[(kFirstEllipsisPos + i) * 2] = originalTopLefts[(kLastEllipsisPos + i) * 2] + lastCharDeltaX;
                    mDktTextInfo.mCharTopLefts[(kFirstEllipsisPos + i) * 2 + 1] = originalTopLefts[(kLastEllipsisPos + i) * 2 + 1];
                    mDktTextInfo.mCharBottomRights[(kFirstEllipsisPos + i) * 2] = originalBottomRights[(kLastEllipsisPos + i) * 2] + lastCharDeltaX;
                    mDktTextInfo.mCharBottomRights[(kFirstEllipsisPos + i) * 2 + 1] = originalBottomRights[(kLastEllipsisPos + i) * 2 + 1];
                }
            }
        }

        // Left and top come from the first char and right and bottom from the last one, rounded to
        // whole pixels.
        if (mDktTextInfo.mCharTopLefts.length >= 2 && mDktTextInfo.mCharBottomRights.length >= 2) {
            mTextBounds.left = Math.round(mDktTextInfo.mCharTopLefts[0]);
            mTextBounds.top = Math.round(mDktTextInfo.mCharTopLefts[1]);
            mTextBounds.right = Math.round(mDktTextInfo.mCharBottomRights[mDktTextInfo.mCharBottomRights.length - 2]);
            mTextBounds.bottom = Math.round(mDktTextInfo.mCharBottomRights[mDktTextInfo.mCharBottomRights.length - 1]);
        } else {
            mTextBounds.setEmpty();
        }

        // Horizontal placement is left to the renderer's align type; only the bounds' left edge is
        // added here.
        mDrawingOffset.x = rect.left;

        // Values other than CENTER_VERTICAL and BOTTOM fall through default to TOP. For example,
        // bounds top 100 and height 60 with text height 20 centers at y = 100 + 20 = 120.
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            default:
            case Gravity.TOP:
                mDrawingOffset.y = rect.top;
                break;
            case Gravity.CENTER_VERTICAL:
                mDrawingOffset.y = rect.top + (rect.height() - mTextBounds.height()) / 2;
                break;
            case Gravity.BOTTOM:
                mDrawingOffset.y = rect.bottom - mTextBounds.height();
                break;
        }
    }

    /**
     * Measures with the bounds width but a height of Integer.MAX_VALUE, so the measured height is
     * the full text height and is not clipped to the bounds the way layout's is.
     */
    private void measure() {
        if (mMeasureValid) {
            return;
        }

        Rect rect = getBounds();
        DkBox box;

        // Uses the same indent rule as layout, because the indent changes where lines wrap.
        mDktLayoutOption.mIndent = (mMaxLines > 1 && mDktLayoutOption.mAlignType != 2) ? mFirstLineIndent : 0;

        if (mMaxLines < Integer.MAX_VALUE) {
            box = mDktRenderer.getRenderBoxByLineCount(
                    getRenderText(), mDktLayoutOption, rect.width(), mMaxLines, mEllipsize == TextUtils.TruncateAt.END);
        } else {
            box = mDktRenderer.getRenderBoxByHeight(
                    getRenderText(), mDktLayoutOption, rect.width(), (float) Integer.MAX_VALUE, mEllipsize == TextUtils.TruncateAt.END);
        }

        float width = box.mX1 - box.mX0;
        float height = box.mY1 - box.mY0;

        mMeasuredWidth = Math.round(width);
        mMeasuredHeight = Math.round(height);
        mMeasureValid = true;
    }

    // Maps the horizontal gravity to the renderer's align type
    private int getDkAlignType(int gravity) {
        // A centered result of 2 is what layout and measure check to drop the first-line indent.
        // No horizontal bits, or FILL_HORIZONTAL, fall to 3.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return 2;
            case Gravity.LEFT:
                return 0;
            case Gravity.RIGHT:
                return 1;
            default:
                return 3;
        }
    }
}
