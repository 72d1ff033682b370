/*
 * Scene controller for e-ink that refuses scene navigation and keeps detach and back requests on
 * the home page. setHomeController stores the home controller and sets its view as the home view
 * of the pages controller taken in the constructor. onRequestDetach and onBack bring home to the
 * top instead of leaving it.
 */
package com.evlerio.einkreader;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.ModalPagesController;
import com.evlerio.reader.ui.SceneController;

public class EInkSceneController extends SceneController {
    private final ModalPagesController mPagesController;

    private Controller mHomeController;

    public EInkSceneController(ManagedContextBase context) {
        super(context);

        mPagesController = getPagesController();
    }

    public void setHomeController(Controller controller) {
        mHomeController = controller;
        // Must be called before onRequestDetach, which compares each controller against
        // mHomeController.
        mPagesController.setHomeView(mHomeController.getContentView());
    }

    @Override
    public boolean navigate(String scene, Object param, boolean animated, Runnable callback) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String scene) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String scene, Runnable callback) {
        return false;
    }

    @Override
    protected boolean onRequestDetach(Controller controller) {
        // Any controller other than home is not detached; the home page is brought to the top and
        // the request counts as handled.
        if (controller != mHomeController) {
            mPagesController.bringHomeToTop();

            return true;
        }

        return super.onRequestDetach(controller);
    }

    @Override
    protected boolean onBack() {
        // With any page open, back returns to home instead of running the base back handling.
        if (mPagesController.getPageCount() != 0) {
            mPagesController.bringHomeToTop();

            return true;
        }

        return super.onBack();
    }
}
