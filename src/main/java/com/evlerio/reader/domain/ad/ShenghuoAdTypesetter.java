package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlerio.readercore.R;

/**
 * Puts a shopping ad into its frame view with the given layout, and wires the product taps and the close
 * button to the listener.
 */
public class ShenghuoAdTypesetter {

    public interface OnAdClickListener {
        void onItemClick(View view, ShenghuoAdProduct product);

        void onXoutClick(View view);
    }

    private final ShenghuoAdInflater mInflater;

    public ShenghuoAdTypesetter(ShenghuoAdInflater inflater) {
        mInflater = inflater;
    }

    /**
     * False when the ad's products don't suit the layout or the frame has no product container.
     */
    public boolean assemble(Context context, ShenghuoAdInfo adInfo, ViewGroup adView, final OnAdClickListener listener) {
        if (adInfo == null || adInfo.isEmpty() || !mInflater.isLegal(adInfo)) {
            return false;
        }
        LinearLayout container = (LinearLayout) adView.findViewById(R.id.reading__taobao_item_ad_view__container);
        if (container == null) {
            return false;
        }
        mInflater.inflateView(context, adInfo, adView, container, listener);
        View close = adView.findViewById(R.id.reading__taobao_item_ad_view__close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onXoutClick(v);
                    }
                }
            });
        }
        return true;
    }
}
