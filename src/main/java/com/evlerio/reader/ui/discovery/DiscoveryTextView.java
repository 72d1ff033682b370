/*
 * Shows text cut to the view's maximum lines with a suffix placed after it, trimming the overflow
 * and putting an ellipsis (plus a closing quote mark in auto-text mode) before the suffix so it
 * fits on the last line. setTextWithEnd sets the plain text, measures the suffix, and posts
 * mFixRunnable. That runnable waits for a layout, works out the cut offset and rewrites the text.
 * When setCustomEnd is used, the suffix is wrapped in EndSpan, which draws it in its own gray
 * paint and widens the gap after a leading '#'.
 */
package com.evlerio.reader.ui.discovery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;

public class DiscoveryTextView extends AppCompatTextView {

    private static final String ELLIPSIZE_CHARS = "…";
    private static final String END_WRAPPER = "”";

    /**
     * mEndMinWidth is the width of the suffix alone, and mEndWidth adds the ellipsis to it. For
     * example, a 60 px suffix and a 12 px ellipsis give 60 and 72.
     */
    private float mEndWidth = 0;
    private float mEndMinWidth = 0;
    private String mEndText = "";
    private boolean mWithEndWrapper = false;
    private Object mEndSpan;
    private Paint mEndPaint;
    private int mEndTextSize = -1;
    private boolean mIsBlankEnd = false;

    public DiscoveryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoveryTextView(Context context) {
        this(context, null);
    }

    public void setTextWithEnd(CharSequence text, String end, boolean isAutoText) {
        setTextWithEnd(text, end, isAutoText, false);
    }

    /**
     * setText runs first, so the layout the runnable reads is built from the uncut text. Any fix
     * still pending from an earlier call is cancelled, so stale text cannot be applied. The suffix
     * always gets a leading gap of four spaces in blank mode or two otherwise, even when no fix is
     * posted.
     */
    public void setTextWithEnd(CharSequence text, String end, boolean isAutoText, boolean isBlank) {
        setText(text);
        mWithEndWrapper = isAutoText;
        removeCallbacks(mFixRunnable);
        if (!TextUtils.isEmpty(end)) {
            post(mFixRunnable);
        }
        mEndText = (isBlank ? "    " : "  ") + end;

        arrangeEndText(mEndText);
        mIsBlankEnd = isBlank;
    }

    /**
     * In blank mode, room for the suffix is measured and reserved, but nothing is appended.
     */
    private String getReferEndText() {
        return mIsBlankEnd ? "" : mEndText;
    }

    private String getEllipsizeEnd() {
        return mWithEndWrapper ? ELLIPSIZE_CHARS + END_WRAPPER : ELLIPSIZE_CHARS;
    }

    private void arrangeEndText(String endText) {
        // The suffix is measured with the end paint, but the ellipsis is measured with the view
        // paint, because the ellipsis is not covered by the span.
        mEndMinWidth = getEndPaint().measureText(endText);
        mEndWidth = mEndMinWidth + getPaint().measureText(getEllipsizeEnd());
    }

    private Paint getEndPaint() {
        return mEndPaint == null ? getPaint() : mEndPaint;
    }

    /**
     * The view shares the span's paint, so setEndTextSize also changes the size the span draws at.
     * Widths are measured in setTextWithEnd, so this must be called before it for the measurement
     * to use this paint.
     */
    public void setCustomEnd() {
        final EndSpan endSpan = new EndSpan(getPaint());
        mEndPaint = endSpan.getPaint();
        mEndSpan = endSpan;
    }

    /**
     * Sizes of zero or less are ignored. Without a custom end, a copy of the view paint is made
     * that is used only for measuring.
     */
    public void setEndTextSize(float textSize) {
        if (textSize <= 0f)
            return;

        if (mEndPaint != null) {
            mEndPaint.setTextSize(textSize);
        } else {
            mEndPaint = new Paint(getPaint());
            mEndPaint.setTextSize(textSize);
        }
    }

    private Runnable mFixRunnable = new Runnable() {
        @Override
        public void run() {
            final Layout layout = getLayout();
            // getLayout is null until the view has been measured, so the fix retries every 50 ms
            // until a layout exists.
            if (null == layout) {
                postDelayed(this, 50);
                return;
            }

            // The index of the last allowed line. A cut is needed only when the layout reaches it.
            final int line = getMaxLines() - 1;

            int chars = -1;

            final CharSequence text = getText();
            if (line < layout.getLineCount()) {
                final float lineRight = layout.getLineRight(line);
                final float lineWidth = layout.getWidth();

                // If the ellipsis and suffix fit in the width, the text is cut at the character
                // nearest x = width - mEndWidth. For a 300 px width and mEndWidth of 80, that is x
                // = 220.
                if (mEndWidth < lineWidth) {
                    // Text running on past this line is always cut; text ending on it is cut only
                    // when the suffix does not fit after it.
                    if (line < layout.getLineCount() - 1 || lineRight + mEndMinWidth > lineWidth) {
                        chars = layout.getOffsetForHorizontal(line,
                                lineWidth - mEndWidth);
                    }
                } else {
                    // If the ellipsis and suffix are wider than the line, the whole last line is
                    // dropped in their favour.
                    chars = layout.getLineStart(line);
                }
            } else if (mIsBlankEnd) {
                // Blank mode with text shorter than maxLines. When fewer than lineCount + 1 lines
                // are set as minimum and the suffix does not fit after the last line, one extra
                // line is added. endLine + 2 turns the last index into a line count plus one more
                // line.
                int lines = getMinLines();
                int linesWithEnd = layout.getLineCount() + 1;

                if (lines < linesWithEnd) {
                    int endLine = layout.getLineCount() - 1;
                    final float lineRight = layout.getLineRight(endLine);
                    final float lineWidth = layout.getWidth();

                    if (lineRight + mEndWidth > lineWidth) {
                        setLines(endLine + 2);
                    }
                }
            }

            String endText = getReferEndText();

            CharSequence newText;
            if (chars >= 0) {
                // Concatenation produces a String, so any spans in the original text are lost
                // here.
                newText = text.subSequence(0, chars) + getEllipsizeEnd() + endText;
            } else {
                // In blank mode with no cut, the text already set stays as it is.
                if (mIsBlankEnd)
                    return;
                newText = text + endText;
            }

            if (mIsBlankEnd || mEndSpan == null) {
                setText(newText);
            } else {
                SpannableString spannableString = new SpannableString(newText);
                int length = spannableString.length();
                int spaceIdx = 0;
                // The span starts after the leading whitespace of the suffix, counted from the end
                // of the new text. For mEndText "  abc" (length 5) in a 20-char text, spaceIdx is
                // 2 and the span covers 17..20. This relies on mEndText being the exact tail of
                // newText, which holds outside blank mode.
                for (; mEndText.charAt(spaceIdx) <= 0x20; spaceIdx++) {
                }
                spaceIdx += length - mEndText.length();
                spannableString.setSpan(mEndSpan, spaceIdx, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(spannableString);
            }
        }
    };

    /**
     * A replacement span that measures and draws its range with its own paint. When the range
     * starts with '#', it puts a WELL_INTERVAL gap after that character.
     */
    static class EndSpan extends ReplacementSpan {

        /**
         * 2 dp converted to pixels once, when the class is loaded, using the application context.
         */
        private static final int WELL_INTERVAL = UiUtils.dip2px(DkApp.get(), 2f);

        private Paint mPaint;
        /**
         * getSize sets this and draw reads it, so draw depends on getSize having run for the same
         * range. -1 means no leading '#'.
         */
        private float mWellWidth = -1.f;

        public EndSpan(Paint parent) {
            mPaint = new Paint(parent);
            mPaint.setColor(0xFF999999);
        }

        public void setTextSize(float textSize) {
            mPaint.setTextSize(textSize);
        }

        public Paint getPaint() {
            return mPaint;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            mWellWidth = -1.f;
            if (end > start && text.charAt(start) == '#') {
                mWellWidth = mPaint.measureText("#") + WELL_INTERVAL;
                start++;
            }
            float textWidth = start == end ? 0 : mPaint.measureText(text, start, end);
            // The width is truncated to int. For example, a 9.6 px '#' gap plus 40.7 px of text
            // reports 50.
            return (int) (Math.max(mWellWidth, 0) + textWidth);
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint ignoredPaint) {
            if (mWellWidth > 0) {
                canvas.drawText(text, start, start + 1, x, y, mPaint);
                x += mWellWidth;
                start++;
            }
            if (end > start) {
                canvas.drawText(text, start, end, x, y, mPaint);
            }
        }
    }
}
