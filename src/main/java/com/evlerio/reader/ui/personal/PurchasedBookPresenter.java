/*
 * Abstract presenter for the purchased list: it holds a showing flag toggled by show and hide, and
 * it declares the contract subclasses fill in, which covers an asynchronous data update taking
 * book, fiction and group lists plus a completion callback, then group and item counts, item
 * lookup and group-title and item views.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;
import android.view.ViewGroup;

import com.evlerio.reader.domain.cloud.DkCloudStoreBook;

import java.util.List;

public abstract class PurchasedBookPresenter {
    /**
     * Starts false; only show and hide change it.
     */
    private boolean mShowing = false;

    public void show() {
        mShowing = true;
    }

    public void hide() {
        mShowing = false;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public abstract void asyncUpdateListData(List<DkCloudStoreBook> booksList, List<DkCloudStoreBook> fictionList,
            List<DkCloudStoreBook> groupList, Runnable onFinish);

    public abstract int getPurchasedListGroup();

    public abstract int getPurchasedListCount();

    public abstract int getPurchasedListGroupSize(int groupPosition);

    public abstract Object getPurchasedListItem(int position);

    public abstract View getPurchasedGroupTitleView(int groupPosition, View convertView, ViewGroup parent);

    public abstract View getPurchasedItemView(int position, View convertView, ViewGroup parent);
}
