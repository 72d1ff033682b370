/*
 * LinearLayout subclass with no added behaviour; the attribute constructor lets it be inflated
 * from layout XML.
 */
package com.evlerio.home.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DkShelfTabbarView extends LinearLayout {

    public DkShelfTabbarView(Context context) {
        super(context);
    }

    public DkShelfTabbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
