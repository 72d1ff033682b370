/*
 * A layout strategy for a product ad. isLegal says whether the layout fits the ad, and inflateView
 * builds its views into the given parent and container.
 */
package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public interface ShenghuoAdInflater {
    boolean isLegal(ShenghuoAdInfo info);
    void inflateView(Context context, ShenghuoAdInfo ad, ViewGroup parent, LinearLayout container, ShenghuoAdTypesetter.OnAdClickListener listener);
}
