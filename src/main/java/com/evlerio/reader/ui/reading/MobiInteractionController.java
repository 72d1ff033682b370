/*
 * Supplies a MobiMenu as the reading menu and passes its top, bottom and side-button views to the
 * base interaction controller.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.ui.PopupsController;

class MobiInteractionController extends ReadingInteractionController {
    private MobiMenu mTxtMenu;

    /**
     * 构造方法
     *
     * @param context
     * @param readingFeature
     * @param readingView
     */
    public MobiInteractionController(ManagedContextBase context, ReadingFeature readingFeature, ReadingView readingView) {
        super(context, readingFeature, readingView);
    }

    /**
     * 创建 ReadingMenu
     *
     * @return
     */
    @Override
    protected PopupsController newReadingMenu() {
        // The reference is kept for the view getters below, which therefore need newReadingMenu to
        // have run first; before that, mTxtMenu is null.
        this.mTxtMenu = new MobiMenu(this.getContext());
        return this.mTxtMenu;
    }

    /**
     * 获取上方 View
     *
     * @return
     */
    @Override
    protected View getTopView() {
        return this.mTxtMenu.getTopView();
    }

    /**
     * 获取下方 View
     *
     * @return
     */
    @Override
    protected View getBottomView() {
        return this.mTxtMenu.getBottomView();
    }

    /**
     * 获取侧方 View
     *
     * @return
     */
    @Override
    protected View getSideButtonView() {
        return this.mTxtMenu.getSideButtonView();
    }
}
