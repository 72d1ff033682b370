/*
 * A Feature that exposes the PageHeaderTheme for pages to query.
 */
package com.evlerio.reader.ui.general;

import com.evlerio.core.app.Feature;

public interface PageHeaderThemeFeature extends Feature {
    PageHeaderTheme getPageHeaderTheme();
}
