package com.evlerio.home.bookshelf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** H5: the user picks which of the recently read books come back (one sign-in a class: its own class). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class PickRecentReadingTest {
    @Test
    public void pickedRecentBookComesBack() throws Exception {
        DkHomeActivity activity = RestoreRecentReadingTest.signInWithRecentReading();
        RestoreRecentReadingTest.click(activity, R.id.import__personal_recent_book__view);
        // The pick list shows the book; the user picks it and restores it.
        HomeScreens.touch(activity, RestoreRecentReadingTest.title);
        RestoreRecentReadingTest.click(activity, R.id.home__header_view__import_book);

        assertNotNull(Bookshelf.get().findBookByUuid(RestoreRecentReadingTest.FREE_BOOK));
        assertTrue(ShelfTabTest.shelfShows(activity, RestoreRecentReadingTest.title, true));
    }
}
