package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlerio.readercore.R;

/**
 * Fills one product view (picture, title, price) and makes it open the product on a tap.
 */
public class ShenghuoProductViewInflater {

    public void set(Context context, final View view, final ShenghuoAdProduct product, boolean showPrice,
                    final ShenghuoAdTypesetter.OnAdClickListener listener) {
        TextView title = (TextView) view.findViewById(R.id.reading__taobao_item_ad_view__title);
        if (title != null) {
            title.setText(product.mTitle);
        }
        TextView price = (TextView) view.findViewById(R.id.reading__taobao_item_ad_view__price);
        if (price != null) {
            price.setVisibility(showPrice && !TextUtils.isEmpty(product.mPrice) ? View.VISIBLE : View.GONE);
            price.setText(product.mPrice);
        }
        ImageView image = (ImageView) view.findViewById(R.id.reading__taobao_item_ad_view__image);
        if (image != null && !TextUtils.isEmpty(product.mImageUrl)) {
            Glide.with(context).load(product.mImageUrl).into(image);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && AdUtil.checkClickable(v)) {
                    listener.onItemClick(v, product);
                }
            }
        });
    }
}
