/*
 * Feature contract for opening a search with a title, a search word and a URL, and for leaving it
 * again.
 */
package com.evlerio.reader.ui.general;

import com.evlerio.core.app.Feature;

public interface SearchFeature extends Feature {

    void gotoSearch(String title, String searchWord, String searchUrl);

    void exitSearch();
}
