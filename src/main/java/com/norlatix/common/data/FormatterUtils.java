package com.norlatix.common.data;

import android.widget.EditText;

/**
 * The input formats of the payment text fields and their formatters.
 */
public class FormatterUtils {
    public enum FormatterType {
        TYPE_NORMAL(null),
        TYPE_PHONE(new PhoneFormatter()),
        TYPE_EMAIL(new EmailFormatter());

        private final Formatter mFormatter;

        FormatterType(Formatter formatter) {
            mFormatter = formatter;
        }

        public Formatter getFormatter() {
            return mFormatter;
        }
    }

    public static void setFormatter(EditText editText, FormatterType type) {
        if (type != null && type.getFormatter() != null) {
            type.getFormatter().bindFormattingTextWatcher(editText);
        }
    }
}
