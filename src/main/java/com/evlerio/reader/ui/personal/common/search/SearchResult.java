package com.evlerio.reader.ui.personal.common.search;

import com.evlerio.reader.ui.personal.common.Render;

import java.util.List;

/**
 * 处理搜索结果
 */
public interface SearchResult {
    /**
     * 搜索结束
     *
     * @param renders 搜索结果
     */
    void onSearchFinish(List<Render> renders);
}
