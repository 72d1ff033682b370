/*
 * Maps each parser's type() string to that parser, with an optional fallback for any other type.
 * Registering a second parser with the same type replaces the first.
 */
package com.evlerio.reader.ui.reading.payment;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class PaymentParserRegistry {
    private final HashMap<String, PaymentViewParser> mParsers;
    private PaymentViewParser mFallback;

    public PaymentParserRegistry() {
        mParsers = new HashMap<>();
    }

    public void register(@NonNull PaymentViewParser parser) {
        mParsers.put(parser.type(), parser);
    }

    public void setFallbackParser(@NonNull PaymentViewParser parser) {
        mFallback = parser;
    }

    public PaymentViewParser getParserFor(String type) {
        PaymentViewParser parser = mParsers.get(type);
        // Returns null only when no parser matches and no fallback has been set.
        return null != parser ? parser : mFallback;
    }
}
