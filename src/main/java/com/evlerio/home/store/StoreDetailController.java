/*
 * Shows the store detail page for one book and lets the user buy it, add it to the shelf, favorite
 * it, read it and browse similar books. The constructor sets the layout and header and starts
 * loadBookDetailInfo, whose success callback calls setupBookDetailView to fill in cover, title,
 * price, labels, menu stub and related-book cells. refreshBookState then re-checks shelf, purchase
 * and favorite state from the services; it is called after setup, after a purchase, on account
 * changes and when the controller goes inactive. mStoreDetailBookInfo is shared by these callbacks
 * and stays null until the detail fetch succeeds. Similar books are fetched once, cached in
 * mRelatedBooks and shown four at a time through a rotating offset.
 */
package com.evlerio.home.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evlerio.common.ui.ErrorView;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.BitmapUtils;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.ContentController;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.shelf.BookBaseInfo;
import com.evlerio.home.domain.shelf.BookDetail;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.home.search.SearchViewGirdCellView;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.LoginDialog;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.DkShelfClient;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.ui.general.DkToast;

import java.util.LinkedList;
import java.util.List;

public class StoreDetailController extends ContentController implements AccountManager.OnAccountInfoChanged {

    private static final String TAG = "StoreDetailController";

    /**
     * Built from the raw id with an empty second argument; its valid id is what every StoreService
     * call here uses.
     */
    private final ShelfBookId mBookId;

    /**
     * Stays null until onFetchBookDetailOk runs, so refreshBookState and its purchase callback
     * check it before use.
     */
    private StoreDetailBookInfo mStoreDetailBookInfo = null;
    private final ShelfFeature mShelfFeature;

    private Button mFavView;
    private ViewGroup mRelatedBookViewContainer;

    /**
     * Page size for the similar-books grid; refreshRelatedBooks advances mRelatedBooksOffset by
     * this amount per refresh.
     */
    private static final int ROW_ITEM_COUNT = 4;
    /**
     * Null means the similar list has not been fetched yet, which makes refreshRelatedBooks start
     * a fetch instead of paging.
     */
    private List<BookBaseInfo> mRelatedBooks;
    /**
     * Index in mRelatedBooks where the next page of similar books starts; it wraps back to 0 after
     * the last page.
     */
    private int mRelatedBooksOffset = 0;
    /**
     * Set while a similar-books request is in flight so repeated refresh clicks do not start a
     * second request.
     */
    private boolean isLoading;
    private View mFreshSimilarBookView;
    /**
     * Holds the grid cells found in mRelatedBookViewContainer during setupBookDetailView, in child
     * order.
     */
    private SearchViewGirdCellView[] mRelatedCellViews;

    /**
     * Glide transformation that scales the cover to the requested size and draws a badge in the
     * top-left corner when the book is a purchased public book or free for VIP readers.
     */
    public static class DetailTransform extends BitmapTransformation {

        private static final String ID = "com.evlerio.home.store.StoreDetailController";

        private static final byte[] ID_BYTES = ID.getBytes();

        private StoreDetailBookInfo detailBookInfo;
        private Context mContext;

        DetailTransform(Context context, StoreDetailBookInfo detailBookInfo) {
            super(context);
            this.mContext = context;
            this.detailBookInfo = detailBookInfo;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform,
                                   int outWidth, int outHeight) {
            // For any other book the source bitmap is returned as is, so no badge is drawn and no
            // new bitmap is taken from the pool.
            if ((detailBookInfo.isPublicBook() && detailBookInfo.isPurchased()) || detailBookInfo.isVipFree()) {

                // A pooled bitmap is reused when one of the exact size exists; otherwise a new
                // RGB_565 bitmap is made, which has no alpha channel.
                final Bitmap transform = pool.get(outWidth, outHeight, Bitmap.Config.RGB_565);
                final Bitmap bitmap = transform != null ? transform : BitmapUtils.safeCreateBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);

                int w = toTransform.getWidth();
                int h = toTransform.getHeight();

                // The whole source rectangle is mapped onto the whole output rectangle, so the
                // cover is stretched to outWidth by outHeight without keeping its aspect ratio.
                Rect rect = new Rect(0, 0, w, h);
                Rect resultRect = new Rect(0, 0, outWidth, outHeight);
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                canvas.drawBitmap(toTransform, rect, resultRect, p);

                Drawable drawable = null;
                // The purchased badge takes priority; the VIP badge is only drawn when the book is
                // VIP-free but not a purchased public book.
                if (detailBookInfo.isPublicBook() && detailBookInfo.isPurchased()) {
                    drawable = mContext.getResources().getDrawable(R.drawable.store__store_detail__purchased_icon);
                    // The purchased badge is given fixed bounds of 90 by 90 pixels, not
                    // density-scaled.
                    drawable.setBounds(0, 0, 90, 90);
                } else {
                    drawable = mContext.getResources().getDrawable(R.drawable.store__store_detail__vip_icon);
                    // The VIP badge size comes from dimension resources read as strings, parsed as
                    // floats and converted from dp to pixels.
                    int width = UiUtils.dip2px(mContext, Float.parseFloat(mContext.getString(R.dimen.store__store_detail__vip_icon_width)));
                    int height = UiUtils.dip2px(mContext, Float.parseFloat(mContext.getString(R.dimen.store__store_detail__vip_icon_height)));
                    drawable.setBounds(0, 0, width, height);
                }

                drawable.draw(canvas);
                return bitmap;
            }
            return toTransform;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DetailTransform;
        }

        @Override
        public int hashCode() {
            return ID.hashCode();
        }

        @Override
        public String getId() {
            return ID;
        }
    }


    /**
     * The layout must be set before initViews and the findViewById calls below, which all look up
     * views in it.
     */
    public StoreDetailController(ManagedContextBase context, String bookId) {
        super(context);
        mBookId = new ShelfBookId(bookId, "");
        mShelfFeature = context.queryFeature(ShelfFeature.class);

        setHomeView(R.layout.store__store_detail__main_view);
        initViews();


        View refreshContent = findViewById(R.id.store__store_detail__refresh_content);
        mRelatedBookViewContainer = (ViewGroup) findViewById(R.id.store__store_detail__related_book_views);
        // In teenager mode the similar-books header and grid are hidden, and refreshRelatedBooks
        // returns early so no similar books are fetched.
        if (ShareStorage.get(getContext()).getTeenagerMode()) {
            refreshContent.setVisibility(View.GONE);
            mRelatedBookViewContainer.setVisibility(View.GONE);
        } else {
            refreshContent.setVisibility(View.VISIBLE);
            mRelatedBookViewContainer.setVisibility(View.VISIBLE);
        }

        // Started last, after the views it fills are in place and their visibility is set.
        loadBookDetailInfo();
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);

        // Book state is re-queried when the controller becomes inactive, so shelf and purchase
        // labels are fresh when it is shown again.
        if (!active) {
            refreshBookState();
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Paired with the removal in onDetachFromStub, so onAccountInfoChanged only fires while
        // the page is attached.
        AccountManager.get().addAccountInfoChangedListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        AccountManager.get().removeAccountInfoChangedListener(this);
    }

    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done) {
        return false;
    }

    /**
     * Fetches the book detail with a loading dialog on screen; the dialog is dismissed by the
     * success, error and cancel paths.
     */
    private void loadBookDetailInfo() {
        final LoadingDialog progressDlg = new LoadingDialog(getContext());
        final Optional<Boolean> requestCancel = new Optional<>(false);
        progressDlg.setCancelOnTouchOutside(false);
        StoreService service = new StoreService();

        CancelDialog.OnCancelListener onCancelListener = null;

        // Cancelling the dialog shows the error view with type -1, which picks the retry layout in
        // showErrorView.
        onCancelListener = new CancelDialog.OnCancelListener() {
            @Override
            public void onCancel(CancelDialog dlg) {
                requestCancel.setValue(true);
                StoreDetailController.this.showErrorView(getResources().getString(R.string.home_http_request__client_error), -1);
                progressDlg.dismiss();
            }
        };
        service.queryBookDetail(mBookId.getValidBookId(), false, new StoreService.FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(BookDetail bookDetail) {
                // 创建书籍的详情并展示
                mStoreDetailBookInfo = new StoreDetailBookInfo(bookDetail);
                // A book that is not on sale shows the type 1 error view, whose button only goes
                // back; the detail views stay hidden.
                if (!mStoreDetailBookInfo.isOnSale()) {
                    showErrorView("该书籍暂未上架", 1);
                } else {
                    setupBookDetailView(mStoreDetailBookInfo);
                }
                progressDlg.dismiss();
            }

            @Override
            public void onFetchBookDetailError(int errorType, String error) {
                // The service's error type is passed through, so only type 1 gets the back-only
                // error layout and every other type gets a retry button.
                showErrorView(error, errorType);
                progressDlg.dismiss();
            }
        });
        // Opened after the request has been issued; the cancel listener is attached here.
        progressDlg.open(onCancelListener);
    }

    private void initViews() {

        ((TextView) findViewById(R.id.general__page_title)).setText(getContext().getString(R.string.store__detail_view__title));

        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBack();
            }
        });

        mFavView = (Button) findViewById(R.id.home_store__store_detail__fav);
        // The favorite button is only shown for ids that pass BookUiUtils.checkBookId;
        // updateUserFavState uses the same check.
        if (!BookUiUtils.checkBookId(mBookId.getValidBookId())) {
            mFavView.setVisibility(View.GONE);
        } else {
            mFavView.setVisibility(View.VISIBLE);
        }
        mFavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSetFavState();
            }
        });
    }

    /**
     * Fills the detail views from the fetched info and wires their buttons; it ends by refreshing
     * book state and loading the first page of similar books.
     */
    private void setupBookDetailView(final StoreDetailBookInfo detailBookInfo) {
        mStoreDetailBookInfo = detailBookInfo;
        // Hides any error view left from an earlier failed load and shows the info container.
        findViewById(R.id.detail__detail_main__error_view).setVisibility(View.GONE);

        findViewById(R.id.detail__detail_main__book_info_container).setVisibility(View.VISIBLE);

        final TextView subTitleView = (TextView) findViewById(R.id.general__page_sub_title);
        subTitleView.setText("购买");
        subTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a successful purchase the runnable marks public books as purchased
                // locally, refreshes the page and adds the book to the shelf.
                gotoPurchase(detailBookInfo.getBookId(), detailBookInfo.getBookTitle(), new Runnable() {
                    @Override
                    public void run() {
                        if (detailBookInfo.isPublicBook()) {
                            detailBookInfo.setPurchased(true);
                        }
                        refreshBookState();
                        addBookToShelf(detailBookInfo.getBookId());
                    }
                });
            }
        });


        loadBookCover(detailBookInfo);

        TextView title = (TextView) findViewById(R.id.store__store_detail__book_title);
        title.setText(detailBookInfo.getBookTitle());

        TextView bookAuthor = (TextView) findViewById(R.id.store__store_detail__author_label);
        bookAuthor.setText(detailBookInfo.getAuthor());

        TextPaint textPaint = bookAuthor.getPaint();
        textPaint.setAntiAlias(true);

        StoreDetailGradeView gradeView = (StoreDetailGradeView) findViewById(R.id.store__store_detail__grade_view);
        gradeView.setScore(detailBookInfo.getScore(), true);

        // Non-public books show word count and unit price; public books show the discount price
        // and, when it differs, the struck-through original price.
        if (!detailBookInfo.isPublicBook()) {
            View priceLayout = findViewById(R.id.store__store_detail__word_info_layout);
            priceLayout.setVisibility(View.VISIBLE);

            TextView wordsNumLabel = (TextView) findViewById(R.id.store__store_detail__word_count_label);
            // Comics hide the word count label but still show a price, formatted with the comic
            // price string.
            wordsNumLabel.setVisibility(detailBookInfo.isComic() ? View.GONE : View.VISIBLE);
            // The count is in units of ten thousand words, so a 250000-word book is shown as 25.0
            // when the format uses one decimal.
            final float wordCountByW = detailBookInfo.getWordCountByTenThousand();
            wordsNumLabel.setText(getResources().getString(R.string.home_store__store_detail__word_number, wordCountByW));

            final TextView priceLabel = (TextView) findViewById(R.id.store__store_detail__word_price_label);
            String bookPrice = detailBookInfo.getBookPrice();
            if (detailBookInfo.isComic()) {
                priceLabel.setText(getResources().getString(R.string.home_store__store_detail__comic_price, bookPrice));
            } else {
                priceLabel.setText(getResources().getString(R.string.home_store__store_detail__word_price, bookPrice));
            }
        } else {
            View priceLayout = findViewById(R.id.store__store_detail__price_layout);
            priceLayout.setVisibility(View.VISIBLE);

            TextView priceLabel = (TextView) findViewById(R.id.store__store_detail__price_label);
            TextView oldPriceLabel = (TextView) findViewById(R.id.store__store_detail__old_price_label);

            float srcPrice = detailBookInfo.getOriginPrice();
            float price = detailBookInfo.getDiscountPrice();
            // Exact float comparison: the old price label is made INVISIBLE, keeping its space,
            // only when both prices are exactly equal.
            if (srcPrice == price) {
                oldPriceLabel.setVisibility(View.INVISIBLE);
            } else {
                oldPriceLabel.setVisibility(View.VISIBLE);
                // Adds the strike-through flag to the label's existing paint flags without
                // clearing the others.
                oldPriceLabel.getPaint().setFlags(oldPriceLabel.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldPriceLabel.setText(getResources().getString(R.string.home_store__store_detail__price, srcPrice));
            }

            priceLabel.setText(getResources().getString(R.string.home_store__store_detail__price, price));
        }

        LinearLayout categoryContainer = (LinearLayout) findViewById(R.id.store__store_detail__category_container);
        String[] categories = detailBookInfo.getBookLabels();
        if (categories.length > 0) {
            categoryContainer.setVisibility(View.VISIBLE);
            // At most four labels are added; with six labels only the first four appear.
            for (int i = 0; i < Math.min(categories.length, 4); ++i) {
                TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.store__store_detail__category_label, categoryContainer, false);
                textView.setText(categories[i]);
                categoryContainer.addView(textView);

                // Each label after the first gets a 10dp left margin, set on its layout params
                // after it has been added to the container.
                if (i != 0) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    layoutParams.leftMargin = UiUtils.dip2px(getContext(), 10.0f);
                }
            }
        } else {
            categoryContainer.setVisibility(View.GONE);
        }

        TextView addToShelf = (TextView) findViewById(R.id.store__store_detail__add_shelf_btn);
        addToShelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBookToShelf(detailBookInfo.getBookId());
            }
        });

        TextView startRead = (TextView) findViewById(R.id.store__store_detail__read_btn);
        startRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteUtils.openBook(mBookId);
            }
        });

        ViewStub viewStub = (ViewStub) findViewById(R.id.store__main_view__menu);
        // Public books and serial books get different menu layouts in the same stub.
        if (detailBookInfo.isPublicBook()) {
            viewStub.setLayoutResource(R.layout.store__store_detail__book_menu);
        } else {
            viewStub.setLayoutResource(R.layout.store__store_detail__serial_menu);
        }

        // The listener is set before inflate so it runs during it; it hides the placeholder and
        // wires the inflated menu.
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                findViewById(R.id.store__main_view__menu__place_holder).setVisibility(View.GONE);
                initMenuViews(inflated, detailBookInfo);
            }
        });

        viewStub.inflate();

        mFreshSimilarBookView = findViewById(R.id.store__store_detail__refresh_similar_book);

        // Every child of the related container is cast to SearchViewGirdCellView, so that
        // container must only hold such cells.
        final int count = mRelatedBookViewContainer.getChildCount();
        mRelatedCellViews = new SearchViewGirdCellView[count];
        for (int i = 0; i < count; i++) {
            SearchViewGirdCellView gridCellView = (SearchViewGirdCellView) mRelatedBookViewContainer.getChildAt(i);
            mRelatedCellViews[i] = gridCellView;
        }

        mFreshSimilarBookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click shows the next page of the cached similar list, or starts a fetch if
                // none has been loaded yet.
                refreshRelatedBooks(mRelatedBooks);
            }
        });

        refreshBookState();
        // mRelatedBooks is normally still null at this point, so this first call triggers the
        // similar-books fetch.
        refreshRelatedBooks(mRelatedBooks);
    }

    /**
     * Re-checks shelf, purchase and favorite state; it does nothing until the book detail has been
     * loaded.
     */
    private void refreshBookState() {
        if (mStoreDetailBookInfo == null) {
            return;
        }
        final TextView addShelfView = (TextView) findViewById(R.id.store__store_detail__add_shelf_btn);
        // The add-to-shelf button becomes disabled with the on-shelf text when the book is already
        // on the shelf, and enabled otherwise.
        mShelfFeature.queryBookOnShelf(mBookId, new ParamRunnable<Boolean>() {
            @Override
            public void run(Boolean onshelf) {
                if (onshelf) {
                    addShelfView.setText("已加入");
                    addShelfView.setEnabled(false);
                } else {
                    addShelfView.setText("加入书架");
                    addShelfView.setEnabled(true);
                }
            }
        });

        // A book already known to be purchased skips the purchase check and refreshes its display
        // right away.
        if (mStoreDetailBookInfo.isPurchased()) {
            refreshPurchasedStatus();
        } else {
            mShelfFeature.checkPurchase(mBookId, new ParamRunnable<Boolean>() {
                @Override
                public void run(Boolean purchased) {
                    // Checked again because the callback runs later than the outer check.
                    if (mStoreDetailBookInfo == null) {
                        return;
                    }
                    mStoreDetailBookInfo.setPurchased(purchased);
                    refreshPurchasedStatus();
                }
            });
        }

        updateUserFavState();
    }

    /**
     * Updates the UI that depends on purchase state: the purchase link, the cover badge and the
     * read button text.
     */
    private void refreshPurchasedStatus() {
        final TextView subTitleView = (TextView) findViewById(R.id.general__page_sub_title);
        boolean visiable = false;
        if (mStoreDetailBookInfo.isPublicBook() && mStoreDetailBookInfo.isPurchased()) {
            visiable = true;
        }
        // The purchase link is hidden for purchased public books and for free books, and shown for
        // all others.
        subTitleView.setVisibility(visiable || mStoreDetailBookInfo.isFree() ? View.GONE : View.VISIBLE);
        // The cover is loaded again so DetailTransform can add or drop the badge for the new
        // purchase state.
        loadBookCover(mStoreDetailBookInfo);

        TextView readBtnView = (TextView) findViewById(R.id.store__store_detail__read_btn);
        // Purchased books get the start-reading text; others get the trial-reading text.
        readBtnView.setText(mStoreDetailBookInfo.isPurchased() ? getContext().getString(R.string.home_store__store_detail__start_read) : getContext().getString(R.string.home_store__store_detail__trial_read));
    }

    /**
     * Loads the cover through DetailTransform, first caching only the source data on disk.
     */
    private void loadBookCover(final StoreDetailBookInfo detailBookInfo) {
        final ImageView coverImage = (ImageView) findViewById(R.id.detail__detail_main__book_cover);

        Glide.with(DkHomeApp.get())
                .load(detailBookInfo.getCoverUri())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .transform(new DetailTransform(getContext(), detailBookInfo))
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Glide.with(DkHomeApp.get())
                                .load(detailBookInfo.getCoverUri())
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .transform(new DetailTransform(getContext(), detailBookInfo))
                                .into(coverImage);
                        // Returning false lets Glide go on with its normal failure handling for
                        // the first request.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false leaves setting the loaded image to Glide's normal
                        // handling.
                        return false;
                    }
                }).into(coverImage);

    }

    /**
     * Login or account changes can change purchase, shelf and favorite state, so the book state is
     * queried again.
     */
    @Override
    public void onAccountInfoChanged() {
        refreshBookState();
    }

    /**
     * Wires the menu inflated from the stub; the author entry exists only in the public-book menu
     * layout.
     */
    private void initMenuViews(View parent, final StoreDetailBookInfo detailBookInfo) {
        if (detailBookInfo.isPublicBook()) {
            final View authView = findViewById(R.id.store__store_detail__author_view);
            final View authSpace = findViewById(R.id.store__store_detail__author_space);

            authView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestAuthorInfo(detailBookInfo.getAuthorId());
                }
            });

            // The author entry and its spacer are hidden when there is no author id to query.
            if (TextUtils.isEmpty(detailBookInfo.getAuthorId())) {
                authView.setVisibility(View.GONE);
                authSpace.setVisibility(View.GONE);
            } else {
                authView.setVisibility(View.VISIBLE);
                authSpace.setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.store__store_detail__copy_right_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bookContentInfo = detailBookInfo.getBookContentInfo(getContext());
                // The intro dialog only opens when the book has non-empty content info; otherwise
                // the tap does nothing.
                if (!TextUtils.isEmpty(bookContentInfo)) {
                    StoreShowMessageController legalController = new StoreShowMessageController(getContext(), "图书简介", bookContentInfo);
                    legalController.setCancelOnBack(true);
                    legalController.show();
                }
            }
        });

        findViewById(R.id.store__store_detail__comment_list_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final StoreCommentListController commentController = new StoreCommentListController(getContext(), detailBookInfo.getBookId());
                // The back runnable detaches the pushed comment page, so going back returns to
                // this detail page.
                commentController.setBackRunnable(new Runnable() {
                    @Override
                    public void run() {
                        commentController.requestDetach();
                    }
                });
                pushPage(commentController);
            }
        });

        TextView catalogView = (TextView) findViewById(R.id.store__catalog_view__text_view);
        // The finished-state suffix is appended only when the book is marked finished.
        catalogView.setText("查看目录" + (detailBookInfo.isFinished() ? "（已完结）" : ""));
        catalogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BookCatalogController catalogController = new BookCatalogController(getContext(), mBookId);
                catalogController.setBackRunnable(new Runnable() {
                    @Override
                    public void run() {
                        catalogController.requestDetach();
                    }
                });
                pushPage(catalogController);
            }
        });
    }

    /**
     * Shows the next page of similar books from relatedBooks starting at mRelatedBooksOffset. With
     * 10 books the pages are 0 to 4, 4 to 8 and 8 to 10, after which the offset returns to 0.
     */
    private void refreshRelatedBooks(List<BookBaseInfo> relatedBooks) {
        if (ShareStorage.get(getContext()).getTeenagerMode()) {
            return;
        }

        final int itemSize = ROW_ITEM_COUNT;

        // A null list means nothing has been fetched; setupBookRelatedBooks fetches it and calls
        // back here with the result.
        if(relatedBooks == null){
            setupBookRelatedBooks();
            return ;
        }

        if (relatedBooks.isEmpty()) {
            // An empty list hides the refresh button, and the grid is left as it was.
            mFreshSimilarBookView.setVisibility(View.GONE);
        }else {
            mFreshSimilarBookView.setVisibility(View.VISIBLE);
            int index = mRelatedBooksOffset;

            int remainCount = relatedBooks.size() - index;
            // end is the start index plus a full page, or plus the remaining count when fewer than
            // four books are left.
            int end = index + (remainCount <= itemSize ? remainCount : itemSize);

            // When four or fewer books remain, this page is the last one and the offset wraps to
            // 0; a list of exactly four therefore always shows the same page.
            if ((remainCount - itemSize) <= 0) {
                mRelatedBooksOffset = 0;
            } else {
                mRelatedBooksOffset += itemSize;
            }
            inflateRelatedViews(relatedBooks.subList(index, end));
        }
    }

    /**
     * Fetches similar books once and caches them in mRelatedBooks; a null or failed result leaves
     * the cache null, so a later refresh fetches again.
     */
    private void setupBookRelatedBooks() {
        if (isLoading) {
            return;
        }

        isLoading = true;
        StoreService storeService = new StoreService();
        storeService.querySimilarBooks(mBookId.getValidBookId(), new StoreService.FetchSimilarItemHandler() {
            @Override
            public void onFetchSimilarItemOk(List<BookBaseInfo> similarList) {
                if (similarList != null) {
                    mRelatedBooks = similarList;
                    // With the list now non-null, refreshRelatedBooks takes its paging branch and
                    // shows the first page.
                    refreshRelatedBooks(similarList);
                }
                isLoading = false;
            }

            @Override
            public void onFetchSimilarItemError(String error) {
                Debugger.get().printLine(LogLevel.INFO, TAG, error);
                // Cleared on both paths so later refresh clicks can retry.
                isLoading = false;
            }
        });
    }

    /**
     * Binds the page to the grid cells in order; extra cells are made INVISIBLE so the grid keeps
     * its layout.
     */
    private void inflateRelatedViews(List<BookBaseInfo> recommendList) {
        if (recommendList == null || recommendList.isEmpty()) {
            mRelatedBookViewContainer.setVisibility(View.GONE);
        } else {
            mRelatedBookViewContainer.setVisibility(View.VISIBLE);
            // Only as many cells as there are both views and books are bound; with four cells and
            // two books, cells 0 and 1 are filled.
            int len = Math.min(mRelatedCellViews.length, recommendList.size());
            for (int index = 0; index < len; ++index) {
                SearchViewGirdCellView item = mRelatedCellViews[index];
                final BookBaseInfo info = recommendList.get(index);
                ShelfBookItem shelfBookItem = new ShelfBookItem.Builder().title(info.mTitle).bookId(mBookId).author(info.mAuthor).onlineCoverUri(info.mCoverUri).isDkStoreBook(1).build();
                item.setShelfBookItem(shelfBookItem);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a cell opens a new detail page for that book's own id on top of
                        // this one.
                        StoreDetailController controller = new StoreDetailController(getContext(), info.mBookId);
                        pushPage(controller);
                    }
                });
            }

            // Cells beyond the page size are hidden and the others shown, so cells left over from
            // a longer earlier page do not stay visible.
            for (int i = 0 ; i < mRelatedCellViews.length ; i++) {
                SearchViewGirdCellView item = mRelatedCellViews[i];
                if (i >= recommendList.size()) {
                    item.setVisibility(View.INVISIBLE);
                } else {
                    item.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * errorType 1 shows a back-only error view with the given message or a default; any other type
     * shows a retry button that reloads the detail and a settings button.
     */
    private void showErrorView(String s, int errorType) {
        if (errorType == 1) {
            ErrorView errorView = (ErrorView) findViewById(R.id.detail__detail_main__error_view);
            errorView.setVisibility(View.VISIBLE);

            TextView reloadBtn = errorView.getRefreshView();

            reloadBtn.setText("返回");
            reloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestBack();
                }
            });

            View mGoSettingBtn = errorView.getGoSettingView();
            mGoSettingBtn.setVisibility(View.INVISIBLE);
            // An empty message falls back to the built-in default text.
            errorView.setMainMessage(TextUtils.isEmpty(s) ? "暂无多看电子版" : s);
        } else {
            ErrorView errorView = (ErrorView) findViewById(R.id.detail__detail_main__error_view);
            errorView.setVisibility(View.VISIBLE);
            // The retry layout clears the main message and never shows the message passed in.
            errorView.clearMainMessage();

            TextView reloadBtn = errorView.getRefreshView();
            reloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadBookDetailInfo();
                }
            });
            View mGoSettingBtn = errorView.getGoSettingView();
            mGoSettingBtn.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    private void gotoPurchase(String bookId, String bookTitle, final Runnable onPurchaseSuccessRunnable) {
        Bundle args = new Bundle();
        // The purchase route is given the book id, title, the login channel, multi set to true and
        // chapter "0".
        args.putString("id", bookId);
        args.putString("title", bookTitle);
        args.putString("channel", AccountManager.get().getLoginCookie().mChannel);
        args.putBoolean("multi", true);
        args.putString("chapter", "0");

        RouteUtils.routeToPurchase((ManagedActivity) getActivity(), args, new ManagedActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent args) {
                if (resultCode == Activity.RESULT_OK) {
                    if (onPurchaseSuccessRunnable != null) {
                        onPurchaseSuccessRunnable.run();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A canceled result with no intent is treated as a plain user cancel and is
                    // ignored.
                    if (args == null) {
                        return;
                    }

                    // The error code defaults to -1 when missing; the server message is logged
                    // and, if non-empty, shown as a toast.
                    int errorCode = args.getIntExtra("code", -1);
                    String remoteError = args.getStringExtra("message");
                    Debugger.get().printLine(LogLevel.ERROR, "purchase", "purchase fail, code %s, message %s", errorCode, remoteError);

                    if (!TextUtils.isEmpty(remoteError)) {
                        DkToast.makeText(getContext(), remoteError, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Fetches the book's JSON and hands it to the shelf client; a loading dialog stays up only
     * until the JSON arrives.
     */
    private void addBookToShelf(String bookId) {
        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();

        final StoreService storeService = new StoreService();
        storeService.queryBookJsonString(bookId, new ParamRunnable<String>() {
            @Override
            public void run(String jsonString) {
                loadingDialog.close();
                // A null JSON string is treated as a request failure and shows the common error
                // toast.
                if (jsonString == null) {
                    DkToast.makeText(getContext(), getContext().getString(R.string.home_http_request__common_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                final TextView addShelfView = (TextView) findViewById(R.id.store__store_detail__add_shelf_btn);
                // The shelf client takes a list, so the single book is wrapped in one.
                final List<String> list = new LinkedList<>();
                list.add(jsonString);
                DkShelfClient shelfClient = DkClientFactory.get().getShelfClient();
                shelfClient.addBookToShelf(list, new DkShelfClient.ShelfCallback<Boolean>() {
                    @Override
                    public void callback(Boolean o) {
                        // On success the add button is disabled and the shelf feature is asked to
                        // refresh; on failure a service error toast is shown.
                        if (o) {
                            if (addShelfView != null) {
                                addShelfView.setText("已加入");
                                addShelfView.setClickable(false);
                                addShelfView.setEnabled(false);
                            }
                            if (mShelfFeature != null) {
                                mShelfFeature.refreshShelf();
                            }
                        } else {
                            DkToast.makeText(getContext(), getContext().getString(R.string.home_http_request__service_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the author intro in a message dialog when the fetch succeeds; errors are ignored and
     * nothing is shown.
     */
    private void requestAuthorInfo(final String authorId) {
        StoreService storeService = new StoreService();
        storeService.queryAuthorInfo(authorId, new StoreService.FetchAuthorInfoHandler() {
            @Override
            public void onFetchAuthorInfoOk(String authorInfo) {
                StoreShowMessageController authorInfoController = new StoreShowMessageController(getContext(), "作者介绍", authorInfo);
                authorInfoController.setCancelOnBack(true);
                authorInfoController.show();
            }

            @Override
            public void onFetchAuthorInfoError(String error) {

            }
        });
    }

    /**
     * Sets the favorite button's selected state from the server; on error it keeps its current
     * state.
     */
    private void updateUserFavState() {
        if (!BookUiUtils.checkBookId(mBookId.getValidBookId())) {
            return;
        }
        mFavView.setVisibility(View.VISIBLE);
        StoreService storeService = new StoreService();
        storeService.checkBookFavState(mBookId.getValidBookId(), new StoreService.FetchBookFavStateHandler() {
            @Override
            public void onFetchBookFavStateOk(boolean isFav) {
                mFavView.setSelected(isFav);
            }

            @Override
            public void onFetchBookFavStateError(String error) {

            }
        });
    }

    /**
     * Toggles the favorite on the server and then flips the button's selected state; a user who is
     * not logged in only sees the login dialog.
     */
    private void requestSetFavState() {
        if (AccountManager.get().getAccountInfo() == null) {
            new LoginDialog(getContext()).show();
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();

        StoreService storeService = new StoreService();
        // The requested state is the inverse of the button's current selected state, so the button
        // acts as the source of truth.
        storeService.updateBookFavState(mBookId.getValidBookId(), !mFavView.isSelected(), new StoreService.UpdateBookFavStateHandler() {
            @Override
            public void onUpdateBookFavStateOk() {
                mFavView.setSelected(!mFavView.isSelected());
                loadingDialog.dismiss();
            }

            @Override
            public void onUpdateBookFavStateError(String error) {
                // On failure only the dialog is closed, so the selected state still matches the
                // last known server value.
                loadingDialog.dismiss();
            }
        });
    }
}
