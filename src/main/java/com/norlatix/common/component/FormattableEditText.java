/*
 * An edit text that remembers its formatter type so the length limit is checked with that type's
 * formatter. setFormatType installs the formatter and stores the type, and setMaxLength builds its
 * filter from the stored type. Calling setFormatType afterwards leaves the existing filter using
 * the old formatter.
 */
package com.norlatix.common.component;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.norlatix.common.data.Formatter;
import com.norlatix.common.data.FormatterUtils;
import com.norlatix.common.data.MaxLengthFilter;

public class FormattableEditText extends EditText {

    private FormatterUtils.FormatterType mFormatType = FormatterUtils.FormatterType.TYPE_NORMAL;

    public FormattableEditText(Context context) {
        super(context);
    }

    public FormattableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormattableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFormatType(FormatterUtils.FormatterType formatType) {
        FormatterUtils.setFormatter(this, formatType);
        mFormatType = formatType;
    }

    public void setMaxLength(int maxLength) {
        if (maxLength > 0 && mFormatType != null) {
            Formatter formatter = mFormatType.getFormatter();
            // Replaces any existing filters with this single one; a maxLength of zero or less, or
            // a null type, leaves the filters unchanged.
            this.setFilters(new InputFilter[]{new MaxLengthFilter(maxLength, formatter)});
        }
    }

}
