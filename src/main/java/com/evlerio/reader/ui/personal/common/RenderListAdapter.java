/*
 * Adapts a list of Render objects to the web list view, so that each row's view is created, reused
 * and filled by its own Render while the adapter supplies shared loading, empty and error views.
 * Content enters through setRenders, which replaces it, or appendRenders, which adds to it; both
 * pass through addRenders, which then tells the base class whether more pages can be loaded.
 * clearRenders empties the list and signals a change instead. Subclasses provide onRefresh, which
 * the error view's refresh button calls.
 */
package com.evlerio.reader.ui.personal.common;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.common.ui.ErrorView;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.general.DkWebListView;

import java.util.ArrayList;
import java.util.List;

public abstract class RenderListAdapter extends DkWebListView.ListAdapter {
    private final Context mContext;
    /**
     * Backing list for every item; getItemCount, getItem and getItemView index straight into it,
     * so positions match insertion order.
     */
    private final List<Render> mRenders = new ArrayList<>();

    public RenderListAdapter(final Context context) {
        mContext = context;
    }

    /**
     * 填充渲染数据
     *
     * @param renders     渲染集合
     * @param hasMore     是否可继续加载，默认false
     * @param needRefresh 是否刷新列表，true刷新、false不刷新
     */
    private void addRenders(final List<? extends Render> renders, boolean hasMore, boolean needRefresh) {
        // When needRefresh is true the old content is dropped first, so setRenders replaces it.
        // Otherwise new entries go after the old ones, so two appends of 20 give 40 items.
        if (needRefresh) {
            mRenders.clear();
        }
        mRenders.addAll(renders);
        // Called after the list is updated, so the base class sees the new count together with the
        // hasMore flag.
        notifyLoadingDone(hasMore);
    }

    /**
     * 填充渲染数据，默认不可继续加载
     *
     * @param renders 渲染集合
     */
    public void setRenders(final List<? extends Render> renders) {
        // A full replacement always reports that there are no further pages.
        addRenders(renders, false, true);
    }

    /**
     * 追加渲染数据
     *
     * @param renders 渲染集合
     * @param hasMore 是否可继续加载，true可继续、false不可继续
     */
    public void appendRenders(final List<? extends Render> renders, boolean hasMore) {
        addRenders(renders, hasMore, false);
    }

    /**
     * 清空渲染数据
     */
    public void clearRenders() {
        mRenders.clear();
        // Reports a plain change rather than loading done, so clearing does not count as a
        // finished load.
        notifyItemsChanged();
    }

    @Override
    protected void onClearAllItems() {
        // The base class's clear-all hook goes through clearRenders, so the backing list and the
        // view stay in step.
        clearRenders();
    }

    @Override
    public int getItemCount() {
        return mRenders.size();
    }

    @Override
    public Object getItem(int index) {
        return mRenders.get(index);
    }

    @Override
    public View getItemView(int index, View convertView, ViewGroup parent) {
        final Render render = mRenders.get(index);
        // A recycled view is kept only if this item's Render accepts it. Renders with different
        // layouts can share the list, so a mismatched view is replaced by a freshly inflated one.
        if (convertView == null || !render.isViewValid(convertView)) {
            convertView = render.onCreateView(LayoutInflater.from(mContext), parent);
        }
        // Both reused and new views are filled here, so a recycled row never keeps the previous
        // item's data.
        render.render(convertView);
        return convertView;
    }

    @Override
    public View getLoadingView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // The convertView argument is ignored, so each call inflates a new loading view with its
        // own animation.
        View loadingView = inflater.inflate(R.layout.general__loading_view, parent, false);
        View animationView = loadingView.findViewById(R.id.general__loading_animation__view);
        AnimationDrawable animationDrawable = (AnimationDrawable)
                mContext.getResources().getDrawable(R.drawable.general__loading__animation);
        animationView.setBackground(animationDrawable);
        // The drawable is started here, so the spinner is already running when the view is first
        // shown.
        animationDrawable.start();
        return loadingView;
    }

    @Override
    public View getEmptyView(View convertView, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.eink_common__empty__view, parent, false);
    }

    @Override
    public View getErrorView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A recycled ErrorView already has its refresh listener from when it was first built, so
        // it is returned unchanged.
        if (convertView instanceof ErrorView) {
            return convertView;
        } else {
            final ErrorView errorView = new ErrorView(mContext);
            errorView.getRefreshView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The retry is handed to the subclass, which decides how to reload.
                    onRefresh();
                }
            });
            return errorView;
        }
    }

    /**
     * 列表刷新
     */
    protected abstract void onRefresh();
}
