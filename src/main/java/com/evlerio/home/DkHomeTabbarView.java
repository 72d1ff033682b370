/*
 * Tab bar that adds equally weighted items and keeps at most one of them selected. Clicks and
 * setTabItemSelected both go through selectItem. It deselects the previous item, selects the new
 * one, and notifies the listener only when the selection actually changes.
 */
package com.evlerio.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DkHomeTabbarView extends LinearLayout{
    private DkHomeTabbarListener mTabbarListenner = null;

    /**
     * Currently selected item; it is null until the first selection, so that first selection
     * always notifies.
     */
    private DKHomeTabbarItemView mLastSelectItem = null;

    public DkHomeTabbarView(Context context) {
        super(context);
    }

    public DkHomeTabbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabbarListenner(DkHomeTabbarListener listener){
        this.mTabbarListenner = listener;
    }

    /**
     * An out-of-range position gets null from getChildAt and is ignored; a valid one notifies the
     * listener just as a click would.
     */
    public void setTabItemSelected(int position){
        DKHomeTabbarItemView item = (DKHomeTabbarItemView)this.getChildAt(position);
        if(item!=null)
            selectItem(item);
    }

    public DKHomeTabbarItemView addItem(final String title, final int imgRes, final String tag){
        // Zero width with weight 1 splits the bar's space evenly among the items.
        LayoutParams layoutParams = new LayoutParams(0 , LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        final DKHomeTabbarItemView itemView = new DKHomeTabbarItemView(getContext());
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(itemView);
            }
        });

        this.addView(itemView, layoutParams);
        // The tag must be a String, because selectItem casts it back for the listener.
        itemView.setTag(tag);
        ((TextView)itemView.findViewById(R.id.home__tabbar__item__title)).setText(title);
        ((ImageView)itemView.findViewById(R.id.home__tabbar__item__img)).setImageResource(imgRes);
        return itemView;
    }

    private void selectItem(DKHomeTabbarItemView view){
        if(mLastSelectItem!=null && mLastSelectItem!=view){
            mLastSelectItem.setSelected(false);
        }
        if(mLastSelectItem!=view){
            mLastSelectItem = view;
            view.setSelected(true);
            if(mTabbarListenner!=null){
                mTabbarListenner.tabbarItemViewSelect(view, (String)view.getTag());
            }
        }
    }
}
