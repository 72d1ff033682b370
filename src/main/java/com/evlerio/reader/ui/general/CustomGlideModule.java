/*
 * Sets up Glide to decode images as ARGB_8888 and to keep a disk cache in the app cache directory,
 * and registers a loader that opens book-cover resources as InputStreams.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ui.general.glide.BookCoverResourceLoader;

import java.io.File;
import java.io.InputStream;

public class CustomGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888)
                .setDiskCache(new DiskLruCacheFactory(new DiskLruCacheFactory.CacheDirectoryGetter() {
                    @Override
                    public File getCacheDirectory() {
                        return BaseEnv.get().getCacheDirectory();
                    }
                }, (100 * 1024 * 1024))); // 100M max
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide can then load a BookCoverResource model directly through the factory's loader.
        glide.register(BookCoverLoader.BookCoverResource.class, InputStream.class, new BookCoverResourceLoader.Factory());
    }
}
