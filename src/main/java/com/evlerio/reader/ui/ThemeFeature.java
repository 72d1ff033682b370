/*
 * A Feature through which callers obtain the UI Theme holding these layout values.
 */
package com.evlerio.reader.ui;

import com.evlerio.core.app.Feature;

/**
 * 包含了一组UI的主题对象。
 */
public interface ThemeFeature extends Feature {
	public Theme getTheme();
}
