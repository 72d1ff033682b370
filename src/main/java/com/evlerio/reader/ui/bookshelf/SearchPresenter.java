/*
 * Contract between a search screen and the source of its results: a hint text, a search call, the
 * result count and a view per index, tap and long-press handling, and a hook for showing items
 * that are still uploading.
 */
package com.evlerio.reader.ui.bookshelf;

import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.ui.general.ItemsPresenter;

public interface SearchPresenter {
    //搜索框里面的主要hint提示text
    public String getHitText();

    //得到搜索结果的总数
    public int getResultCount();

    /**
     * index runs from 0 to getResultCount() - 1, and contentView is passed through so an
     * implementation can hand it on to its adapter for reuse.
     */
    public View getResultView(int index, View contentView, ViewGroup parent);

    public void search(String key);

    /**
     * pos uses the same indexing as getResultView.
     */
    public void onResultItemViewClicked(int pos, View view);
    public boolean onResultItemViewLongClicked(int pos, View view);

    //正在上传的都通过这个方法进行view的展示
    void refreshViewForUploading(final HatGridView.GridAdapter gridAdapter,
                                        final ItemsPresenter itemsPresenter,
                                        CreateFileTaskItem task, boolean isCompleted);
}
