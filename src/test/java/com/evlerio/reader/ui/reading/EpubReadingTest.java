package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.EInkReadingActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.einkreader.services.ShelfAgentImpl;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Bookmark;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;

/** R1, R7, R8: an EPUB opened by its file or content URI shows its own words, turns pages (also by a tap and a swipe), jumps by its table of contents and reopens where it was left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EpubReadingTest {

    static byte[] epub() throws Exception {
        StringBuilder two = new StringBuilder("<html><body><h1>Two</h1>");
        for (int i = 0; i < 40; i++) {
            two.append("<p>Paragraph ").append(i).append(" of the second chapter tells of rivers and hills.</p>");
        }
        two.append("</body></html>");
        return ReadingRun.zip(new String[] {
            "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>River Book</dc:title><dc:creator>A Writer</dc:creator>"
                + "<dc:identifier id=\"id\">river-1</dc:identifier></metadata><manifest>"
                + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
            "toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                + "<navPoint id=\"n1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                + "<navPoint id=\"n2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>",
            "c1.xhtml", "<html><body><h1>One</h1><p>The first chapter says hello to the reader.</p></body></html>",
            "c2.xhtml", two.toString()
        }, null, null);
    }

    @Test
    public void opensTurnsJumpsAndReopensWhereLeft() throws Exception {
        ReaderRun.start();
        File file = ReadingRun.book("River Book.epub", epub());
        // On the shelf as home's scan puts it, so the reader keeps its position.
        new ShelfAgentImpl().syncBookFileToShelfByMap(Collections.singletonList(
                DkUtils.calcUniversalBookId(file.getPath()) + "," + file.getPath()));
        ActivityController<EInkReaderActivity> first = ReadingRun.open(file);
        ReadingFeature reading = ReadingRun.feature(first.get());
        assertTrue(ReadingRun.pageText(reading), ReadingRun.pageText(reading).contains("The first chapter says hello"));

        // The table of contents, opened from the reading view, and a tap on its second chapter.
        reading.showNavigation();
        AppHarness.settle();
        View two = ReaderRun.findText(first.get().getWindow().getDecorView(), "Two");
        assertNotNull(ReaderRun.texts(first.get()).toString(), two);
        tap(first.get(), two);
        ReadingRun.settlePage(reading);
        String chapterTwo = ReadingRun.pageText(reading);
        assertTrue(chapterTwo, chapterTwo.startsWith("Two") && chapterTwo.contains("Paragraph 0 of the second chapter"));

        reading.pageDown();
        ReadingRun.settlePage(reading);
        String turned = ReadingRun.pageText(reading);
        assertNotEquals(chapterTwo, turned);
        assertTrue(turned, turned.contains("of the second chapter tells of rivers"));

        first.pause().stop().destroy();
        AppHarness.settle();
        ActivityController<EInkReaderActivity> again = ReadingRun.open(file);
        assertEquals(turned, ReadingRun.pageText(ReadingRun.feature(again.get())));
    }

    @Test
    public void searchFindsAWordAndABookmarkIsListed() throws Exception {
        ReaderRun.start();
        EInkReaderActivity activity = ReadingRun.open(ReadingRun.book("River Book.epub", epub())).get();
        ReadingFeature reading = ReadingRun.feature(activity);

        reading.showSearchBar("hills");
        ReaderRun.settleUntil(() -> shownSnippet(activity.getWindow().getDecorView(), "hills") != null);
        assertTrue(String.valueOf(shownSnippet(activity.getWindow().getDecorView(), "hills")).contains("rivers and hills"));
        // A tap in the middle of the result row turns to the page holding it.
        tap(activity, (View) ReaderRun.findText(activity.getWindow().getDecorView(), shownSnippet(activity.getWindow().getDecorView(), "hills")).getParent());
        AppHarness.settle();
        ReadingRun.settlePage(reading);
        assertTrue(ReadingRun.pageText(reading), ReadingRun.pageText(reading).contains("Paragraph 0 of the second chapter tells of rivers and hills"));
        // The whole page, not a scroll between two.
        assertEquals(1, ((com.evlerio.reader.ui.general.PagesView) ReadingRun.find(activity.getWindow().getDecorView(),
                com.evlerio.reader.ui.general.PagesView.class)).getVisiblePageViews().length);

        String page = ReadingRun.pageText(reading);
        reading.toggleBookmark();
        AppHarness.settle();
        assertEquals(1, reading.getBookmarksInCurrentPage().size());
        Bookmark mark = null;
        for (Annotation annotation : reading.getReadingBook().getAnnotations()) {
            if (annotation instanceof Bookmark) {
                mark = (Bookmark) annotation;
            }
        }
        assertTrue(page.startsWith(mark.getSample(false)));

        // Listed under the navigation's bookmark tab.
        reading.showNavigation();
        AppHarness.settle();
        View tab = findDescribed(activity.getWindow().getDecorView(),
                activity.getString(com.evlerio.readercore.R.string.reading__shared__bookmarks));
        tab.performClick();
        View navigation = ReadingRun.find(activity.getWindow().getDecorView(), NavigationView.class);
        ReaderRun.settleUntil(() -> shownSnippet(navigation, "Paragraph 0 of the second") != null);
        assertNotNull(String.valueOf(ReaderRun.texts(navigation, new java.util.ArrayList<>())), shownSnippet(navigation, "Paragraph 0 of the second"));
    }

    /** A file manager's provider naming the book it hands over (its bytes are registered with the resolver). */
    public static class BookProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"River Book.epub"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/epub+zip";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void opensFromAContentUriAndTurnsByTapAndSwipe() throws Exception {
        ReaderRun.start();
        Uri uri = servedEpub("1");
        EInkReaderActivity activity = ReadingRun.open(EInkReaderActivity.class, uri).get();
        ReadingFeature reading = ReadingRun.feature(activity);
        assertTrue(String.valueOf(ReadingRun.pageText(reading)), String.valueOf(ReadingRun.pageText(reading)).contains("The first chapter says hello"));

        // A tap near the page's right edge, halfway down, turns forward.
        View page = ReadingRun.find(activity.getWindow().getDecorView(), ReadingView.class);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float y = at[1] + page.getHeight() / 2f;
        touch(activity, at[0] + page.getWidth() - 10, y, at[0] + page.getWidth() - 10, y);
        ReadingRun.settlePage(reading);
        assertTrue(ReadingRun.pageText(reading), ReadingRun.pageText(reading).contains("Paragraph 0 of the second chapter"));

        // A swipe to the right turns back.
        touch(activity, at[0] + page.getWidth() / 4f, y, at[0] + page.getWidth() * 3 / 4f, y);
        ReadingRun.settlePage(reading);
        assertTrue(ReadingRun.pageText(reading), ReadingRun.pageText(reading).contains("The first chapter says hello"));
    }

    @Test
    public void theReadingScreenOpensABookByItsContentUri() throws Exception {
        ReaderRun.start();
        Uri uri = servedEpub("2");
        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(EInkReadingActivity.class, uri).get());
        assertNotNull(reading);
        assertTrue(String.valueOf(ReadingRun.pageText(reading)), ReadingRun.pageText(reading).contains("The first chapter says hello"));
    }

    /** The book's content uri, as a file manager's provider hands it over. */
    static Uri servedEpub(String document) throws Exception {
        Uri uri = Uri.parse("content://com.evlerio.test.files/document/" + document);
        Robolectric.setupContentProvider(BookProvider.class, uri.getAuthority());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(epub()));
        return uri;
    }

    /** A finger put down at one point, moved in steps to another and lifted there. */
    static void touch(android.app.Activity activity, float x0, float y0, float x1, float y1) {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4 && (x0 != x1 || y0 != y1); i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static void tap(android.app.Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static View findDescribed(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDescribed(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A result line (not the typed word itself) showing this word. */
    static String shownSnippet(View view, String word) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().contains(word)) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = shownSnippet(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
