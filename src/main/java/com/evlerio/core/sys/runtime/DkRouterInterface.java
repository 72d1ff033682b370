/*
 * Contract that lets shared reading and store code trigger navigation and platform-specific
 * behavior without knowing which build is running. DkRouterImpl and EinkRouterImpl each give their
 * own answer for every method.
 */
package com.evlerio.core.sys.runtime;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evlerio.common.ui.LoadingDialogFeature;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.reading.ReadingFeature;

public interface DkRouterInterface {

    /**
     * A source of 0 means unspecified. The e-ink version opens nothing for source 9.
     */
    void showBookHomePage(ManagedContextBase context, int source, String uuid, String channelID);

    void showComment(ManagedContextBase context, String uuid);

    void onReachLastPage(ReaderFeature readerFeature);

    void onDownloadSerialBookChapters(ManagedContextBase context, DkBook book, ReaderFeature readerFeature, ReadingFeature readingFeature);

    void readingViewShowLoadingView(Drawable drawable, Canvas canvas, LoadingDialogFeature loadingViewFeature, ReadingFeature readingViewFeature);

    /**
     * Either detail may be null. Implementations decide which one takes priority.
     */
    boolean supportTip(DkStoreBookDetail detail, DkStoreFictionDetail fictionDetail);

    void setSearchBarPadding(ManagedContextBase base, View v);

    /**
     * The switcher is the caller's own purchase action; an implementation may run it or do the
     * purchase itself.
     */
    void epubMenuBuyBook(ManagedContextBase base, ReadingFeature readingFeature, DkRunnableSwicher swicher);

    boolean vipViewNeedGone();

    /**
     * Implementations may ignore the size argument.
     */
    void setTranslationMeaningViewSize(DkTextView wordTranslationMeaningView, float size);

}
