/*
 * Picks which bookshelf ad variant applies by checking three variants in a fixed order; the first
 * enabled one wins, and the first variant is the fallback.
 */
package com.evlerio.reader.ui.bookshelf.ad;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.user.DkEarlyAccessManager;

import java.util.LinkedList;
import java.util.List;

public class BookshelfAdEarlyAccessCreator {
    /**
     * Order matters here: 1.5-screen, then 3-screen, then bottom banner; the first entry is also
     * what create returns when none is enabled.
     */
    private final List<BookshelfAdEarlyAccess> mBookshelfAdEarlyAccesses = new LinkedList<>();
    private final DkEarlyAccessManager mEarlyAccessManager;

    public BookshelfAdEarlyAccessCreator(@NonNull DkEarlyAccessManager earlyAccessManager) {
        mEarlyAccessManager = earlyAccessManager;
        mBookshelfAdEarlyAccesses.add(new BookshelfAdEarlyAccess1_5());
        mBookshelfAdEarlyAccesses.add(new BookshelfAdEarlyAccess3());
        mBookshelfAdEarlyAccesses.add(new BookshelfBottomBannerAdEarlyAccess());
    }

    public BookshelfAdEarlyAccess create() {
        for (BookshelfAdEarlyAccess bookshelfAdEarlyAccess : mBookshelfAdEarlyAccesses) {
            // Each variant is registered just before its check, so variants after the first
            // enabled one are not registered by this call.
            mEarlyAccessManager.register(bookshelfAdEarlyAccess);
            if (bookshelfAdEarlyAccess.support()) {
                return bookshelfAdEarlyAccess;
            }
        }
        // 默认返回1.5屏嵌入式广告
        return mBookshelfAdEarlyAccesses.get(0);
    }

    public static BookshelfAdEarlyAccessCreator fromState(@NonNull DkEarlyAccessManager earlyAccessManager) {
        return new BookshelfAdEarlyAccessCreator(earlyAccessManager);
    }
}
