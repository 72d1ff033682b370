package com.evlerio.reader.ui.reading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.readercore.R;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class R7ExploreTest {

    static void png(Activity a, String name) throws Exception {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/r7/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("R7 " + name + " texts: " + ReaderRun.texts(a));
    }

    static void tapAt(Activity a, float x, float y) {
        long now = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void click(Activity a, int id) throws Exception {
        View v = ReaderRun.findText(a.getWindow().getDecorView(), a.getString(
                id == R.id.reading__reading_menu_bottom_view__options ? R.string.reading__reading_menu_bottom_view__options_label
                : id == R.id.reading__reading_options_view__zoom_in ? R.string.reading__reading_options_view__zoom_in_label
                : id == R.id.reading__reading_menu_bottom_view__read_mode ? R.string.reading__reading_menu_bottom_view__read_mode_label
                : id == R.id.reading__reading_mode_view__auto_pagedown ? R.string.reading__reading_mode_view__auto_pagedown_label
                : R.string.reading__reading_mode_view__tts_label));
        System.out.println("R7 click " + a.getResources().getResourceEntryName(id) + " -> " + v);
        if (v != null) {
            v.performClick();
        }
        AppHarness.settle();
    }

    static void tree(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? safeName(v) : "";
        System.out.println("R7T " + ind + v.getClass().getSimpleName() + " " + id + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup && ind.length() < 40) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) tree(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
        }
    }

    static void gestures(View rv) throws Exception {
        java.lang.reflect.Field f = ReadingView.class.getDeclaredField("mGestureDetector");
        f.setAccessible(true);
        Object det = f.get(rv);
        java.lang.reflect.Field g = det.getClass().getDeclaredField("mGestures");
        g.setAccessible(true);
        java.lang.reflect.Field h = det.getClass().getDeclaredField("mHoldingGesture");
        h.setAccessible(true);
        StringBuilder sb = new StringBuilder("R7G hold=" + h.get(det) + " ");
        for (Object o : (java.util.List<?>) g.get(det)) {
            com.evlerio.core.ui.ViewGesture vg = (com.evlerio.core.ui.ViewGesture) o;
            sb.append(o.getClass().getName().replaceAll(".*\\.", "")).append(vg.getIsEnabled() ? "" : "(off)").append(vg.keepDetecting() ? "+" : "-").append(' ');
        }
        System.out.println(sb);
    }

    static String safeName(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); }
    }

    @Test
    public void menu() throws Exception {
        ReaderRun.start();
        EInkReaderActivity a = ReadingRun.open(ReadingRun.book("River Book.epub", EpubReadingTest.epub())).get();
        ReadingFeature reading = ReadingRun.feature(a);
        View rv = ReadingRun.find(a.getWindow().getDecorView(), ReadingView.class);
        int[] at = new int[2];
        rv.getLocationInWindow(at);
        {
            float x = at[0] + rv.getWidth() / 2f, y = at[1] + rv.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            System.out.println("R7 locked " + reading.isInteractionLocked());
            boolean d = a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            gestures(rv);
            View t = a.getWindow().getDecorView();
            java.lang.reflect.Field ft = android.view.ViewGroup.class.getDeclaredField("mFirstTouchTarget");
            ft.setAccessible(true);
            while (t instanceof android.view.ViewGroup) {
                Object tt = ft.get(t);
                if (tt == null) break;
                java.lang.reflect.Field c = tt.getClass().getDeclaredField("child");
                c.setAccessible(true);
                t = (View) c.get(tt);
                System.out.println("R7 target " + t);
            }
            boolean u = a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            System.out.println("R7 down " + d + " up " + u);
            gestures(rv);
        }
        AppHarness.settle();
        System.out.println("R7 after tap page " + ReadingRun.pageText(reading).substring(0, 20) + " menu " + reading.getCurrentPageDrawable());
        tree(a.getWindow().getDecorView(), "");
        if (a.getWindow().getDecorView().findViewById(R.id.reading__reading_menu_bottom_view__options) == null) {
            System.out.println("R7 requestShowMenu " );
            reading.requestShowMenu();
            AppHarness.settle();
            tree(a.getWindow().getDecorView(), "");
        }
        png(a, "menu");
        click(a, R.id.reading__reading_menu_bottom_view__options);
        png(a, "options");
        int before = reading.getCurrentPageDrawable().getLayoutParams().mFontSize;
        String textBefore = ReadingRun.pageText(reading);
        click(a, R.id.reading__reading_options_view__zoom_in);
        ReadingRun.settlePage(reading);
        System.out.println("R7 font " + before + " -> " + reading.getCurrentPageDrawable().getLayoutParams().mFontSize
                + " text " + textBefore.length() + " -> " + ReadingRun.pageText(reading).length());
        png(a, "zoomed");
    }

    @Test
    public void select() throws Exception {
        ReaderRun.start();
        EInkReaderActivity a = ReadingRun.open(ReadingRun.book("River Book.epub", EpubReadingTest.epub())).get();
        ReadingFeature reading = ReadingRun.feature(a);
        PageDrawable page = reading.getCurrentPageDrawable();
        Rect[] rects = reading.getTextRects2View(page.getTextAnchor());
        View rv = ReadingRun.find(a.getWindow().getDecorView(), ReadingView.class);
        int[] at = new int[2];
        rv.getLocationInWindow(at);
        System.out.println("R7 rects " + java.util.Arrays.toString(rects) + " at " + at[0] + "," + at[1]);
        Rect r = rects[rects.length - 1];
        float x = at[0] + r.left + 10, y = at[1] + r.centerY();
        long now = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.settle();
        png(a, "selected");
        View dict = ReaderRun.findText(a.getWindow().getDecorView(), a.getString(R.string.reading__selection_bar_view__dict));
        System.out.println("R7 dict view " + dict);
        if (dict != null) {
            dict.performClick();
            AppHarness.settle();
            AppHarness.settle();
            png(a, "dict");
        }
        View ex = ReaderRun.findText(a.getWindow().getDecorView(), a.getString(R.string.reading__selection_bar_view__excerpt));
        System.out.println("R7 excerpt view " + ex);
        if (ex != null) {
            ex.performClick();
            AppHarness.settle();
            for (Annotation an : reading.getReadingBook().getAnnotations()) {
                System.out.println("R7 annotation " + an.getClass() + " " + an.getSample(false));
            }
            png(a, "excerpted");
        }
    }

    @Test
    public void modes() throws Exception {
        ReaderRun.start();
        EInkReaderActivity a = ReadingRun.open(ReadingRun.book("River Book.epub", EpubReadingTest.epub())).get();
        ReadingFeature reading = ReadingRun.feature(a);
        String first = ReadingRun.pageText(reading);
        View rv = ReadingRun.find(a.getWindow().getDecorView(), ReadingView.class);
        int[] at = new int[2];
        rv.getLocationInWindow(at);
        tapAt(a, at[0] + rv.getWidth() / 2f, at[1] + rv.getHeight() / 2f);
        AppHarness.settle();
        click(a, R.id.reading__reading_menu_bottom_view__read_mode);
        png(a, "mode");
        click(a, R.id.reading__reading_mode_view__auto_pagedown);
        png(a, "auto");
        System.out.println("R7 auto on " + reading.isAutoPageTurningOn());
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
            AppHarness.settle();
            System.out.println("R7 after " + (i + 1) * 30 + "s page " + ReadingRun.pageText(reading).substring(0, 40));
        }
        reading.stopAutoPageTurning();
        AppHarness.settle();
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINESE);
        reading.startSpeaking();
        AppHarness.settle();
        android.speech.tts.TextToSpeech t0 = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("R7 tts listener " + (t0 == null ? null : org.robolectric.Shadows.shadowOf(t0).getOnInitListener()));
        if (t0 != null) org.robolectric.Shadows.shadowOf(t0).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        AppHarness.settle();
        Object eng = com.evlerio.reader.domain.tts.TtsManager.get().getEngine();
        for (String n : new String[] {"mInitDone", "mSetEngineError", "mDelayedRunList", "mRunningTask", "mSpeechSynthesizer"}) {
            java.lang.reflect.Field f = eng.getClass().getDeclaredField(n);
            f.setAccessible(true);
            System.out.println("R7 tts " + n + " = " + f.get(eng));
        }
        AppHarness.settle();
        png(a, "tts");
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("R7 tts " + tts + " spoken " + (tts == null ? null : org.robolectric.Shadows.shadowOf(tts).getSpokenTextList()));
    }

    @Test
    public void otherFormat() throws Exception {
        ReaderRun.start();
        java.io.File f = ReadingRun.book("Plan.doc", "a word document".getBytes("UTF-8"));
        new com.evlerio.einkreader.services.ShelfAgentImpl().syncBookFileToShelfByMap(java.util.Collections.singletonList(
                com.evlerio.kernel.DkUtils.calcUniversalBookId(f.getPath()) + "," + f.getPath()));
        AppHarness.settle();
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("evlerio-reader://read/book/" + com.evlerio.kernel.DkUtils.calcUniversalBookId(f.getPath())));
        intent.setClass(RuntimeEnvironment_app(), EInkReaderActivity.class);
        EInkReaderActivity a = org.robolectric.Robolectric.buildActivity(EInkReaderActivity.class, intent).setup().get();
        for (int i = 0; i < 4; i++) AppHarness.settle();
        System.out.println("R7 other finishing " + a.isFinishing() + " controller " + a.getContentController());
        android.content.Intent first = org.robolectric.Shadows.shadowOf(RuntimeEnvironment_app()).getNextStartedActivity();
        System.out.println("R7 other first " + first);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment_app()).getNextStartedActivity();
        System.out.println("R7 other started " + next + " data " + (next == null ? null : next.getData()));
    }

    static android.app.Application RuntimeEnvironment_app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void fiction() throws Exception {
        ReaderRun.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("evlerio-reader://read/book/100001/index/2"));
        intent.setClass(RuntimeEnvironment_app(), EInkReaderActivity.class);
        EInkReaderActivity a = org.robolectric.Robolectric.buildActivity(EInkReaderActivity.class, intent).setup().get();
        for (int i = 0; i < 12; i++) {
            AppHarness.settle();
        }
        ReadingFeature reading = ReadingRun.feature(a);
        for (int k = 0; k < 3; k++) {
        View sv = ReadingRun.find(a.getWindow().getDecorView(), ChapterPageStatusView.class);
        if (sv != null) {
            java.lang.reflect.Field ps = ChapterPageStatusView.class.getSuperclass().getDeclaredField("mPageState");
            ps.setAccessible(true);
            Object st = ps.get(sv);
            System.out.println("R7 state " + (st == null ? null : ((com.evlerio.reader.domain.bookshelf.PullFileResult) st).errorCode)
                + " anchor " + reading.getCurrentPageAnchor().getStartAnchor() + " page " + ReadingRun.pageText(reading));
            System.out.println("R7 texts " + ReaderRun.texts(a));
        }
        reading.pageDown();
        for (int i = 0; i < 8; i++) AppHarness.settle();
        }
        png(a, "paid");
        System.out.println("R7 toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        com.evlerio.reader.domain.bookshelf.Book fb = com.evlerio.reader.domain.bookshelf.Bookshelf.get().findBookByUuid("100001");
        System.out.println("R7 fbook " + fb + (fb == null ? "" : " uri " + fb.getBookUri() + " file " + fb.getBookFile() + " exists " + fb.getBookFile().exists()
                + " len " + fb.getBookFile().length() + " pkg " + fb.getPackageType() + " state " + fb.getBookState() + " serial " + fb.isSerial()));
        if (fb != null && fb.getBookFile().isDirectory()) java.nio.file.Files.walk(fb.getBookFile().toPath()).forEach(x -> {
            System.out.println("R7 ffile " + x + " " + x.toFile().length());
            if (x.toString().endsWith(".opf") || x.toFile().length() < 200 && x.toFile().isFile()) try { System.out.println(new String(java.nio.file.Files.readAllBytes(x), "UTF-8")); } catch (Exception e) { }
        });
        System.out.println("R7 fiction finishing " + a.isFinishing() + " controller " + a.getContentController());
        tree(a.getWindow().getDecorView(), "");
        System.out.println("R7 fiction feature " + reading + " page " + (reading == null ? null : ReadingRun.pageText(reading)));
        png(a, "fiction");
        System.out.println("R7 unknown paths " + webapi.WebApiServer.get(ReaderRun.port).unknownPaths());
    }
}
