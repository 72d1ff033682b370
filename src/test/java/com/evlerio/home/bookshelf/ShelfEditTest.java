package com.evlerio.home.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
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

/** H3: edit mode (select, move into a new category, delete with the file), the category page and card (rename, delete keeping the books), local search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class ShelfEditTest {

    static DkHomeActivity openShelf(String... titles) throws Exception {
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "书架");
        for (String title : titles) {
            assertTrue(title, ShelfTabTest.shelfShows(activity, title, true));
        }
        return activity;
    }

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

    /** Puts a finger on the view where its window shows it, and lifts it. */
    private static void finger(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.settle();
    }

    /** Types a name into the shelf's name box and confirms it. */
    private static void enterName(DkHomeActivity activity, String name) throws Exception {
        ((TextView) HomeScreens.shownDialog().findViewById(R.id.shelf__add_category__input)).setText(name);
        click(activity, R.id.shelf__add_category__confirm);
    }

    private static ShelfCategoryItem category(String title) throws Exception {
        AtomicReference<List<ShelfBaseItem>> items = new AtomicReference<>();
        DkClientFactory.get().getShelfClient().queryAllBooks(items::set);
        for (int i = 0; i < 10 && items.get() == null; i++) {
            AppHarness.settle();
        }
        for (ShelfBaseItem item : items.get()) {
            if (item instanceof ShelfCategoryItem && title.equals(item.title)) {
                return (ShelfCategoryItem) item;
            }
        }
        return null;
    }

    /** The category once the shelf lists its books from its folder (the scan after a move has run). */
    private static ShelfCategoryItem settledCategory(String title, File folder) throws Exception {
        ShelfCategoryItem item = null;
        for (int i = 0; i < 15; i++) {
            item = category(title);
            boolean settled = item != null && !item.mShelfBookItems.isEmpty();
            for (int j = 0; settled && j < item.mShelfBookItems.size(); j++) {
                settled = item.mShelfBookItems.get(j).bookPath.startsWith(folder.getPath() + "/");
            }
            if (settled) {
                return item;
            }
            AppHarness.settle();
        }
        return item;
    }

    private static void settleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) {
            AppHarness.settle();
        }
    }

    @Test
    public void editModeMovesBooksIntoACategoryThatRenamesAndDeletes() throws Exception {
        ShelfTabTest.startHomeAndReader();
        File harbour = ShelfTabTest.putBook("Books", "Harbour Notes.txt");
        File train = ShelfTabTest.putBook("Books", "Night Train.txt");
        File streets = ShelfTabTest.putBook("Books", "Quiet Streets.txt");
        DkHomeActivity activity = openShelf("Harbour Notes", "Night Train", "Quiet Streets");
        ShelfFeature shelf = activity.queryFeature(ShelfFeature.class);

        // Local search: the shelf's own books by a piece of their title.
        List<String> found = new ArrayList<>();
        for (ShelfBookItem item : shelf.searchLocalBooksForKey("train")) {
            found.add(item.title);
        }
        assertEquals(Collections.singletonList("Night Train"), found);

        // Manage: select two books and move them into a new category.
        click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, "书架管理");
        HomeScreens.touch(activity, "Harbour Notes");
        HomeScreens.touch(activity, "Night Train");
        click(activity, R.id.general__shelf__tabbar_move_book_view);
        click(activity, R.id.shelf__category_list__create_new_category_label);
        enterName(activity, "Travel");
        File books = harbour.getParentFile();
        settleUntil(() -> new File(books, "Travel/Harbour Notes.txt").exists());
        assertTrue(new File(books, "Travel/Harbour Notes.txt").exists());
        assertTrue(new File(books, "Travel/Night Train.txt").exists());
        assertFalse(harbour.exists());
        assertTrue(ShelfTabTest.shelfShows(activity, "Travel", true));

        // The category page lists its books.
        ShelfCategoryItem travel = settledCategory("Travel", new File(books, "Travel"));
        assertEquals(2, travel.mShelfBookItems.size());
        shelf.showCategory(travel, ShelfMainView.ShelfState.normal);
        AppHarness.settle();
        List<String> page = HomeScreens.texts(HomeScreens.content(activity));
        assertTrue(page.toString(), page.contains("Travel"));
        assertTrue(page.toString(), page.contains("Harbour Notes") && page.contains("Night Train"));
        click(activity, R.id.shelf__group_back);

        // The category card renames it (its folder follows), then deletes it keeping its books.
        shelf.renameCategory(travel);
        enterName(activity, "Voyages");
        settleUntil(() -> new File(books, "Voyages/Night Train.txt").exists());
        assertTrue(new File(books, "Voyages/Night Train.txt").exists());
        ShelfCategoryItem voyages = settledCategory("Voyages", new File(books, "Voyages"));
        assertNotNull(voyages);
        assertEquals(2, voyages.mShelfBookItems.size());
        assertEquals(null, category("Travel"));

        shelf.deleteCategory(voyages);
        settleUntil(() -> harbour.exists());
        assertTrue(harbour.exists());
        assertTrue(train.exists());
        assertEquals(null, category("Voyages"));
        assertFalse(new File(books, "Travel").exists() || new File(books, "Voyages").exists());
        assertTrue(ShelfTabTest.shelfShows(activity, "Voyages", false));
        assertTrue(ShelfTabTest.shelfShows(activity, "Harbour Notes", true));

        // Edit mode deletes a selected book with its file.
        click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, "书架管理");
        HomeScreens.touch(activity, "Quiet Streets");
        finger(activity.findViewById(R.id.general__shelf__tabbar_delete_view));
        // 确定要删除吗？ is a panel of its content's height, 取消 and 确定 side by side under the message.
        Dialog tips = HomeScreens.shownDialog();
        View cancel = tips.findViewById(R.id.general__tips_cancel);
        View confirm = tips.findViewById(R.id.general__tips_confirm);
        ViewGroup window = tips.findViewById(android.R.id.content);
        View panel = ((ViewGroup) window.getChildAt(0)).getChildAt(0);
        int[] cancelAt = new int[2];
        int[] confirmAt = new int[2];
        cancel.getLocationInWindow(cancelAt);
        confirm.getLocationInWindow(confirmAt);
        assertTrue(cancelAt[1] + " " + confirmAt[1], cancel.getHeight() > 0 && cancelAt[1] == confirmAt[1]
                && confirmAt[0] >= cancelAt[0] + cancel.getWidth());
        assertTrue(panel.getHeight() + " of " + window.getHeight(), panel.getHeight() < window.getHeight() / 2
                && panel.getWidth() < window.getWidth());
        finger(confirm);
        settleUntil(() -> !streets.exists());
        assertFalse(streets.exists());
        assertTrue(ShelfTabTest.shelfShows(activity, "Quiet Streets", false));
    }

}
