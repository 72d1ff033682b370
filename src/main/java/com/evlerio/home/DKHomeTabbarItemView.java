/*
 * Frame layout that inflates the tab bar item layout straight into itself when it is constructed.
 */
package com.evlerio.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class DKHomeTabbarItemView extends FrameLayout {
    public DKHomeTabbarItemView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.general__home__tabbar_item_view, this, true);
    }
}
