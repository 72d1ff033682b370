/*
 * E-ink router that opens detail and comment screens through RouteUtils instead of pushing in-app
 * pages. It asks for confirmation at the last page, downloads purchased serial chapters that are
 * missing locally, and runs purchases itself through PurchaseFeature. Several features are turned
 * off: tips are never supported, the VIP view is always hidden, search-bar padding is left alone,
 * and translation text is fixed at size 15.
 */
package com.evlerio.core.sys.runtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evlerio.common.ui.LoadingDialogFeature;
import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkDialog;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.einkreader.R;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.features.PurchaseFeature;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.reading.ReadingFeature;

import java.util.LinkedList;
import java.util.List;

public class EinkRouterImpl implements DkRouterInterface {

    private final Context mContext;

    public EinkRouterImpl(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void showBookHomePage(ManagedContextBase context, int source, String uuid, String channelID) {
        if (TextUtils.isEmpty(uuid)) return;

        // Source 9 opens nothing. Every other value, including 0, goes to the detail route.
        if (source == 9) {
            return;
        }

        RouteUtils.routeToBookDetail((Context) context, uuid);
    }

    @Override
    public void showComment(ManagedContextBase context, String uuid) {
        // Routing failures are printed and swallowed, so the caller never sees them.
        try {
            RouteUtils.routeToCommentView((Context) context, uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReachLastPage(final ReaderFeature readerFeature) {
        // The dialog attaches to the current top activity rather than to the reader feature.
        ConfirmDialogBox promptDialogBox = new ConfirmDialogBox(DkApp.get().getTopManagedActivity());
        promptDialogBox.setPrompt(R.string.reading__shared__reach_last_page__alert_title);
        promptDialogBox.setNoLabel(R.string.general__shared__cancel);
        promptDialogBox.setOkLabel(R.string.general__shared__ok);
        // Outside touches do not dismiss it, so only its buttons close it; OK sends the reader
        // home.
        promptDialogBox.setCancelOnTouchOutside(false);
        promptDialogBox.open(new OkDialog.OnOkListener() {
            @Override
            public void onOk(OkDialog dlg) {
                readerFeature.goHome(null);
            }
        });
    }

    @Override
    public void onDownloadSerialBookChapters(ManagedContextBase context, DkBook book, final ReaderFeature readerFeature, ReadingFeature readingFeature) {
        List<String> chapters = new LinkedList<>();

        // Keeps only purchased chapters that are not yet available locally.
        for (String chapter : book.listPurchasedSerialChapters()) {
            if (!book.isSerialChapterAvailable(chapter)) {
                chapters.add(chapter);
            }
        }
        if (chapters.size() > 0) {
            // The fragment carries only the missing chapter ids, encoded by DkStoreOrderService
            // after the book uuid.
            String uri = "dkcloud:///fiction/" + book.getBookUuid()
                    + "#" + DkStoreOrderService.encodeChapterIds(chapters.toArray(new String[]{}));
            book.download(book.getBookUri(), uri, "", "", true, new Optional<>(true));
            // Both outcomes prompt through MainThread.runLater rather than calling prompt
            // directly.
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    readerFeature.prompt(DkApp.get().getString(R.string.general__shared__start_download));
                }
            });
        } else {
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    readerFeature.prompt("所有已购章节均已下载完成！");
                }
            });
        }
    }

    @Override
    public void readingViewShowLoadingView(Drawable drawable, Canvas canvas, LoadingDialogFeature loadingViewFeature, final ReadingFeature readingViewFeature) {
        // Ignores the drawable and canvas and opens the loading dialog instead. Cancelling it
        // sends the reader home.
        loadingViewFeature.open(new CancelDialog.OnCancelListener() {
            @Override
            public void onCancel(CancelDialog dlg) {
                readingViewFeature.getReaderContext().goHome(null);
            }
        });
    }

    @Override
    public boolean supportTip(DkStoreBookDetail detail, DkStoreFictionDetail fictionDetail) {
        // Tips are never offered, whatever details are passed.
        return false;
    }

    @Override
    public void setSearchBarPadding(ManagedContextBase base, View v) {

    }

    @Override
    public void epubMenuBuyBook(ManagedContextBase base, ReadingFeature readingFeature, DkRunnableSwicher swicher) {
        Book book = readingFeature.getReadingBook();
        // Requires a PurchaseFeature on the context; the switcher argument is not run here.
        PurchaseFeature purchaseFeature = base.queryFeature(PurchaseFeature.class);
        final String bookUuid = book.getBookUuid();
        purchaseFeature.purchaseBook(bookUuid, book.getItemName(), ReaderEnv.get().getDistChannel(), new PurchaseFeature.PurchaseListener() {
            @Override
            public void onPurchaseSuccess() {
                // Serial ids refresh purchased chapter info. Any other book is cast to EpubBook to
                // refresh DRM info, which throws if it is not an EpubBook.
                if (Book.checkSerialId(bookUuid)) {
                    DkUserPurchasedFictionsManager.get().updateFictionChapterInfo(bookUuid, null);
                } else {
                    ((EpubBook) book).updateDrmInfo(null);
                }
            }

            @Override
            public void onPurchaseFailure(int code, String reason) {
                // A failure with an empty reason shows no toast.
                if (!TextUtils.isEmpty(reason)) {
                    DkToast.makeText((Context) base, reason, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean vipViewNeedGone() {
        // The VIP view is hidden in every case.
        return true;
    }

    @Override
    public void setTranslationMeaningViewSize(DkTextView wordTranslationMeaningView, float size) {
        // Always uses 15, whatever size is passed.
        wordTranslationMeaningView.setTextSize(15);
    }
}
