/*
 * Static factories that build store web pages. Most create a StorePageController through
 * createWebPage and load a URL from DkServerUriConfig, while the book home page sends audio
 * sources to the audio controller instead. getSourceFromUuid maps a book id to the same
 * source-type numbers these factories take.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkUserShoppingCartManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.audio.AbkController;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

public abstract class WebPageHelper {
    /**
     * Source type 9 returns the audio page, and 9 is also what getSourceFromUuid returns for audio
     * ids. Any other type loads the V4 detail URL in a StorePageController built with its
     * constructor rather than createWebPage.
     */
    public static Controller createBookHomePageV4(ManagedContextBase context, String from, int sourceType, String bookId, String md5) {
        if (sourceType == 9) {
            return AbkController.createAudioPage(context, bookId, null);
        }
        StorePageController webController = new StorePageController(context);
        webController.loadUrl(DkServerUriConfig.get().getBookDetailUrlV4(from, sourceType, bookId, md5));
        return webController;
    }

    /**
     * Delegates to the router interface of the ReaderFeature queried from the context.
     */
    public static void showBookHomePage(ManagedContextBase context, int sourceType, String key, String bookType) {
        ReaderFeature feature = context.queryFeature(ReaderFeature.class);
        feature.queryRouterInterface().showBookHomePage(context, sourceType, key, bookType);
    }

    public static Controller createWishPage(ManagedContextBase context) {
        StorePageController controller = StorePageController.createWebPage(context);
        controller.loadUrl(DkServerUriConfig.get().getWishUrl());
        return controller;
    }

    /**
     * Unlike the other pages, this one sets a localized title from resources.
     */
    public static Controller createSubscribePage(ManagedContext context) {
        StorePageController controller = StorePageController.createWebPage(context);
        controller.loadUrl(DkServerUriConfig.get().getSubscribeUrl());
        controller.setPageTitle(context.getString(R.string.personal__purchased_book_group_title_view__subscribe));

        return controller;
    }
    
	public static Controller createDiscoveryPage(ManagedContextBase context, String channelId) {
		StorePageController controller = StorePageController.createWebPage(context);
		
		controller.loadUrl(DkServerUriConfig.get().getDiscoveryContentUrl(channelId));
		return controller;
	}

    public static Controller createRecommendPage(ManagedContextBase context) {
        StorePageController controller = StorePageController.createWebPage(context);
        controller.loadUrl(DkServerUriConfig.get().getRecommendUrl());
        return controller;
    }

    public static Controller createFavBookListPage(ManagedContextBase context) {
        StorePageController controller = StorePageController.createWebPage(context);
        controller.loadUrl(DkServerUriConfig.get().getFavouriteUrl());
        return controller;
    }

    /**
     * Besides loading the cart URL with a null argument, it tells DkUserShoppingCartManager to
     * show the cart, so each call has that side effect.
     */
    public static Controller createShoppingCartPage(ManagedContext context) {
        StorePageController controller = StorePageController.createWebPage(context);
        controller.loadUrl(DkServerUriConfig.get().getUserShoppingCartUrl(null));
        DkUserShoppingCartManager.get().showShoppingCart();
        return controller;
    }

    public static Controller createCouponPage(ManagedContext context) {
        StorePageController controller = StorePageController.createWebPage(context);
        controller.loadUrl(DkServerUriConfig.get().getCouponUrl());
        return controller;
    }

    public static Controller createCashPage(ManagedContext context) {
        StorePageController controller = StorePageController.createWebPage(context);
        controller.loadUrl(DkServerUriConfig.get().getCashUrl());
        return controller;
    }

    public static Controller createRealRewardPage(ManagedContext context) {
        StorePageController controller = StorePageController.createWebPage(context);
        controller.loadUrl(DkServerUriConfig.get().getRewardUrl());
        return controller;
    }

    /**
     * Built with the constructor rather than createWebPage, and loads the favourite-setting URL.
     */
    public static Controller createUserTypePage(ManagedContext context) {
        StorePageController controller = new StorePageController(context);
        controller.loadUrl(DkServerUriConfig.get().getFavSettingUrl());
        return controller;
    }
    
    /**
     * Shows a title set to the url argument; the page loaded is the store V4 URL from
     * DkServerUriConfig.
     */
    public static Controller createStorePage(ManagedContextBase context, String url) {
        StorePageController controller = new StorePageController(context);
        controller.setHasTitle(true);
        controller.setPageTitle(url);
        controller.loadUrl(DkServerUriConfig.get().getStoreV4Url());
        return controller;
    }

    /**
     * Checks run in the order book, audio, comic, so an id that passes more than one check takes
     * the first match; ids that pass none map to 2.
     */
    public static int getSourceFromUuid(String uuid) {
        if (Book.checkBookId(uuid)) {
            return 1;
        }
        if (Book.checkAudioId(uuid)) {
            return 9;
        }
        if (Book.checkComicId(uuid)) {
            return 6;
        }
        return 2;
    }
}
