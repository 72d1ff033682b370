/*
 * Callback interface through which a dictionary search hands back its result.
 */
package com.evlerio.reader.domain.plugins.dict;

/**
 * 主要用于给Search加一个callback，将查找结果返回而已
 */
public interface OnSearchDone {
    public void onResult(WordSearchResult result);
}
