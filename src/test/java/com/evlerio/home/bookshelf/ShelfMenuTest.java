package com.evlerio.home.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webapi.WebApiServer;

/** H3: the shelf menu's entries: manage (edit mode), my library, Wi-Fi transfer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class ShelfMenuTest {

    @Test
    public void shelfMenuEntriesOpenTheirPages() throws Exception {
        ShelfTabTest.startHomeAndReader();
        DkHomeActivity activity = ShelfEditTest.openShelf();

        ShelfEditTest.click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, "WLAN传书");
        Intent wifi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("evlerio-reader://wifi", wifi.getDataString());

        // My library asks a signed-out user to sign in first and opens nothing.
        ShelfEditTest.click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, "我的书库");
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started), "eink/cloud".equals(started.getStringExtra("path")));
        }
        assertNotNull(HomeScreens.shownDialog());
        HomeScreens.shownDialog().dismiss();

        ShelfEditTest.click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, "书架管理");
        assertEquals(ShelfMainView.ShelfState.edit, HomeScreens.find(activity, ShelfMainView.class).getShelfState());
    }
}
