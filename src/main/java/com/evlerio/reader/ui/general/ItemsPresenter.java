package com.evlerio.reader.ui.general;

import android.view.View;

/**
 * A list's items as shown: how many there are and the view showing one (null when it is not
 * shown now).
 */
public interface ItemsPresenter {
    int getItemCount();

    View getItemView(int index);
}
