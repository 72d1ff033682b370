/*
 * Router used by the standard reader build, sending book, comment, serial-catalog and purchase
 * actions to in-app pages pushed through FrameFeature or ReaderFeature. Each method acts on its
 * own arguments, and none reads or writes shared state.
 */
package com.evlerio.core.sys.runtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.evlerio.common.ui.LoadingDialogFeature;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreFiction;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.ui.FrameFeature;
import com.evlerio.reader.ui.audio.AbkController;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.reading.ChapterFeature;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.store.comment.CommentControllerV4;
import com.evlerio.readercore.R;

public class DkRouterImpl implements DkRouterInterface {

    private final Context mContext;

    public DkRouterImpl(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void showBookHomePage(ManagedContextBase context, int source, String uuid, String channelID) {
        // An empty or null uuid opens nothing.
        if (TextUtils.isEmpty(uuid)) return;
        // A source of 0 means the caller gave none, so it is derived from the uuid; any other
        // value is passed through.
        final Controller controller = WebPageHelper.createBookHomePageV4(context, String.valueOf(0), source == 0 ? WebPageHelper.getSourceFromUuid(uuid) : source, uuid, channelID);
        // Audiobook controllers open as a popup page; every other controller is pushed as a normal
        // page.
        if (controller instanceof AbkController) {
            context.queryFeature(FrameFeature.class).pushPopupPageSmoothly(controller, null);
        } else {
            context.queryFeature(FrameFeature.class).pushPageSmoothly(controller, null);

        }
    }

    @Override
    public void showComment(ManagedContextBase context, String uuid) {
        CommentControllerV4.showBookComments(context, uuid);
    }

    @Override
    public void onReachLastPage(ReaderFeature readerFeature) {
        readerFeature.prompt(DkApp.get().getString(R.string.reading__shared__reach_last_page));
    }

    @Override
    public void onDownloadSerialBookChapters(ManagedContextBase context, DkBook book, ReaderFeature readerFeature, ReadingFeature readingFeature) {
        // Only serial books that are not CM books get the catalog page; other books do nothing.
        if (book.isSerial() && !book.isCmBook()) {
            final PageDrawable page = readingFeature.getCurrentPageDrawable();
            // The page anchor is needed to find chapters, so nothing happens until the current
            // page is ready.
            if (!page.isReady()) return;

            // The cast requires the reading feature to also be a ChapterFeature, or it throws
            // ClassCastException.
            final long[] chapters = ((ChapterFeature) readingFeature).getChapterIndices(page.getPageAnchor());
            // No chapter on the current page means there is no index to open the catalog at.
            if (chapters.length < 1) return;

            final StorePageController dlg = new StorePageController(context);
            // The first chapter on the page becomes the query value; chapters {12, 13} give
            // "?currChapterIndex=12".
            dlg.loadUrl(DkServerUriConfig.get().getSerialCatalogUrl(book.getBookUuid()) + "?currChapterIndex=" + chapters[0]);
            readerFeature.pushPageSmoothly(dlg, null);
        }
    }

    @Override
    public void readingViewShowLoadingView(Drawable drawable, Canvas canvas, LoadingDialogFeature loadingViewFeature, ReadingFeature readingViewFeature) {
        // Draws the loading drawable straight onto the canvas, with no dialog opened.
        drawable.draw(canvas);
    }

    @Override
    public boolean supportTip(DkStoreBookDetail detail, DkStoreFictionDetail fictionDetail) {
        // Fiction detail wins over book detail. A fiction must support tips and be on sale. A book
        // needs only supportTip. If both are null the result is false.
        if (fictionDetail != null) {
            DkStoreFiction fiction = fictionDetail.getFiction();
            return fiction.supportTip() && fiction.isOnSale();
        } else if (detail != null) {
            return detail.getBook().supportTip();
        }
        return false;
    }

    @Override
    public void setSearchBarPadding(ManagedContextBase base, View v) {
        // The top padding is 10dp plus the theme header padding. At density 2 with a 48px header,
        // that is 20 + 48 = 68px. The sides get 15dp and the bottom 10dp.
        int editPaddingTop = UiUtils.dip2px((Context) base, 10) + base.queryFeature(ReaderFeature.class).getTheme().getHeaderPaddingTop();
        v.setPadding(UiUtils.dip2px((Context) base, 15), editPaddingTop, UiUtils.dip2px((Context) base, 15), UiUtils.dip2px((Context) base, 10));
    }

    @Override
    public void epubMenuBuyBook(ManagedContextBase base, ReadingFeature readingFeature, DkRunnableSwicher swicher) {
        // The purchase is left entirely to the caller's switcher. A null switcher does nothing.
        if (swicher != null) {
            swicher.doSwicher();
        }
    }

    @Override
    public boolean vipViewNeedGone() {
        // The VIP view is hidden for users who are already VIP, or when the privilege feature is
        // unsupported.
        return DkUserPrivilegeManager.get().isCurrentUserVip() || !DkUserPrivilegeManager.get().support();
    }

    @Override
    public void setTranslationMeaningViewSize(DkTextView wordTranslationMeaningView, float size) {
        // Applies the caller's size unchanged.
        wordTranslationMeaningView.setTextSize(size);
    }
}
