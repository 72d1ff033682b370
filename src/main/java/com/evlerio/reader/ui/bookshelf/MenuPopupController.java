/*
 * Shows menu content over a dark background layer, both found in an inflated layout. Only clicks
 * on that background back out, and only when cancel-on-touch-outside is on. Touches reach the
 * content only after setAttached(true) and until backing out begins. Backing out first closes any
 * stacked child popup. Otherwise it flies the content and fades the background at the same time,
 * detaches when the fly animation ends, and then runs the stored detach runnable.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.ui.general.MaskView;
import com.evlerio.reader.ui.general.RoundRectDrawable;
import com.evlerio.readercore.R;

public class MenuPopupController extends PopupsController {
    private final FrameLayout mMainView;
    private final View mDarkBgView;

    /**
     * Only one runnable is kept; addRunOnDetach replaces any earlier one rather than adding to it.
     */
    private Runnable mRunOnDetach;

    public MenuPopupController(ManagedContextBase context) {
        super(context);
        BookshelfMenuPopupView menuView = new BookshelfMenuPopupView(getContext());
        setContentView(menuView);
        LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__menu_popup_view, menuView, true);
        mMainView = (FrameLayout) findViewById(R.id.bookshelf__menu_popup_view__content);
        mDarkBgView = findViewById(R.id.bookshelf__menu_popup_view__dark_bg);
        mDarkBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelOnTouchOutside)
                    requestBack();
            }
        });
    }

    public void addMainView(View v) {
        MaskView maskView = new MaskView(getContext());
        // Each added view gets its own MaskView wrapper whose foreground is a black
        // RoundRectDrawable built from 3dp converted to pixels.
        RoundRectDrawable bg = new RoundRectDrawable(UiUtils.dip2px(getContext(), 3.0F), UiUtils.dip2px(getContext(), 3.0F), Color.BLACK);
        maskView.setForeground(bg);
        maskView.addView(v);
        mMainView.addView(maskView);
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

    /**
     * Protected so subclasses can read or change the two flags that checkMenuState turns into the
     * touch and back gate.
     */
    protected boolean mAttached = false;
    protected boolean mDetached = false;
    private boolean mCancelOnTouchOutside = true;

    public void setAttached(boolean attached) {
        mAttached = attached;
    }

    @Override
    protected boolean onBack() {
        if (getPopupCount() > 0) {
            return getTopPopup().requestDetach();
        } else if (!checkMenuState()) return true;

        // Never reset, so further back presses and touches are swallowed once the closing
        // animation has begun.
        mDetached = true;

        // Detaching is tied only to the fly animation's end; the background fade of the same
        // duration gets no callback.
        UiUtils.flyView(
            getMainView(), 0.0f, 0.0f, 0.0f, 1.0f, UiUtils.getScaledDuration(0), true, new Runnable() {
                @Override
                public void run() {
                    requestDetach();
                }
            });
        UiUtils.fadeView(getDarkBgView(), 1.0F, 0.0F, UiUtils.getScaledDuration(0), true, null);
        return true;
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        if (mRunOnDetach != null) {
            mRunOnDetach.run();
        }
    }

    private boolean checkMenuState() {
        return mAttached && !mDetached;
    }

    private class BookshelfMenuPopupView extends FrameLayout {
        public BookshelfMenuPopupView(Context context) {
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
