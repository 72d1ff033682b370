package com.evlerio.home;

import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.ModalPagesController;

/**
 * 主页场景的基类: a home view with pages stacked over it and popups shown above both. The page
 * stack is a ModalPagesController (the same page logic the reader's scenes use); its content view
 * is this controller's content view. Subclasses say how they navigate.
 */
public abstract class SceneController extends Controller implements FrameFeature {
    private final ModalPagesController mPagesController;

    public SceneController(ManagedContextBase context) {
        super(context);
        mPagesController = new ModalPagesController(getContext());
        setContentView(mPagesController.getContentView());
        addSubController(mPagesController);
        activate(mPagesController);
    }

    public View getHomeView() {
        return mPagesController.getHomeView();
    }

    /**
     * Replaces the view shown under the pages.
     */
    public void setHomeView(View view) {
        mPagesController.setHomeView(view);
    }

    public void setHomeView(int resId) {
        mPagesController.setHomeView(resId);
    }

    public int getPageCount() {
        return mPagesController.getPageCount();
    }

    @Override
    public boolean pushPage(Controller controller) {
        return mPagesController.pushPage(controller);
    }

    @Override
    public boolean pushPageSmoothly(Controller controller, Runnable done) {
        return mPagesController.pushPageSmoothly(controller, done);
    }

    /**
     * Removes every page, so the home view shows again.
     */
    public boolean clearPages() {
        return mPagesController.clearPages();
    }

    @Override
    public boolean showPopup(Controller controller) {
        return mPagesController.showPopup(controller);
    }

    @Override
    public boolean showPopup(Controller controller, int popupFrameId, int containerFrameId) {
        return mPagesController.showPopup(controller, popupFrameId, containerFrameId);
    }

    @Override
    public boolean showPopupSmoothly(Controller controller, Runnable done) {
        return mPagesController.showPopupSmoothly(controller, done);
    }

    public void dismissAllPopups() {
        mPagesController.dismissAllPopups();
    }

    /**
     * Goes back one page, as the back key would on the page stack.
     */
    public void interceptBack() {
        mPagesController.interceptBack();
    }
}
