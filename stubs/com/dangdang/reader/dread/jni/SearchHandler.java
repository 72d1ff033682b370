// Stand-in for the DangDang reader SDK: collects the hits of a search.
package com.dangdang.reader.dread.jni;

import com.dangdang.reader.dread.data.OneSearch;

import java.util.ArrayList;
import java.util.List;

public class SearchHandler {
    private final String mKeyword;
    private final List<OneSearch> mSearchs = new ArrayList<OneSearch>();

    public SearchHandler(String keyword) {
        mKeyword = keyword;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void addSearch(OneSearch search) {
        mSearchs.add(search);
    }

    public List<OneSearch> getSearchs() {
        return mSearchs;
    }
}
