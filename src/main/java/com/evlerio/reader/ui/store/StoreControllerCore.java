package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.general.LoadingCircleViewCore;
import com.evlerio.reader.ui.general.web.StorePageController;

/**
 * A store tab shown as the store's web page. Subclasses name the page (loadHome) and may style its
 * pull-to-refresh header.
 */
public abstract class StoreControllerCore extends StoreController {
    protected final StorePageController mWebController;
    protected LoadingCircleViewCore.LoadingStyle mLoadingStyle = LoadingCircleViewCore.LoadingStyle.NORMAL;

    public StoreControllerCore(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
        mWebController = new StorePageController(context);
        setContentView(mWebController.getContentView());
        addSubController(mWebController);
        activate(mWebController);
        setRefreshStyle();
        loadHome();
    }

    /**
     * Loads the tab's home page into mWebController.
     */
    protected abstract void loadHome();

    /**
     * The style of the tab's loading indicator.
     */
    protected void setLoadingStyle(LoadingCircleViewCore.LoadingStyle style) {
        mLoadingStyle = style;
    }

    /**
     * Styles the page's pull-to-refresh header; the default style stays.
     */
    protected void setRefreshStyle() {
    }

    @Override
    public String getStoreName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getStoreUrl() {
        return mWebController.getCurrentUrl();
    }

    @Override
    public void wakeUp() {
        mWebController.wakeUp();
    }

    @Override
    public void backToTopSmoothly() {
        mWebController.getContentView().scrollTo(0, 0);
        mScrollOffset = 0;
    }

    @Override
    public void refreshWhenActive() {
        if (isActive()) {
            mWebController.refresh();
        }
    }
}
