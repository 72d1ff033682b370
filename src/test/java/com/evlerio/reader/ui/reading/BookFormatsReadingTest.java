package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.EInkReadingActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.domain.bookshelf.SbkBook;
import com.evlerio.readercore.R;
import com.evlerio.testing.AppHarness;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import webapi.Catalog;
import webapi.WebApiServer;

/**
 * R2-R4: a TXT, a PDF and a MOBI opened by their file URIs show their own words (a TXT with no chapter heading says it
 * has no contents; a PDF page cropped from its menu only
 * the kept part); a fixed-layout EPUB shows its picture.
 * R5: the store's comic (an SBK serial) opened as the store opens it shows its first chapter's picture, also a comic of
 * the comic SDK's publisher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookFormatsReadingTest {

    static String openAndRead(String name, byte[] data) throws Exception {
        ReaderRun.start();
        File file = ReadingRun.book(name, data);
        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(file).get());
        if (reading == null) {
            return null;
        }
        // A loaded machine may still be laying the first page out: wait for it to hold words.
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(reading)).trim().length() > 20);
        return ReadingRun.pageText(reading);
    }

    @Test
    public void txtShowsItsLines() throws Exception {
        StringBuilder text = new StringBuilder("Chapter 1 The Lighthouse\n");
        for (int i = 0; i < 200; i++) {
            text.append("The keeper climbed stair number ").append(i).append(" at dusk.\n");
        }
        String page = openAndRead("Lighthouse.txt", text.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(page, page.contains("Chapter 1 The Lighthouse") && page.contains("The keeper climbed stair number 0 at dusk."));
    }

    /** A TXT with no chapter heading: the contents panel's 目录 tab says the book has no contents. */
    @Test
    public void txtWithoutHeadingsSaysItHasNoContents() throws Exception {
        ReaderRun.start();
        EInkReaderActivity activity = ReadingRun.open(ReadingRun.book("Shore.txt", "the tide came in and went out again.\n".repeat(200).getBytes(StandardCharsets.UTF_8))).get();
        ReadingFeature reading = ReadingRun.feature(activity);
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(reading)).trim().length() > 20);
        reading.showNavigation();
        AppHarness.settle();
        View none = ReaderRun.findText(activity.getWindow().getDecorView(), activity.getString(R.string.reading__toc_empty_view__no_toc));
        assertTrue(ReaderRun.texts(activity).toString(), none != null && none.getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void pdfShowsItsPage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.setLeading(14);
                content.newLineAtOffset(72, 720);
                for (int i = 0; i < 10; i++) {
                    content.showText("Orchard line " + i + " with apples and pears.");
                    content.newLine();
                }
                content.endText();
            }
            pdf.save(bytes);
        }
        String page = openAndRead("Orchard.pdf", bytes.toByteArray());
        assertTrue(page, page.contains("Orchard line 0 with apples and pears."));
    }

    /** A one-page PDF opened on its only page: there is no page to turn forward to. */
    @Test
    public void onePagePdfCannotPageForward() throws Exception {
        ReaderRun.start();
        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(ReadingRun.book("Bands.pdf", bands(1))).get());
        ReadingRun.settlePage(reading);
        assertFalse(reading.canPageForward());
    }

    /** R3: the PDF menu's crop, with its left edge dragged over the page's red left third, shows the page without it. */
    @Test
    public void pdfCroppedFromTheMenuShowsOnlyTheKeptPart() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.setNonStrokingColor(1f, 0f, 0f);
                content.addRect(0, 0, 204, 792);
                content.fill();
                content.setNonStrokingColor(0f, 0f, 1f);
                content.addRect(204, 0, 408, 792);
                content.fill();
                // Some words, or the page counts as an empty one.
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(300, 100);
                content.showText("Blue field");
                content.endText();
            }
            pdf.save(bytes);
        }
        ReaderRun.start();
        EInkReaderActivity activity = ReadingRun.open(ReadingRun.book("Flags.pdf", bytes.toByteArray())).get();
        View shown = ReadingToolsTest.readingView(activity);
        ReaderRun.settleUntil(() -> redPixels(drawn(shown)) > 0);
        Bitmap whole = drawn(shown);
        assertEquals(Color.RED, whole.getPixel(whole.getWidth() / 8, whole.getHeight() / 4));

        crop(activity, 0.4f, false);

        ReaderRun.settleUntil(() -> redPixels(drawn(shown)) == 0);
        Bitmap cropped = drawn(shown);
        assertEquals(0, redPixels(cropped));
        assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() / 8, cropped.getHeight() / 4));
    }

    /** The page cropped by a quarter on its left, now fitted by height, shows its right blue band whole. */
    @Test
    public void pdfCroppedOnItsLeftShowsItsRightEdgeWhole() throws Exception {
        ReaderRun.start();
        EInkReaderActivity activity = ReadingRun.open(ReadingRun.book("Bands.pdf", bands())).get();
        View shown = ReadingToolsTest.readingView(activity);
        ReaderRun.settleUntil(() -> redPixels(drawn(shown)) > 0);
        crop(activity, 0.25f, false);

        ReaderRun.settleUntil(() -> redPixels(drawn(shown)) == 0);
        Bitmap cropped = drawn(shown);
        int blue = 0;
        for (int x = 0; x < cropped.getWidth(); x++) {
            blue += cropped.getPixel(x, cropped.getHeight() / 2) == Color.BLUE ? 1 : 0;
        }
        // The band is 60 of the page's 792 points high, drawn at the view's height.
        assertTrue("blue " + blue, blue >= 60f * cropped.getHeight() / 792 - 2);
    }

    /** 奇偶对称 on, the crop made on page 4, 重排 on page 2 lays its words out. */
    @Test
    public void pdfReflowsAfterAnOddEvenCropMadeOnAnEvenPage() throws Exception {
        ReaderRun.start();
        EInkReaderActivity activity = ReadingRun.open(ReadingRun.book("Bands.pdf", bands())).get();
        ReadingFeature reading = ReadingRun.feature(activity);
        View shown = ReadingToolsTest.readingView(activity);
        int[] at = new int[2];
        shown.getLocationInWindow(at);
        float y = at[1] + shown.getHeight() / 2f;
        for (int i = 0; i < 3; i++) {
            EpubReadingTest.touch(activity, at[0] + shown.getWidth() - 10, y, at[0] + shown.getWidth() - 10, y);
            ReadingRun.settlePage(reading);
        }
        assertEquals(3, reading.getCurrentPageIndex());
        crop(activity, 0.25f, true);
        for (int i = 0; i < 2; i++) {
            EpubReadingTest.touch(activity, at[0] + shown.getWidth() / 4f, y, at[0] + shown.getWidth() * 3 / 4f, y);
            ReadingRun.settlePage(reading);
        }
        assertEquals(1, reading.getCurrentPageIndex());

        ReadingToolsTest.tapPageCentre(activity);
        ReadingModesTest.fingerTap(activity, R.string.reading__reading_menu_bottom_view_pdf__mode_label);
        ReadingRun.settlePage(reading);
        String page = ReadingRun.pageText(reading);
        assertTrue(page, page.contains("Words of page 2"));
    }

    /** Five pages, each with a red band at its left edge, a blue one at its right and a line of words. */
    static byte[] bands() throws Exception {
        return bands(5);
    }

    static byte[] bands(int pages) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.setNonStrokingColor(1f, 0f, 0f);
                    content.addRect(0, 0, 60, 792);
                    content.fill();
                    content.setNonStrokingColor(0f, 0f, 1f);
                    content.addRect(552, 0, 60, 792);
                    content.fill();
                    content.setNonStrokingColor(0f, 0f, 0f);
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(200, 400);
                    content.showText("Words of page " + i + " in the middle.");
                    content.endText();
                }
            }
            pdf.save(bytes);
        }
        return bytes.toByteArray();
    }

    /** The menu's 裁边, the frame's left edge dragged in by a share of the page, 奇偶对称 tapped if asked, 确定: by finger. */
    static void crop(EInkReaderActivity activity, float share, boolean oddEven) throws Exception {
        View shown = ReadingToolsTest.readingView(activity);
        ReadingToolsTest.tapPageCentre(activity);
        // The menu's crop button lies in its bottom bar, inside the window.
        View crop = activity.findViewById(com.evlerio.readercore.R.id.reading__reading_menu_bottom_view__clip);
        int[] at = new int[2];
        crop.getLocationInWindow(at);
        assertTrue(at[1] > shown.getHeight() / 2 && at[1] + crop.getHeight() <= activity.getWindow().getDecorView().getHeight());
        EpubReadingTest.tap(activity, crop);
        AppHarness.settle();
        ViewGroup clip = (ViewGroup) ReadingRun.find(activity.getWindow().getDecorView(), FixedPageClipView.class);
        // A device draws the crop view as it opens: its frame and its tool bubble are placed then.
        drawn(clip);
        AppHarness.settle();
        View frame = clip.getChildAt(0);
        frame.getLocationInWindow(at);
        float x = at[0] + frame.getPaddingLeft();
        float y = at[1] + frame.getHeight() / 2f;
        EpubReadingTest.touch(activity, x, y, x + (frame.getWidth() - 2 * frame.getPaddingLeft()) * share, y);
        AppHarness.settle();
        if (oddEven) {
            EpubReadingTest.tap(activity, clip.findViewById(com.evlerio.readercore.R.id.reading__page_clip_tool_view__odd_even_symmetry));
            AppHarness.settle();
        }
        EpubReadingTest.tap(activity, clip.findViewById(com.evlerio.readercore.R.id.reading__page_clip_tool_view__ok));
        AppHarness.settle();
    }

    static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static int redPixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                count += Color.red(bitmap.getPixel(x, y)) > 200 && Color.blue(bitmap.getPixel(x, y)) < 60 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void mobiShowsItsText() throws Exception {
        String html = "<html><body><h1>Chapter One</h1><p>The lantern swung above the harbour wall.</p>"
                + "<p>Gulls cried over the boats.</p></body></html>";
        String page = openAndRead("Harbour.mobi", palmDoc("Harbour", html.getBytes(StandardCharsets.ISO_8859_1)));
        assertTrue(page, page.contains("Chapter One") && page.contains("The lantern swung above the harbour wall."));
    }

    /** A MOBI laid out whole (one page), turned to where its last page ends, still shows its words. */
    @Test
    public void mobiTurnedToItsLastPageEndStillShowsItsText() throws Exception {
        String html = "<html><body><h1>Chapter One</h1><p>Gulls cried over the boats.</p></body></html>";
        ReaderRun.start();
        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(ReadingRun.book("Gulls.mobi",
                palmDoc("Gulls", html.getBytes(StandardCharsets.ISO_8859_1)))).get());
        ReadingRun.settlePage(reading);
        reading.gotoPage(reading.getCurrentPageDrawable().getPageAnchor().getEndAnchor());
        ReadingRun.settlePage(reading);
        String page = ReadingRun.pageText(reading);
        assertTrue(page, page.contains("Gulls cried over the boats."));
    }

    @Test
    public void comicShowsItsImage() throws Exception {
        assertEquals(Color.RED, comicPageCentre(Catalog.C_CAT));
    }

    @Test
    public void sdkComicShowsItsImage() throws Exception {
        // The comic SDK's publisher's comic: its chapter and picture come through EcyManager and the SDK.
        assertEquals(Color.RED, comicPageCentre(Catalog.C_ECY));
    }

    /** The comic's last page, gone to from its first: no page follows it (its last chapter has two pictures). */
    @Test
    public void comicLastPageHasNoPageAfterIt() throws Exception {
        WebApiServer server = ReaderRun.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Catalog.Item comic = server.catalog.item(Catalog.C_CAT);
        comic.chapters.get(1).pictures.add(png(Color.GREEN));
        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(EInkReadingActivity.class,
                Uri.parse("evlerio-reader://read/book/" + comic.id)).get());
        ReadingRun.pageImage(reading);
        reading.gotoLastPage();
        ReadingRun.settlePage(reading);
        ReadingRun.pageImage(reading);
        assertFalse(reading.canPageForward());
    }

    /** The store's comic opened as the store opens it, its first chapter's picture the test's red one. */
    static int comicPageCentre(String id) throws Exception {
        WebApiServer server = ReaderRun.start();
        // On Wi-Fi the reader pulls a comic's pictures without asking (on a mobile network it asks first).
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Catalog.Item comic = server.catalog.item(id);
        comic.chapters.get(0).pictures.set(0, png(Color.RED));
        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(EInkReadingActivity.class,
                Uri.parse("evlerio-reader://read/book/" + comic.id)).get());
        assertTrue(reading.getReadingBook() instanceof SbkBook);
        Bitmap page = ReadingRun.pageImage(reading);
        return page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
    }

    @Test
    public void fixedLayoutEpubShowsItsImage() throws Exception {
        byte[] epub = ReadingRun.zip(new String[] {
            "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Red Pictures</dc:title>"
                + "<meta property=\"rendition:layout\">pre-paginated</meta></metadata><manifest>"
                + "<item id=\"p1\" href=\"p1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"i1\" href=\"img/1.png\" media-type=\"image/png\"/></manifest><spine><itemref idref=\"p1\"/></spine></package>",
            "p1.xhtml", "<html><body><img src=\"img/1.png\"/></body></html>"
        }, "img/1.png", png(Color.RED));
        ReaderRun.start();
        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(ReadingRun.book("Red Pictures.epub", epub)).get());
        Bitmap page = ReadingRun.pageImage(reading);
        assertEquals(Color.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
    }

    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** A one-text-record Palm database of type BOOKMOBI with an uncompressed PalmDOC header. */
    static byte[] palmDoc(String name, byte[] text) {
        int record0 = 78 + 2 * 8 + 2;
        int record1 = record0 + 16;
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(record1 + text.length);
        byte[] title = name.getBytes(StandardCharsets.ISO_8859_1);
        buffer.put(title, 0, Math.min(31, title.length));
        buffer.position(60);
        buffer.put("BOOKMOBI".getBytes(StandardCharsets.ISO_8859_1));
        buffer.position(76);
        buffer.putShort((short) 2);
        buffer.putInt(record0).putInt(0);
        buffer.putInt(record1).putInt(1);
        buffer.putShort((short) 0);
        buffer.putShort((short) 1).putShort((short) 0).putInt(text.length).putShort((short) 1).putShort((short) 4096)
                .putShort((short) 0).putShort((short) 0);
        buffer.put(text);
        return buffer.array();
    }
}
