package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.evlerio.kernel.DkUtils;

/**
 * A paragraph text view of the reading screens: line gap and first-line indent (in characters),
 * optional simplified-to-traditional Chinese, and whether the text was cut to fit.
 */
public class DkTextView extends TextView {
    private CharSequence mRawText = "";
    private double mFirstLineIndent = 0;
    private double mLineGap = 1.0;
    private boolean mChsToChtChars = false;
    private boolean mEndingEllipsisBlank = true;
    private boolean mUsePartialDraw = false;
    private boolean mUseBitmapCache = false;
    private boolean mApplying = false;

    public DkTextView(Context context) {
        this(context, null);
    }

    public DkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRawText = getText();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (mApplying) {
            super.setText(text, type);
            return;
        }
        mRawText = text == null ? "" : text;
        applyText();
    }

    private void applyText() {
        CharSequence text = mRawText;
        if (mChsToChtChars && text != null && text.length() > 0) {
            try {
                text = DkUtils.chs2chtText(text.toString());
            } catch (Throwable t) {
                // keeps the simplified text
            }
        }
        if (mFirstLineIndent > 0 && text != null && text.length() > 0) {
            final SpannableString spannable = new SpannableString(text);
            final int indent = (int) Math.round(getTextSize() * mFirstLineIndent);
            spannable.setSpan(new LeadingMarginSpan.Standard(indent, 0), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            text = spannable;
        }
        mApplying = true;
        try {
            super.setText(text, BufferType.NORMAL);
        } finally {
            mApplying = false;
        }
    }

    /**
     * The first line's indent in characters (of the text size).
     */
    public void setFirstLineIndent(double chars) {
        mFirstLineIndent = chars;
        applyText();
    }

    public double getFirstLineIndent() {
        return mFirstLineIndent;
    }

    /**
     * The line height as a multiple of the text size.
     */
    public void setLineGap(double lineGap) {
        mLineGap = lineGap;
        setLineSpacing(0, (float) lineGap);
    }

    public double getLineGap() {
        return mLineGap;
    }

    public void setChsToChtChars(boolean enable) {
        if (mChsToChtChars != enable) {
            mChsToChtChars = enable;
            applyText();
        }
    }

    public boolean getChsToChtChars() {
        return mChsToChtChars;
    }

    /**
     * Whether a cut text ends with an ellipsis (true) or just stops.
     */
    public void setEndingEllipsisBlank(boolean blank) {
        mEndingEllipsisBlank = blank;
        setEllipsize(blank ? TextUtils.TruncateAt.END : null);
    }

    public void setTextPixelSize(int size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        applyText();
    }

    public void setUsePartialDraw(boolean usePartialDraw) {
        mUsePartialDraw = usePartialDraw;
    }

    public void setUseBitmapCache(boolean useBitmapCache) {
        mUseBitmapCache = useBitmapCache;
        setLayerType(useBitmapCache ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
    }

    /**
     * Whether the text didn't fit in the lines shown (after the last layout).
     */
    public boolean isContentTruncated() {
        final Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        final int lines = layout.getLineCount();
        if (lines == 0) {
            return false;
        }
        if (lines > getMaxLines()) {
            return true;
        }
        final int last = Math.min(lines, getMaxLines()) - 1;
        return layout.getEllipsisCount(last) > 0 || layout.getLineEnd(last) < layout.getText().length();
    }

    /**
     * The bounds of the laid-out text inside the view.
     */
    public Rect getTextBounds() {
        final Rect bounds = new Rect();
        final Layout layout = getLayout();
        if (layout == null) {
            return bounds;
        }
        final int lines = Math.min(layout.getLineCount(), getMaxLines());
        float width = 0;
        for (int i = 0; i < lines; ++i) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        final int height = lines > 0 ? layout.getLineBottom(lines - 1) : 0;
        bounds.set(getCompoundPaddingLeft(), getExtendedPaddingTop(),
                getCompoundPaddingLeft() + Math.round(width), getExtendedPaddingTop() + height);
        return bounds;
    }
}
