/*
 * Detects an activity's on-screen soft input by adding an invisible, window-sized panel and
 * watching how tall it is laid out. On each layout of that panel, the screen height is compared
 * with the panel height. A gap of at least 100 dip counts as a showing soft input, whose bounds
 * run from the panel's bottom edge to the screen bottom. Changes are kept in one shared Rect and
 * sent to registered listeners as shown, resized or hidden events. Observers come only from get,
 * which keeps at most one live observer per activity.
 */
package com.evlerio.core.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evlerio.core.app.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoftInputObserver {
    private static final int MIN_SOFT_INPUT_HEIGHT = 100;
    /**
     * Weak references let observers of finished activities be collected, and get drops cleared
     * entries as it scans.
     */
    private static final LinkedList<WeakReference<SoftInputObserver>> sInstList = new LinkedList();
    private final Activity mActivity;
    /**
     * Stays empty while no soft input is shown, since emptiness is the only showing flag. The same
     * instance goes to listeners and to getSoftInputBounds callers, so it changes in place on
     * later layouts.
     */
    private final Rect mImBounds = new Rect();
    private final CopyOnWriteArrayList<OnSoftInputShowListener> mImListeners = new CopyOnWriteArrayList();
    private final ObserverView mObserverView;

    private class ObserverView extends View {
        public ObserverView(Context context) {
            super(context);
        }

        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            DisplayMetrics dsm = getContext().getResources().getDisplayMetrics();
            // Example: a 2000 px screen, a panel 1200 px tall and a density giving 200 px for 100
            // dip leave an 800 px gap, which passes. If the panel starts at the screen top,
            // calcSoftInputBounds then yields top 1200 and bottom 2000.
            if (SoftInputObserver.this.mImBounds.isEmpty() && dsm.heightPixels - getHeight() >= UiUtils.dip2px(getContext(), 100.0f)) {
                calcSoftInputBounds(SoftInputObserver.this.mImBounds);
                SoftInputObserver.this.notifySoftInputShown();
            } else if (!SoftInputObserver.this.mImBounds.isEmpty() && dsm.heightPixels - getHeight() >= UiUtils.dip2px(getContext(), 100.0f)) {
                // Bounds are recomputed into a pooled temporary Rect, which is released on both
                // the unchanged and the changed path. Listeners hear of a resize only when the
                // rect actually differs.
                Rect newBounds = UiUtils.tempRects.acquire();
                calcSoftInputBounds(newBounds);
                if (SoftInputObserver.this.mImBounds.equals(newBounds)) {
                    UiUtils.tempRects.release(newBounds);
                    return;
                }
                SoftInputObserver.this.mImBounds.set(newBounds);
                SoftInputObserver.this.notifySoftInputResized();
                UiUtils.tempRects.release(newBounds);
            } else if (!SoftInputObserver.this.mImBounds.isEmpty()) {
                SoftInputObserver.this.mImBounds.setEmpty();
                SoftInputObserver.this.notifySoftInputHidden();
            }
        }

        // The soft input occupies the area between this view's bottom edge and the screen bottom.
        private void calcSoftInputBounds(Rect rect) {
            DisplayMetrics dsm = getContext().getResources().getDisplayMetrics();
            rect.set(0, 0, getWidth(), getHeight());
            UiUtils.transformRectToScreen(rect, this);
            rect.top = rect.bottom;
            rect.bottom = dsm.heightPixels;
        }
    }

    public interface OnSoftInputShowListener {
        void onSoftInputHidden();

        void onSoftInputResized(Rect rect);

        void onSoftInputShown(Rect rect);
    }

    private SoftInputObserver(Activity activity) {
        this.mActivity = AppUtils.getActivity(activity);
        this.mObserverView = new ObserverView(this.mActivity);
        setupObserverView();
    }

    public boolean isSoftInputShowing() {
        return !this.mImBounds.isEmpty();
    }

    public Rect getSoftInputBounds() {
        return this.mImBounds;
    }

    public void addOnSoftInputShowListener(OnSoftInputShowListener listener) {
        this.mImListeners.add(listener);
    }

    public void removeOnSoftInputShowListener(OnSoftInputShowListener listener) {
        this.mImListeners.remove(listener);
    }

    /**
     * Matches on the resolved activity, so different contexts of the same activity share one
     * observer. A new observer is created and registered only when no live one matches.
     */
    public static SoftInputObserver get(Context context) {
        Activity activity = AppUtils.getActivity(context);
        ListIterator<WeakReference<SoftInputObserver>> i = sInstList.listIterator();
        while (i.hasNext()) {
            SoftInputObserver obj = i.next().get();
            if (obj == null) {
                i.remove();
            } else if (obj.mActivity == activity) {
                return obj;
            }
        }
        SoftInputObserver result = new SoftInputObserver(activity);
        sInstList.add(new WeakReference(result));
        return result;
    }

    // Adds an invisible full-screen panel that resizes with the soft input, once the decor view is laid out.
    private void setupObserverView() {
        UiUtils.runAfterLayout(this.mActivity.getWindow().getDecorView(), new Runnable() {
            public void run() {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.type = 1003;
                // The decor view's window token is needed here, which is why the add waits until
                // that view has been laid out.
                params.token = SoftInputObserver.this.mActivity.getWindow().getDecorView().getWindowToken();
                params.width = -1;
                params.height = -1;
                params.format = -3;
                params.softInputMode = 16;
                params.flags &= -1793;
                params.flags |= 65536;
                params.flags |= 131096;
                SoftInputObserver.this.mActivity.getWindowManager().addView(SoftInputObserver.this.mObserverView, params);
            }
        });
        // Removes the panel when the activity's decor view leaves its window.
        this.mActivity.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            public void onViewDetachedFromWindow(View v) {
                // Unregistering first makes this cleanup run once, and the parent check skips
                // removal when the panel was never added.
                v.removeOnAttachStateChangeListener(this);
                if (SoftInputObserver.this.mObserverView.getParent() != null) {
                    SoftInputObserver.this.mActivity.getWindowManager().removeViewImmediate(SoftInputObserver.this.mObserverView);
                }
            }
        });
        this.mActivity.getWindow().getDecorView().requestLayout();
    }

    private void notifySoftInputShown() {
        // Iterating the copy-on-write list walks a snapshot, so a listener may add or remove
        // listeners from inside its callback.
        Iterator<OnSoftInputShowListener> iterator = this.mImListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSoftInputShown(this.mImBounds);
        }
    }

    private void notifySoftInputHidden() {
        Iterator<OnSoftInputShowListener> iterator = this.mImListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSoftInputHidden();
        }
    }

    private void notifySoftInputResized() {
        Iterator<OnSoftInputShowListener> iterator = this.mImListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSoftInputResized(this.mImBounds);
        }
    }
}
