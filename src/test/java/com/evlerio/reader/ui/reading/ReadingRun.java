package com.evlerio.reader.ui.reading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.testing.AppHarness;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A book file made by the test, opened by its file URI in the reader process as the system hands it to EInkReaderActivity,
 * or a store book opened by its id as the store hands it to EInkReadingActivity.
 */
final class ReadingRun {
    private ReadingRun() {
    }

    static File book(String name, byte[] data) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Books");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static ActivityController<EInkReaderActivity> open(File file) throws Exception {
        return open(EInkReaderActivity.class, Uri.fromFile(file));
    }

    /** A book opened by its URI in the given activity (a store book as "evlerio-reader://read/book/<id>" in EInkReadingActivity). */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Uri uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ReaderRun.settleUntil(() -> {
            ReadingFeature feature = feature(controller.get());
            return feature != null && feature.getCurrentPageDrawable() != null && feature.getCurrentPageDrawable().isReady();
        });
        return controller;
    }

    static ReadingFeature feature(Activity activity) {
        View view = find(activity.getWindow().getDecorView(), ReadingView.class);
        return view == null ? null : ManagedContext.of(view.getContext()).queryFeature(ReadingFeature.class);
    }

    /** The words the current page lays out. */
    static String pageText(ReadingFeature feature) {
        PageDrawable page = feature.getCurrentPageDrawable();
        if (page == null) {
            return null;
        }
        return ready(page).getTextContent();
    }

    /** The page once ready; one not ready within half a minute (its typesetting ended without a result) fails the test. */
    static PageDrawable ready(PageDrawable page) {
        // A serial's chapter comes through the main thread: run its queue while waiting.
        for (long end = System.currentTimeMillis() + 30000; !page.isReady() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(50000000L);
        }
        if (!page.isReady()) {
            throw new AssertionError("The page never got ready: its typesetting ended without a result");
        }
        return page;
    }

    /** The current page drawn as the page view draws it. */
    static Bitmap pageImage(ReadingFeature feature) throws Exception {
        PageDrawable first = ready(feature.getCurrentPageDrawable());
        Bitmap bitmap = Bitmap.createBitmap(first.getBounds().width(), first.getBounds().height(), Bitmap.Config.ARGB_8888);
        // Pictures are decoded after the first draw asks for them, and a serial's page is laid out anew once its
        // chapter came: draw the current page again until it holds still.
        // A picture fetched from the web API stand-in may take seconds on a loaded machine: wait up to half a minute.
        int before = 0;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; AppHarness.settle()) {
            bitmap.eraseColor(0xFFFFFFFF);
            feature.getCurrentPageDrawable().draw(new Canvas(bitmap));
            int centre = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            if (centre == before && centre != 0xFF000000 && centre != 0xFFFFFFFF) {
                break;
            }
            before = centre;
        }
        return bitmap;
    }

    static void settlePage(ReadingFeature feature) throws Exception {
        ReaderRun.settleUntil(() -> feature.getCurrentPageDrawable() != null && feature.getCurrentPageDrawable().isReady());
    }

    static byte[] zip(String[] namesAndTexts, String binaryName, byte[] binary) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes("US-ASCII");
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            zip.write(("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
                    + "</container>").getBytes("UTF-8"));
            zip.closeEntry();
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry("OEBPS/" + namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
            if (binaryName != null) {
                zip.putNextEntry(new ZipEntry("OEBPS/" + binaryName));
                zip.write(binary);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
