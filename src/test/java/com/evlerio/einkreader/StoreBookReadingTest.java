package com.evlerio.einkreader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.reader.ui.reading.ReadingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.Catalog;
import webapi.WebApiServer;

/** H7, R1: a store book the detail page sends to the reader (not on the shelf, not bought) opens on its trial pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreBookReadingTest {
    @Test
    public void trialReadShowsTheBooksFirstChapter() throws Exception {
        WebApiServer server = ReaderRun.start();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        // The detail page's trial button sends this (RouteUtils.openBook).
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("evlerio-reader://read/book/" + book.id));
        EInkReadingActivity activity = Robolectric.buildActivity(EInkReadingActivity.class, intent).setup().get();
        String firstWords = book.chapters.get(0).paragraphs[0].substring(0, 10);
        final ReadingFeature[] reading = new ReadingFeature[1];
        final String[] text = new String[1];
        // The trial chapter is fetched from the server when its page is first laid out.
        for (int i = 0; i < 3 && (text[0] == null || !text[0].contains(firstWords)); i++) {
            ReaderRun.settleUntil(() -> {
                View view = find(activity.getWindow().getDecorView());
                reading[0] = view == null ? null : ManagedContext.of(view.getContext()).queryFeature(ReadingFeature.class);
                PageDrawable page = reading[0] == null ? null : reading[0].getCurrentPageDrawable();
                text[0] = page != null && page.isReady() ? page.getTextContent() : null;
                return text[0] != null && text[0].contains(firstWords);
            });
        }
        assertNotNull(ReaderRun.texts(activity).toString(), reading[0]);
        com.evlerio.reader.domain.bookshelf.Book b = reading[0].getReadingBook();
        System.out.println("DIAG text=" + text[0] + " texts=" + ReaderRun.texts(activity) + " book=" + b.getClass() + " state=" + b.getBookState()
                + " type=" + b.getBookType() + " pkg=" + b.getPackageType() + " file=" + b.getBookFile() + " exists=" + b.getBookFile().exists()
                + " len=" + b.getBookFile().length() + " page=" + reading[0].getCurrentPageDrawable() + " unknown=" + server.unknownPaths());
        assertTrue(text[0], text[0] != null && text[0].contains(firstWords));
    }

    private static View find(View view) {
        if (view instanceof ReadingView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
