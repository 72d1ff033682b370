/*
 * Popup menu that closes on back, on a touch outside it, or on a tap on its root view. Callers
 * append rows in order through the addItemView overloads. Tapping a row runs that row's action
 * with the tapped view, then dismisses the menu.
 */
package com.evlerio.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.CancelableDialogBox;

public class DkShelfMenu extends CancelableDialogBox {
    private LinearLayout mContentLayout;

    public DkShelfMenu(Context context) {
        super(context);
        this.setCancelOnBack(true);
        this.setCancelOnTouchOutside(true);
        this.setDimAmount(0);

        setContentView(R.layout.home__meun__main_view);

        findViewById(R.id.home__menu__view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });

        mContentLayout = (LinearLayout)findViewById(R.id.home__menu__list_view);
    }

    /**
     * Defaults to showing the bottom divider and no selection mark.
     */
    public void addItemView(String text, ParamRunnable<View> runnable){
        addItemView(text, true, runnable);
    }

    public void addItemView(String text, Boolean showBottomLine, ParamRunnable<View> runnable){
        addItemView(text, showBottomLine, false, runnable);
    }

    /**
     * showBottomLine is unboxed below, so it must not be null; runnable must also be non-null, or
     * tapping the row throws.
     */
    public void addItemView(String text, Boolean showBottomLine,boolean select ,ParamRunnable<View> runnable){
        // The final copy lets the anonymous click listener capture the action.
        final ParamRunnable<View> mRunnable = runnable;
        // Inflated against the list to get its layout params, but attached only by the addView
        // call below.
        View itemview = LayoutInflater.from(getContext()).inflate(R.layout.home__menu__item_view, mContentLayout , false);
        ((TextView)itemview.findViewById(R.id.setting__dialog__item_text)).setText(text);
        itemview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mRunnable.run(v);
                dismiss();
            }
        });
        mContentLayout.addView(itemview);

        if (!showBottomLine) {
            itemview.findViewById(R.id.home__menu_item__bottom_line).setVisibility(View.GONE);
        }
        View v = itemview.findViewById(R.id.setting__dialog__item_select_icon);
        if(select){
            v.setVisibility(View.VISIBLE);
        }else{
            v.setVisibility(View.GONE);
        }
    }
}
