package com.evlerio.home.category;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlerio.home.store.StoreScreensAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** H9: the category tab and a category's book list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CategoryTest {
    @Test
    public void categoryTabOpensTheCategorysBooks() throws Exception {
        WebApiServer server = StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tap(home, "分类");
        List<String> texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("文学"));
        assertTrue(texts.toString(), texts.contains("科普"));

        StoreScreensAccess.tap(home, "文学");
        texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_LAKE).title));
        assertTrue(texts.toString(), !texts.contains(server.catalog.item(Catalog.B_STARS).title));
    }
}
