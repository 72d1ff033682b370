package com.evlerio.reader.ui.general;

import android.widget.Checkable;

/**
 * A checkable view that carries a data object, identified by an id; used with {@link DkSingleCheckGroup}.
 */
public interface DkCheckable<T> extends Checkable {
    interface OnCheckedChangeListener<T> {
        void onCheckedChanged(DkCheckable<T> checkable, boolean isChecked);
    }

    void setOnCheckedChangeListener(OnCheckedChangeListener<T> listener);

    String getDataObjectId();

    T getDataObject();
}
