package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.evlerio.readercore.R;

/**
 * Stacks one to three products, one row each.
 */
public class ShenghuoAdVertical implements ShenghuoAdInflater {

    private final ShenghuoProductViewInflater mProductInflater;

    public ShenghuoAdVertical(@NonNull ShenghuoProductViewInflater inflater) {
        mProductInflater = inflater;
    }

    @Override
    public boolean isLegal(ShenghuoAdInfo info) {
        return info.size() >= 1 && info.size() <= 3;
    }

    @Override
    public void inflateView(Context context, ShenghuoAdInfo ad, ViewGroup parent, LinearLayout container,
                            ShenghuoAdTypesetter.OnAdClickListener listener) {
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.reading__taobao_item_ad_view_multi_close, parent, true);
        for (int i = 0; i < ad.size(); i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.reading__taobao_item_ad_view_sub_horizontal, container, false);
            container.addView(view);
            mProductInflater.set(context, view, ad.get(i), true, listener);
        }
    }
}
