package com.evlerio.reader.domain.store;

import java.util.LinkedList;
import java.util.List;

/**
 * The user's notes summary: the books that have notes.
 */
public class DkAnnotationsInfo {
    public final List<DkAnnotationBookInfo> mBookInfos = new LinkedList<>();
    public int mTotalCount = 0;

    public DkAnnotationsInfo() {
    }
}
