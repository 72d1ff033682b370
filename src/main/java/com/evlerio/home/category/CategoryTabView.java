/*
 * A tab showing a title and a subtitle; its selected state lives in its own flag and is shown by
 * making an indicator view visible or gone.
 */
package com.evlerio.home.category;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.home.R;

public class CategoryTabView extends FrameLayout {
    private boolean mSelectFlag = false;

    public CategoryTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor inflates the tab layout and fills in the texts; the attribute-set
     * constructor inflates nothing.
     */
    public CategoryTabView(Context context, String title, String subTitle) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.category__tab__view, this, true);
        TextView titleView = findViewById(R.id.category__tab__title);
        titleView.setText(title);
        TextView subTitleView = findViewById(R.id.category__tab__sub_title);
        subTitleView.setText(subTitle);
    }

    public void setSelectFlag(boolean selected) {
        this.mSelectFlag = selected;
        View selectView = findViewById(R.id.category__tab__select_view);
        if (selected) {
            selectView.setVisibility(VISIBLE);
        } else {
            selectView.setVisibility(GONE);
        }
    }

    /**
     * Reports the flag set by setSelectFlag instead of the framework's selected state, so calling
     * setSelected does not change the result.
     */
    @Override
    public boolean isSelected() {
        return mSelectFlag;
    }
}
