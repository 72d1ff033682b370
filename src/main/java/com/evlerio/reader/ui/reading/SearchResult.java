/*
 * Exposes a list of text-find matches and a way to discard them.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.document.FindTextMatch;

import java.util.List;

public interface SearchResult {
    void discard();

    List<FindTextMatch> getMatchList();
}
