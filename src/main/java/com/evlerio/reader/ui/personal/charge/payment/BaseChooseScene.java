/*
 * Provides the shared grid-selection screen for payment choices. A subclass loads its options in
 * loadData and hands them to updateData, which copies them into the grid adapter. Tapping a cell
 * moves the single selection: the old entity's flag is cleared, the new one is set, and the grid
 * redraws. bindView then shows each entity's flag. The confirm button passes the selected entity
 * to onPayConfirmed. On a load failure, loadError swaps the container for an error view. Its retry
 * button restores the container and reloads, and connectivity changes press that button
 * programmatically.
 */
package com.evlerio.reader.ui.personal.charge.payment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.evlerio.common.ui.ErrorView;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * 可选择目标列表
 *
 * how to write a sub class:
 * 1. get data from api call
 * 2. bundle data to BaseChooseScene.Entity
 * 3. call updateData(data)
 * 4. implement onPayConfirmed(entity), and responding the pay action, such as show qr page
 *
 *
 * @param <T> 列表中可选项的类型
 */
public abstract class BaseChooseScene<T extends BaseChooseScene.Entity> extends Scene<SimpleHeader> {
    private final View mContainerView;
    private final InnerAdapter mAdapter;
    private final ErrorView mErrorView;
    private final TextView mHintView;
    /**
     * Index into the adapter's list. -1 means nothing is selected, and both click handlers check
     * that the index is in range before using it.
     */
    private int mCurrSelectedPos = -1;
    private NetworkMonitor.OnConnectivityChangedListener mNetworkListener;

    public BaseChooseScene(ManagedContextBase context, SceneContext sceneContext) {
        super(context, sceneContext, R.layout.payment__purchase_coin__view);

        mErrorView = (ErrorView) findViewById(R.id.payment__purchase__error);
        mErrorView.getRefreshView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restores the grid before reloading, so a reload that fails again must call
                // loadError to bring the error view back.
                mErrorView.setVisibility(View.GONE);
                mContainerView.setVisibility(View.VISIBLE);
                loadData();
            }
        });
        mContainerView = findViewById(R.id.payment__purchase__container);
        mHintView = (TextView) findViewById(R.id.payment__purchase__hint);

        GridView gridView = (GridView) findViewById(R.id.payment__grid_container);
        mAdapter = new InnerAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the already selected cell does nothing.
                if (mCurrSelectedPos == position) {
                    return;
                }
                // The old index may be stale after updateData shrinks the list, so its flag is
                // cleared only while it is still in range.
                if (mCurrSelectedPos >= 0 && mCurrSelectedPos < mAdapter.mData.size()) {
                    mAdapter.mData.get(mCurrSelectedPos).setSelected(false);
                }
                mCurrSelectedPos = position;
                mAdapter.mData.get(position).setSelected(true);
                mAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.payment__purchase_coin__confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing until a valid position is selected.
                if (mCurrSelectedPos >= 0 && mCurrSelectedPos < mAdapter.mData.size()) {
                    T entity = mAdapter.mData.get(mCurrSelectedPos);
                    onPayConfirmed(entity);
                }
            }
        });
    }

    protected abstract void onPayConfirmed(T entity);

    @Override
    protected void onActive(boolean isAppSwitch) {
        super.onActive(isAppSwitch);
        // Loads on app switch or while empty. The first pass also registers a listener that replays
        // the retry click on any connectivity change.
        if (isAppSwitch || mAdapter.mData.isEmpty()) {
            if (mNetworkListener == null) {
                NetworkMonitor.get().addNetworkListener(mNetworkListener = new NetworkMonitor.OnConnectivityChangedListener() {
                    @Override
                    public void onConnectivityChanged(NetworkMonitor monitor) {
                        // This replays the retry click whenever connectivity changes, so it also
                        // hides the error view and reloads even if no error is showing.
                        if (mErrorView.getRefreshView() != null) {
                            mErrorView.getRefreshView().callOnClick();
                        }
                    }
                });
            }
            loadData();
        }
    }

    /**
     * This only moves the index and leaves every entity's isSelected flag unchanged, so a caller
     * must set the matching flag itself to keep the highlight in step.
     */
    public void setSelectedItem(int pos) {
        mCurrSelectedPos = pos;
    }

    public void updateData(List<T> data) {
        mAdapter.updateData(data);
    }

    // 显示错误提示
    public void loadError() {
        mErrorView.setVisibility(View.VISIBLE);
        mContainerView.setVisibility(View.INVISIBLE);
    }

    // 加载数据
    protected abstract void loadData();

    // 将数据绑定到对应的 view
    protected abstract void bindView(T entity, View view);

    private class InnerAdapter extends BaseAdapter {
        /**
         * The adapter's own list: updateData replaces its contents from the caller's list, and the
         * outer scene reads it directly for selection.
         */
        List<T> mData = new ArrayList<>();

        public void updateData(List<T> data) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, so bindView runs on every call and must reset every field it
            // shows, including the enabled state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.payment__purchase_coin__item, parent, false);
            }
            T entity = mData.get(position);
            bindView(entity, convertView);
            return convertView;
        }
    }

    public static class Entity {
        /**
         * Package-private and read by bindView in subclasses. The item click handler keeps exactly
         * one entity flagged as selected.
         */
        boolean isSelected;

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    protected void setHint(String hint) {
        // An empty or null hint hides the hint view completely instead of showing a blank line.
        if (TextUtils.isEmpty(hint)) {
            mHintView.setVisibility(View.GONE);
        } else {
            mHintView.setText(hint);
            mHintView.setVisibility(View.VISIBLE);
        }
    }
}
