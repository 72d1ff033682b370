/*
 * Lays out an ad's products side by side. It inflates an extra layout directly into the parent.
 * Then it adds one product view per item to the horizontal container, with fixed-width spacers
 * between items. Each view is handed to the product inflater to fill.
 */
package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class ShenghuoAdHorizontal implements ShenghuoAdInflater {

    private final ShenghuoProductViewInflater mProductInflater;

    public ShenghuoAdHorizontal(@NonNull ShenghuoProductViewInflater inflater) {
        mProductInflater = inflater;
    }

    @Override
    public boolean isLegal(ShenghuoAdInfo info) {
        // Only ads with exactly three products qualify. inflateView does not check this itself and
        // lays out any size.
        return info.size() == 3;
    }

    @Override
    public void inflateView(Context context, ShenghuoAdInfo ad, ViewGroup parent, LinearLayout container, ShenghuoAdTypesetter.OnAdClickListener listener) {
        container.setOrientation(LinearLayout.HORIZONTAL);
        // A 331 dp minimum width, converted to pixels for the current display density.
        container.setMinimumWidth(UiUtils.dip2px(context, 331f));

        LayoutInflater.from(context)
                .inflate(R.layout.reading__taobao_item_ad_view_multi_close, parent, true);

        int size = ad.size();
        int margin = UiUtils.dip2px(context, 14f);
        for (int i = 0; i < size; i++) {
            // With attachToRoot set to false, the view takes the container's layout params but is
            // added by the next line. That keeps it in order before the spacer that follows.
            View view = LayoutInflater.from(context).inflate(R.layout.reading__taobao_item_ad_view_sub_horizontal, container, false);
            container.addView(view);
            // Spacers go only between items. Three products give view, space, view, space, view:
            // five children with 14 dp gaps.
            if (i < size - 1) {
                Space space = new Space(context);
                space.setMinimumWidth(margin);
                container.addView(space);
            }
            mProductInflater.set(context, view, ad.get(i), true, listener);
        }
    }
}
