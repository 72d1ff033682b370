package com.evlerio.reader.ui.general.glide;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.evlerio.reader.ui.general.BookCoverLoader;

import java.io.File;
import java.io.InputStream;

/**
 * Lets Glide load a book cover: from the web for an http(s) address, else from the local file or
 * content the path names. The cover is cached under the book's key and the path.
 */
public class BookCoverResourceLoader implements StreamModelLoader<BookCoverLoader.BookCoverResource> {
    private final Context mContext;

    public BookCoverResourceLoader(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final BookCoverLoader.BookCoverResource model, int width, int height) {
        final String path = model.getPath();
        if (path == null || path.length() == 0) {
            return null;
        }
        final DataFetcher<InputStream> fetcher;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            fetcher = new HttpUrlFetcher(new GlideUrl(path));
        } else {
            final Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
            fetcher = new StreamLocalUriFetcher(mContext, uri);
        }
        return new DataFetcher<InputStream>() {
            @Override
            public InputStream loadData(Priority priority) throws Exception {
                return fetcher.loadData(priority);
            }

            @Override
            public void cleanup() {
                fetcher.cleanup();
            }

            @Override
            public String getId() {
                return model.getKey() + "@" + path;
            }

            @Override
            public void cancel() {
                fetcher.cancel();
            }
        };
    }

    public static class Factory implements ModelLoaderFactory<BookCoverLoader.BookCoverResource, InputStream> {
        @Override
        public ModelLoader<BookCoverLoader.BookCoverResource, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new BookCoverResourceLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
