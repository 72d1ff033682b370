package com.evlerio.home.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.evlerio.home.DkHomeStoreDetailActivity;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.Catalog;
import webapi.WebApiServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExploreTest {
    @Test
    public void detail() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        StoreScreens.host(h -> {
            com.evlerio.home.bookshelf.ShelfController shelf = new com.evlerio.home.bookshelf.ShelfController(h);
            h.registerGlobalFeature(shelf);
            return shelf;
        });
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, DkHomeStoreDetailActivity.class.getName()))
                .putExtra("bookId", Catalog.B_LAKE);
        Activity a = Robolectric.buildActivity(DkHomeStoreDetailActivity.class, intent).setup().get();
        AppHarness.settle();
        AppHarness.settle();
        System.out.println("DETAIL texts: " + StoreScreens.windowTexts(a));
        System.out.println("unknown: " + server.unknownPaths());
    }

    @Test
    public void store() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Activity a = StoreScreens.host(h -> new StoreController(h));
        AppHarness.settle();
        System.out.println("STORE texts: " + StoreScreens.windowTexts(a));
        for (String tab : new String[] {"排行", "特价", "会员", "精品"}) {
            StoreScreens.findText(a.getWindow().getDecorView(), tab).performClick();
            AppHarness.settle();
            System.out.println("STORE " + tab + " texts: " + StoreScreens.windowTexts(a));
        }
        StoreScreens.findText(a.getWindow().getDecorView(), "推荐").performClick();
        AppHarness.settle();
        android.view.View more = StoreScreens.findText(a.getWindow().getDecorView(), "更多");
        System.out.println("more: " + more);
        if (more != null) { more.performClick(); AppHarness.settle(); AppHarness.settle(); }
        System.out.println("STORE more texts: " + StoreScreens.windowTexts(a));
        System.out.println("unknown: " + server.unknownPaths());
    }
}
