package com.evlerio.reader.ui;

import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

/**
 * The base of the reader's scenes: a home view with pages stacked over it (half, floating and
 * popup pages too) and popups shown above both. Subclasses say how they navigate.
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

    public ModalPagesController getPagesController() {
        return mPagesController;
    }

    public View getHomeView() {
        return mPagesController.getHomeView();
    }

    public void setHomeView(View view) {
        mPagesController.setHomeView(view);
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

    @Override
    public boolean pushPopupPage(Controller controller) {
        return mPagesController.pushPopupPage(controller);
    }

    @Override
    public boolean pushPopupPageSmoothly(Controller controller, Runnable done) {
        return mPagesController.pushPopupPageSmoothly(controller, done);
    }

    public boolean pushHalfPage(Controller controller) {
        return mPagesController.pushHalfPage(controller);
    }

    public boolean pushHalfPageSmoothly(Controller controller, Runnable done) {
        return mPagesController.pushHalfPageSmoothly(controller, done);
    }

    public boolean pushFloatingPage(Controller controller) {
        return mPagesController.pushFloatingPage(controller);
    }

    @Override
    public boolean showPopup(Controller controller) {
        return mPagesController.showPopup(controller);
    }

    @Override
    public boolean showPopup(Controller controller, int gravity, int dim) {
        return mPagesController.showPopup(controller, gravity, dim);
    }

    @Override
    public boolean showPopupSmoothly(Controller controller, Runnable done) {
        return mPagesController.showPopupSmoothly(controller, done);
    }

    public void dismissAllPopups() {
        mPagesController.dismissAllPopups();
    }

    public boolean clearPages() {
        return mPagesController.clearPages();
    }
}
