package com.evlerio.home.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.home.personal.TwoProcesses;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;
import com.evlerio.testing.AppHarness;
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

/** H5: after login the shelf offers the user's recently read books and restores them in one tap. (No "Books" in this class's name: the shelf drops entries whose path holds that word and whose file is missing, and the test's temporary directory is named after it.) */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class RestoreRecentReadingTest {
    static final String FREE_BOOK = "6c3f9d4b2e5a7f0d1b8c43e5f6071829";

    /** Clicks the view of this id in the dialog on top, else in the window. */
    static void click(DkHomeActivity activity, int id) throws Exception {
        Dialog dialog = HomeScreens.shownDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        assertNotNull(view);
        view.performClick();
        AppHarness.settle();
    }

    private static void settleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) {
            AppHarness.settle();
        }
    }

    /** The title of FREE_BOOK. */
    static String title;

    /** The user, who read FREE_BOOK on another device, signs in and opens the shelf: the restore offer is up. */
    static DkHomeActivity signInWithRecentReading() throws Exception {
        ShelfTabTest.startHomeAndReader();
        WebApiServer server = WebApiServer.get(AppHarness.pointAtWebApi());
        title = server.catalog.item(FREE_BOOK).title;
        server.state.setProgress("dora", FREE_BOOK, new java.util.HashMap<>());
        DkHomeActivity activity = HomeScreens.launch(null);

        // The user signs in (in the reader's process); home hears of it.
        TwoProcesses.signIn("dora", "secret");
        HomeScreens.tap(activity, "书架");
        settleUntil(() -> HomeScreens.shownDialog() != null && HomeScreens.shownDialog().findViewById(R.id.import__total_recent_book__view) != null);
        return activity;
    }

    @Test
    public void recentReadingComesBackAfterLogin() throws Exception {
        DkHomeActivity activity = signInWithRecentReading();
        click(activity, R.id.import__total_recent_book__view);

        assertTrue(ShelfTabTest.shelfShows(activity, title, true));
    }
}
