// Stand-in for the ConvenientBanner SDK: makes the holders and names the layouts of the pages.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public interface CBViewHolderCreator<T> {
    Holder createHolder(View itemView, int viewType);

    int getLayoutId(int viewType);

    int getItemViewType(T item);
}
