/*
 * Hosts a menu panel inside a full-screen root that also holds a dark background layer, both found
 * in an inflated layout. The owner must call setAttached(true) before the menu responds. Until
 * then, and again once backing out has started, the root swallows every touch event. A click on
 * the root backs out when cancel-on-touch-outside is on. Backing out first closes any stacked
 * child popup; otherwise it fades the whole content out and detaches when the fade ends, after
 * which the stored detach runnable runs.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.readercore.R;

public class MenuDownController extends PopupsController {
    private final FrameLayout mMainView;
    private final View mDarkBgView;

    /**
     * Only one runnable is kept; addRunOnDetach replaces any earlier one rather than adding to it.
     */
    private Runnable mRunOnDetach;

    public MenuDownController(ManagedContextBase context) {
        super(context);
        BookshelfMenuDownView menuView = new BookshelfMenuDownView(getContext());
        setContentView(menuView);
        LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__menu_down_view, menuView, true);
        mMainView = (FrameLayout) findViewById(R.id.bookshelf__menu_down_view__menu);
        mDarkBgView = findViewById(R.id.bookshelf__menu_down_view__dark_bg);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelOnTouchOutside)
                    requestBack();

            }
        });
    }

    public void addMainView(View v) {
        mMainView.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public View getMainView() {
        return mMainView;
    }

    public View getDarkBgView() {
        return mDarkBgView;
    }

    public void addRunOnDetach(Runnable runnable) {
        mRunOnDetach = runnable;
    }

    public Runnable getRunOnDetach() {
        return mRunOnDetach;
    }

    private boolean mAttached = false;
    private boolean mDetached = false;
    private boolean mCancelOnTouchOutside = true;

    public void setAttached(boolean attached) {
        mAttached = attached;
    }

    public int getContentTopPadding() {
        // Casts to FrameLayout params, so it relies on the layout giving the menu container that
        // params type; the cast fails otherwise.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainView.getLayoutParams();
        return lp.topMargin;
    }

    public void setContentTopPadding(int margin) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainView.getLayoutParams();
        lp.topMargin = margin;
        mMainView.setLayoutParams(lp);
    }

    @Override
    protected boolean onBack() {
        // Stacked child popups are closed one per back press before the menu itself starts to
        // close.
        if (getPopupCount() > 0) {
            return getTopPopup().requestDetach();
        } else if (!checkMenuState()) return true;

        // Never reset, so during and after the fade further back presses and all touches are
        // swallowed instead of starting another fade.
        mDetached = true;

        UiUtils.fadeView(getContentView(), 1.0F, 0.0F, UiUtils.getScaledDuration(0), true, new Runnable() {
            @Override
            public void run() {
                requestDetach();
            }
        });
        return true;
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Runs after the base detach handling, so the runnable sees the controller already
        // detached.
        if (mRunOnDetach != null) {
            mRunOnDetach.run();
        }
    }

    private boolean checkMenuState() {
        return mAttached && !mDetached;
    }

    private class BookshelfMenuDownView extends FrameLayout {
        public BookshelfMenuDownView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (!checkMenuState()) return true;
            return super.dispatchTouchEvent(ev);
        }
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        mCancelOnTouchOutside = cancel;
    }
}
