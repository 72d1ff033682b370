/*
 * Frame layout that inflates the store content layout into itself when it is built; the managed
 * context is cast to Context for the superclass.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;

public class StoreMainView extends FrameLayout {

    private View emptyView;

    public StoreMainView(@NonNull ManagedContextBase context) {
        super((Context) context);

        // Passing true attaches the inflated views as children of this frame.
        LayoutInflater.from(getContext()).inflate(R.layout.store__content_view, this, true);
    }
}
