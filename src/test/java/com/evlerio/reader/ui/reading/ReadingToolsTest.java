package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.EInkReadingActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.einkreader.services.ShelfAgentImpl;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.readercore.R;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import webapi.Catalog;
import webapi.Json;
import webapi.WebApiServer;

/** R6, R8, R9: what a reader reaches from the reading screen of an EPUB opened by its file URI (ideas: of a store book). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadingToolsTest {

    static EInkReaderActivity openRiverBook() throws Exception {
        ReaderRun.start();
        return ReadingRun.open(ReadingRun.book("River Book.epub", EpubReadingTest.epub())).get();
    }

    /** The annotation rows of the shelf database: type, sample and body. */
    static List<String> annotationRows() {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(ReaderEnv.get().getDatabaseDirectory(), "bookshelf.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT annotation_type, annotation_sample, annotation_body FROM annotations ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + ":" + cursor.getString(1) + ":" + cursor.getString(2));
            }
        }
        return rows;
    }

    static View readingView(Activity activity) {
        return ReadingRun.find(activity.getWindow().getDecorView(), ReadingView.class);
    }

    /** A tap in the middle of the page: the reading menu. */
    static void tapPageCentre(Activity activity) throws Exception {
        View page = readingView(activity);
        EpubReadingTest.tap(activity, page);
        AppHarness.settle();
    }

    static void tapText(Activity activity, int text) throws Exception {
        View view = ReaderRun.findText(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text) + " not in " + ReaderRun.texts(activity), view);
        // A touch on a word that takes no clicks reaches the nearest clickable view holding it.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHarness.settle();
    }

    /** A long press on the first word of the page's last line. */
    static void longPressLastLine(EInkReaderActivity activity, ReadingFeature reading) throws Exception {
        Rect[] lines = reading.getTextRects2View(reading.getCurrentPageDrawable().getTextAnchor());
        int[] at = new int[2];
        readingView(activity).getLocationInWindow(at);
        float x = at[0] + lines[lines.length - 1].left + 10;
        float y = at[1] + lines[lines.length - 1].centerY();
        long down = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.settle();
    }

    /** Two fingers (ids 0 and 1, the second 120 px below the first) on the window at x0 and x1; action MOVE or a pointer's own. */
    static void twoFingers(View decor, long down, long at, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y + 120 * i;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, at, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        decor.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Two fingers a third of the way down the window drag dx (from a quarter of its width in), the first moving lead px
     * alone before the second lands.
     */
    static void twoFingerDrag(Activity activity, float dx, float lead) throws Exception {
        View decor = activity.getWindow().getDecorView();
        float x = decor.getWidth() / 2f - Math.signum(dx) * decor.getWidth() / 4f;
        float y = decor.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4 && lead > 0; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, x + lead * i / 4, y, 0));
        }
        twoFingers(decor, down, down + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + lead, x, y);
        for (int i = 1; i <= 8; i++) {
            twoFingers(decor, down, down + 5 + 20 * i, MotionEvent.ACTION_MOVE, x + lead + dx * i / 8, x + dx * i / 8, y);
        }
        twoFingers(decor, down, down + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + lead + dx, x + dx, y);
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 210, MotionEvent.ACTION_UP, x + lead + dx, y, 0));
        AppHarness.settle();
    }

    /**
     * Two fingers dragged right open the contents panel (landing together, or the first leading by more than a page
     * swipe), dragged left close it; a tap on a chapter there turns to it.
     */
    @Test
    public void twoFingersDraggedRightOpenTheContentsAndAnEntryJumps() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        View decor = activity.getWindow().getDecorView();
        twoFingerDrag(activity, 320, 0);
        View two = ReaderRun.findText(decor, "Two");
        assertTrue(ReaderRun.texts(activity).toString(), two != null && two.getGlobalVisibleRect(new Rect()));
        twoFingerDrag(activity, -320, 0);
        assertFalse(two.getGlobalVisibleRect(new Rect()));

        twoFingerDrag(activity, 320, 40);
        EpubReadingTest.tap(activity, two);
        ReadingRun.settlePage(reading);
        assertTrue(ReadingRun.pageText(reading), ReadingRun.pageText(reading).startsWith("Two"));
    }

    @Test
    public void menuTapsEnlargeTheFontOfTheLaidOutPage() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        ReadingFeature reading = ReadingRun.feature(activity);
        int size = reading.getCurrentPageDrawable().getLayoutParams().mFontSize;

        tapPageCentre(activity);
        tapText(activity, R.string.reading__reading_menu_bottom_view__options_label);
        tapText(activity, R.string.reading__reading_options_view__zoom_in_label);
        ReadingRun.settlePage(reading);

        assertTrue(reading.getCurrentPageDrawable().getLayoutParams().mFontSize > size);
        assertTrue(ReadingRun.pageText(reading).contains("The first chapter says hello"));
    }

    @Test
    public void aLongPressedWordIsLookedUpInTheDictionary() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        longPressLastLine(activity, ReadingRun.feature(activity));

        tapText(activity, R.string.reading__selection_bar_view__dict);
        ReaderRun.settleUntil(() -> ReaderRun.texts(activity).contains("n. an expression of greeting"));
        List<String> shown = ReaderRun.texts(activity);
        assertTrue(shown.toString(), shown.contains("hello") && shown.contains("n. an expression of greeting"));
    }

    @Test
    public void aLongPressedWordIsHighlightedAndStored() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        longPressLastLine(activity, ReadingRun.feature(activity));
        List<String> before = annotationRows();

        tapText(activity, R.string.reading__selection_bar_view__excerpt);

        List<String> rows = annotationRows();
        assertEquals(before.size() + 1, rows.size());
        assertTrue(rows.toString(), rows.get(rows.size() - 1).contains(":hello:"));
    }

    @Test
    public void aNoteWrittenOnALongPressedWordIsStoredWithIt() throws Exception {
        EInkReaderActivity activity = openRiverBook();
        longPressLastLine(activity, ReadingRun.feature(activity));
        List<String> before = annotationRows();

        tapText(activity, R.string.reading__selection_bar_view__note_label);
        View input = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView().findViewById(R.id.reading__idea_input_view__edittext) != null) {
                input = dialog.getWindow().getDecorView();
            }
        }
        assertNotNull(String.valueOf(org.robolectric.shadows.ShadowDialog.getShownDialogs()), input);
        // The editor lies on its own panel (not over the page's words), and a note longer than the field keeps 发送 on screen.
        android.widget.EditText edit = input.findViewById(R.id.reading__idea_input_view__edittext);
        View panel = (View) edit.getParent();
        while (panel.getBackground() == null) {
            panel = (View) panel.getParent();
        }
        assertTrue(panel.getHeight() < input.getHeight());
        edit.setText("a note long enough to run past the width of the field on this window");
        AppHarness.settle();
        View send = ReaderRun.findText(input, activity.getString(R.string.general__shared__send));
        Rect shown = new Rect();
        assertTrue(send != null && send.getGlobalVisibleRect(shown) && shown.height() == send.getHeight());
        edit.setText("a friendly start");
        ReaderRun.findText(input, activity.getString(R.string.reading__idea_input_view__send_label)).performClick();
        AppHarness.settle();

        List<String> rows = annotationRows();
        assertEquals(before.size() + 1, rows.size());
        String note = rows.get(rows.size() - 1);
        assertTrue(note, note.contains(":hello:") && note.contains("a friendly start"));

        // Listed under the contents panel's notes tab.
        ReadingRun.feature(activity).showNavigation();
        AppHarness.settle();
        View notesTab = EpubReadingTest.findDescribed(activity.getWindow().getDecorView(), activity.getString(R.string.reading__shared__annotations));
        notesTab.performClick();
        ReaderRun.settleUntil(() -> ReaderRun.texts(activity).contains("a friendly start"));
        // The chosen tab is marked: selected, and drawn unlike the others.
        View tocTab = EpubReadingTest.findDescribed(activity.getWindow().getDecorView(), activity.getString(R.string.reading__shared__toc));
        View bar = (View) notesTab.getParent();
        android.graphics.Bitmap tabs = android.graphics.Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        bar.draw(new android.graphics.Canvas(tabs));
        assertTrue(notesTab.isSelected() && !tocTab.isSelected());
        assertNotEquals(tabs.getPixel(tocTab.getLeft() + 2, tocTab.getTop() + 2), tabs.getPixel(notesTab.getLeft() + 2, notesTab.getTop() + 2));
        View listed = ReaderRun.findText(activity.getWindow().getDecorView(), "a friendly start");
        assertTrue(ReaderRun.texts(activity).toString(), listed != null && listed.getHeight() > 0);
        // The bookmarks tab of a book with none says so on screen.
        EpubReadingTest.findDescribed(activity.getWindow().getDecorView(), activity.getString(R.string.reading__shared__bookmarks)).performClick();
        AppHarness.settle();
        View none = ReaderRun.findText(activity.getWindow().getDecorView(), activity.getString(R.string.reading__bookmark_empty_view__no_bookmark));
        assertTrue(ReaderRun.texts(activity).toString(), none != null && none.getGlobalVisibleRect(new Rect()));
    }

    /** The more menu of a store book shows the book and switches readers' ideas on. */
    @Test
    public void aStoreBooksMoreMenuShowsTheBookAndSwitchesIdeasOn() throws Exception {
        WebApiServer server = ReaderRun.start();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        EInkReadingActivity activity = ReadingRun.open(EInkReadingActivity.class, Uri.parse("evlerio-reader://read/book/" + book.id)).get();

        tapPageCentre(activity);
        tapText(activity, R.string.reading__reading_menu_bottom_view__more_label);
        assertTrue(ReaderRun.texts(activity).toString(), ReaderRun.texts(activity).contains(book.title));
        tapText(activity, R.string.reading__reading_more_view__idea_label);
        assertTrue(ReadingRun.feature(activity).getShowAllReadingIdeas());
    }

    /**
     * With readers' ideas shown (the more menu's switch), a tap on the idea badge of a store book's paragraph lists the
     * public ideas the server holds on it.
     */
    @Test
    public void aParagraphsIdeasFromTheServerAreListed() throws Exception {
        WebApiServer server = ReaderRun.start();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        EInkReadingActivity activity = ReadingRun.open(EInkReadingActivity.class, Uri.parse("evlerio-reader://read/book/" + book.id)).get();
        ReadingFeature reading = ReadingRun.feature(activity);
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(reading)).contains(book.chapters.get(0).paragraphs[0]));
        View view = readingView(activity);
        DocPageView page = reading.hitTestPageView(view.getWidth() / 2, view.getHeight() / 2);
        TextAnchor first = page.listIdeas().getFirst();
        EpubCharAnchor start = (EpubCharAnchor) first.getStartAnchor();
        server.state.addIdea(book.id, "reader-2", Json.obj("Content", "灯塔的光照着来信", "Open", 1,
                "BeginRefPos", Json.arr(0, 0, start.getChapterIndex(), start.getParaIndex(), 0),
                "EndRefPos", Json.arr(0, 0, start.getChapterIndex(), start.getParaIndex(), 4)));
        reading.setShowAllReadingIdeas(true);

        // The badge's place is at the page's right edge beside the paragraph's last line (here in the page's top band); the
        // first tap fetches the chapter's idea counts and brings up the menu.
        Rect[] lines = page.getPageDrawable().getTextRects(first);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + page.getWidth() - UiUtils.dip2px(activity, 24);
        float y = at[1] + lines[lines.length - 1].centerY();
        EpubReadingTest.touch(activity, x, y, x, y);
        ReaderRun.settleUntil(() -> reading.getIdeaCount(start.getChapterIndex()) != null);
        activity.getContentController().requestHideMenu();
        AppHarness.settle();
        EpubReadingTest.touch(activity, x, y, x, y);
        ReaderRun.settleUntil(() -> ReaderRun.texts(activity).contains("灯塔的光照着来信"));
        // The idea's own text is laid out on its row, not only listed.
        View idea = ReaderRun.findText(activity.getWindow().getDecorView(), "灯塔的光照着来信");
        assertTrue(ReaderRun.texts(activity).toString(), idea != null && idea.getHeight() > 0 && idea.getWidth() > view.getWidth() / 2);
    }

    /** A top component placed over a picture in the interaction view is the one a touch on it reaches. */
    @Test
    public void aTopViewOverAPictureTakesTheTouch() throws Exception {
        Context context = readingView(openRiverBook()).getContext();
        Picture picture = (Picture) Proxy.newProxyInstance(Picture.class.getClassLoader(), new Class<?>[] {Picture.class},
                (proxy, method, args) -> method.getReturnType() == float.class ? (Object) 1f : null);
        Rect pos = new Rect(0, 0, 100, 100);
        List<Integer> got = new ArrayList<>();
        View top = new View(context);
        top.setOnTouchListener((v, event) -> got.add(event.getActionMasked()));
        DocInteractionView interaction = new DocInteractionView(context);
        interaction.addInteractionView(new DocImageView(context, null, pos, picture) {
            @Override
            public DocImageWatchingView newWatchingView(Picture image) {
                return null;
            }
        }, top, pos);
        interaction.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        interaction.layout(0, 0, 200, 200);

        long now = SystemClock.uptimeMillis();
        interaction.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));

        assertEquals(Collections.singletonList(MotionEvent.ACTION_DOWN), got);
    }
}
