package com.evlerio.einkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.epub.EpubPageDrawable;
import com.evlerio.reader.domain.document.epub.EpubResource;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.reader.ui.reading.ReadingView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.Catalog;
import webapi.WebApiServer;

/**
 * H7, R1: a store book the detail page sends to the reader (not on the shelf, not bought) opens on its trial package,
 * and its first chapter is fetched from the server into the book and shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreBookReadingTest {
    @Test
    public void trialReadFetchesAndShowsTheBooksFirstChapter() throws Exception {
        WebApiServer server = ReaderRun.start();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        // The detail page's trial button sends this (RouteUtils.openBook).
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("evlerio-reader://read/book/" + book.id));
        EInkReadingActivity activity = Robolectric.buildActivity(EInkReadingActivity.class, intent).setup().get();
        final ReadingFeature[] reading = new ReadingFeature[1];
        ReaderRun.settleUntil(() -> {
            View view = find(activity.getWindow().getDecorView());
            reading[0] = view == null ? null : ManagedContext.of(view.getContext()).queryFeature(ReadingFeature.class);
            return reading[0] != null && reading[0].getCurrentPageDrawable() != null && reading[0].getCurrentPageDrawable().isReady();
        });
        assertNotNull(ReaderRun.texts(activity).toString(), reading[0]);

        // Not bought: the book opens on its trial package, whose first chapter is listed by URL only. Its page fails
        // to render, EpubController pulls the chapter from the server and reopens the book, and the page shows it.
        Catalog.Chapter first = book.chapters.get(0);
        final String[] text = new String[1];
        ReaderRun.settleUntil(() -> {
            PageDrawable p = reading[0].getCurrentPageDrawable();
            text[0] = p != null && p.isReady() ? p.getTextContent() : null;
            return text[0] != null && text[0].contains(first.paragraphs[0]);
        });
        assertTrue(text[0], text[0] != null && text[0].contains(first.title) && text[0].contains(first.paragraphs[0]));
        EpubPageDrawable page = (EpubPageDrawable) reading[0].getCurrentPageDrawable();
        List<EpubResource> chapter = new ArrayList<>(page.listUnboundResources());
        assertEquals(1, chapter.size());
        assertTrue(chapter.get(0).getResourceUri(), chapter.get(0).getResourceUri().startsWith("http://127.0.0.1:" + ReaderRun.port + "/files/chapter/" + book.id + "/"));
        assertFalse(chapter.get(0).hasDrm());
        assertTrue(chapter.get(0).isAvailable());
        ReaderRun.settleUntil(() -> page.listMissingResources().isEmpty());
        assertTrue(page.listMissingResources().isEmpty());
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
