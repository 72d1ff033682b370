package com.evlerio.home.store;

import android.view.View;

/**
 * Callback for taps on the store header tabs.
 */
public interface StoreHeaderItemClickListener {

    /**
     * 点击头部的item后的回调处理
     *
     * @param itemView 点击的item，index为0代表推荐, 1为排行榜, 2为折扣榜, 3为VIP榜
     */
    public void clickHeaderItem(View itemView, int index);
}
