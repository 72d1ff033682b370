/*
 * Link span whose empty updateDrawState leaves the paint untouched, so the text keeps its normal
 * look with no underline or link color.
 */
package com.evlerio.home.utils.common;

import android.text.TextPaint;
import android.text.style.URLSpan;

import androidx.annotation.NonNull;

/**
 * 用于Textview中显示可点击子字符串,默认带下划线效果
 * 本类禁止该效果
 */
public class NoLineUrlSpan extends URLSpan {

    public NoLineUrlSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
    }
}
