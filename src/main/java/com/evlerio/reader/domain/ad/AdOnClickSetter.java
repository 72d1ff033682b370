/*
 * Builder that collects views inside one root view and gives them all the same click listener.
 * Callers start with with(root), add views by id through id or ids, and finish with
 * setOnClickListener. Views go into a HashSet, so an id named twice still receives the listener
 * once.
 */
package com.evlerio.reader.domain.ad;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.evlerio.readercore.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AdOnClickSetter {
    private final Set<View> mChildViewList = new HashSet<>();

    private final View mRootView;

    private AdOnClickSetter(@NonNull View rootView) {
        mRootView = rootView;
    }

    @MainThread
    public AdOnClickSetter ids(Set<Integer> viewId) {
        Iterator<Integer> iterator = viewId.iterator();
        while(iterator.hasNext()) {
            int id = iterator.next();
            // R.id.self selects the root view itself instead of a child looked up by id.
            if (id == R.id.self) {
                mChildViewList.add(mRootView);
            } else {
                id(id);
            }
        }
        return this;
    }

    public static AdOnClickSetter with(@NonNull View rootView) {
        return new AdOnClickSetter(rootView);
    }

    @MainThread
    public AdOnClickSetter id(@IdRes int viewId) {
        // R.id.none is a no-op marker. Ids that are not found under the root are skipped silently.
        if (viewId == R.id.none) {
            return this;
        }

        View childView = mRootView.findViewById(viewId);
        if (childView != null) {
            mChildViewList.add(childView);
        }
        return this;
    }

    /**
     * Only views collected so far get the listener; views added later need another call.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        for (View view : mChildViewList) {
            view.setOnClickListener(onClickListener);
        }
    }
}
