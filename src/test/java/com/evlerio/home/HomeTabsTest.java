package com.evlerio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evlerio.home.bookshelf.ShelfMainView;
import com.evlerio.home.store.StoreMainView;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

/** H2: the home screen's tabs, teenager mode, and the launcher URIs that open the store or search. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeTabsTest {

    /** The app as it starts once the user has agreed to the privacy terms. */
    private static Context startAgreed() throws Exception {
        HomeScreens.startApp();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        return app;
    }

    @Test
    public void eachTabShowsItsOwnContent() throws Exception {
        startAgreed();
        DkHomeActivity activity = HomeScreens.launch(null);
        assertTrue(HomeScreens.contentShows(activity, StoreMainView.class));

        HomeScreens.tap(activity, "书架");
        assertEquals("书架", HomeScreens.selectedTab());
        assertTrue(HomeScreens.contentShows(activity, ShelfMainView.class));

        HomeScreens.tap(activity, "分类");
        assertEquals("分类", HomeScreens.selectedTab());
        assertNotNull(HomeScreens.content(activity).findViewById(R.id.category__main__tab_content_view));

        HomeScreens.tap(activity, "个人");
        assertEquals("个人", HomeScreens.selectedTab());
        assertNotNull(HomeScreens.content(activity).findViewById(R.id.personal__personal_center_view__account));

        HomeScreens.tap(activity, "书城");
        assertTrue(HomeScreens.contentShows(activity, StoreMainView.class));
    }

    @Test
    public void teenagerModeHidesTheCategoryTab() throws Exception {
        Context app = startAgreed();
        // Teenager mode is on once a phone number is bound to it (the personal page's SMS step).
        ShareStorage.get(app).setBindTeenagerPhoneNum("13800000000");
        ShareStorage.get(app).setTeenagerMode(true);

        try {
            HomeScreens.launch(null);

            assertEquals(Arrays.asList("书城", "书架", "个人"), HomeScreens.tabs());
        } finally {
            ShareStorage.get(app).setTeenagerMode(false);
        }
    }

    @Test
    public void theHomeKeyBringsBackTheShelf() throws Exception {
        // The device model that has a home key the app listens to.
        ShadowBuild.setModel("MiEvleRioReaderPro");
        Context app = startAgreed();
        DkHomeActivity activity = HomeScreens.launch(null);
        assertEquals("书城", HomeScreens.selectedTab());

        // What the system broadcasts when the home key is pressed.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        AppHarness.settle();

        assertEquals("书架", HomeScreens.selectedTab());
        assertTrue(HomeScreens.contentShows(activity, ShelfMainView.class));
    }

    @Test
    public void searchUriOpensTheSearchPage() throws Exception {
        startAgreed();
        DkHomeActivity activity = HomeScreens.launch("evlerio-home://home/search/");

        View history = activity.findViewById(R.id.search__main_view__history);
        assertNotNull(history);
    }

    @Test
    public void storeUriBringsBackTheStoreTabAndOtherPathsTheShelf() throws Exception {
        startAgreed();
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "书架");

        HomeScreens.sendAgain("evlerio-home://home/store/");
        assertEquals("书城", HomeScreens.selectedTab());
        assertTrue(HomeScreens.contentShows(activity, StoreMainView.class));

        // Only the exact path opens the store; any other path the filter takes shows the shelf.
        HomeScreens.sendAgain("evlerio-home://home/store/new/");
        assertEquals("书架", HomeScreens.selectedTab());
        assertTrue(HomeScreens.contentShows(activity, ShelfMainView.class));
    }
}
