/*
 * Builds a popup card for one shelf entry and wires its buttons to shelf operations. The
 * constructor picks a layout by the entry's runtime type. A category gets a book count plus
 * delete, delete-all and rename actions; a book gets title, author, progress, size and format
 * labels plus move, store-detail, download and delete actions. Destructive actions hide the card
 * content behind a TipsDialog, restore it on cancel and detach the popup on confirm. Most actions
 * detach and hand the entry to the ShelfFeature taken from the host context, and
 * setSizeLabelString may fill the size later from StoreService.
 */
package com.evlerio.home.bookdetail;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.bookshelf.ShelfItemCover;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.shelf.BookDetail;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.common.ui.TipsDialog;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;
import com.evlerio.reader.ui.general.DkToast;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class BookCardDetailController extends PopupsController {
    /**
     * Entry shown by the card; setSizeLabelString reads it, so it must be assigned before that
     * call in the constructor.
     */
    private ShelfBaseItem mShelfItemInfo = null;
    /**
     * Looked up once from the host context; every action handler calls into it when tapped, not
     * when the card is built.
     */
    private ShelfFeature bookShelfFeature;

    public BookCardDetailController(ManagedContextBase activity, final ShelfBaseItem bookInfo) {
        super(activity);
        mShelfItemInfo = bookInfo;
        bookShelfFeature = activity.queryFeature(ShelfFeature.class);
        if (bookInfo instanceof ShelfCategoryItem) {
            final ShelfCategoryItem categoryItem = (ShelfCategoryItem) bookInfo;
            setContentView(R.layout.book_detail__category_detail_card__view);

            final ShelfItemCover coverView = (ShelfItemCover) findViewById(R.id.book_detail__detail_card__cover);
            coverView.setShelfBaseItem(bookInfo);
            TextView authorView = (TextView) findViewById(R.id.book_detail__detail_card__author_title);
            authorView.setText(bookInfo.title);
            TextView bookNumberLable = (TextView) findViewById(R.id.book_detail__detail_card__book_number_label);
            // The instanceof test is also false for null, so when the layout lacks this label the
            // count step is just skipped.
            if (bookNumberLable instanceof TextView) {
                String numberDesc = getContext().getResources().getString(R.string.home_book_detail__book_number_label);
                // A null book list counts as 0; with three books the format string's placeholder
                // receives 3.
                bookNumberLable.setText(String.format(numberDesc, categoryItem.mShelfBookItems == null ? 0 : categoryItem.mShelfBookItems.size()));
            }

            final View contentView = findViewById(R.id.book_detail__detail_card__content_view);
            TextView deleteCategory = (TextView) findViewById(R.id.book_detail__detail_card__delete_category);
            deleteCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Content is hidden while the confirm dialog is up; cancel shows it again,
                    // while confirm detaches the whole popup, so no restore is needed there.
                    contentView.setVisibility(View.INVISIBLE);
                    TipsDialog tipsDialog = new TipsDialog(getContext(), "确定" + getContext().getString(R.string.home_category_detail__delete_category)+"?") {
                        @Override
                        protected void onConfirm() {
                            super.onConfirm();
                            // The category object is passed to the feature first, and the card is
                            // detached afterwards.
                            bookShelfFeature.deleteCategory(categoryItem);
                            BookCardDetailController.this.requestDetach();
                        }

                        @Override
                        protected void onCancel() {
                            contentView.setVisibility(View.VISIBLE);
                        }
                    };
                    tipsDialog.show();
                }
            });

            TextView deleteTotalCategory = (TextView) findViewById(R.id.book_detail__detail_card__delete_total_category);
            deleteTotalCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    contentView.setVisibility(View.INVISIBLE);
                    TipsDialog tipsDialog = new TipsDialog(getContext(), "确定" + getContext().getString(R.string.home_category_detail__delete_total_category)+"?") {
                        @Override
                        protected void onConfirm() {
                            super.onConfirm();
                            // Same confirm flow as the single delete above, but it calls
                            // deleteTotalCategory instead.
                            bookShelfFeature.deleteTotalCategory(categoryItem);
                            BookCardDetailController.this.requestDetach();
                        }

                        @Override
                        protected void onCancel() {
                            contentView.setVisibility(View.VISIBLE);
                        }
                    };
                    tipsDialog.show();
                }
            });
            TextView renameCategory = (TextView) findViewById(R.id.book_detail__detail_card__rename_category);
            renameCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rename runs without a confirm dialog and closes the card right after handing
                    // off the category.
                    bookShelfFeature.renameCategory(categoryItem);
                    requestDetach();
                }
            });
        } else if (bookInfo instanceof ShelfBookItem) {
            setContentView(R.layout.book_detail__detail_card__view);
            // Same object as bookInfo, reached through the field and cast once for use in the
            // handlers below.
            final ShelfBookItem bookItem = (ShelfBookItem) mShelfItemInfo;
            final ShelfItemCover coverView = (ShelfItemCover) findViewById(R.id.book_detail__detail_card__cover);
            coverView.setShelfBaseItem(bookInfo);
            TextView titleView = (TextView) findViewById(R.id.book_detail__detail_card__title_view);
            // A blank title leaves whatever text the layout gives the title view.
            if (!TextUtils.isEmpty(bookItem.title)) {
                titleView.setText(bookItem.title);
            }
            TextView authorLabel = (TextView) findViewById(R.id.book_detail__detail_card__author_label);

            if (!TextUtils.isEmpty(((ShelfBookItem) bookInfo).author)) {
                authorLabel.setText(((ShelfBookItem) bookInfo).author);
            } else {
                // With no author, both author views are hidden. The size title then drops its top
                // margin and aligns to the cover's top, so the size row takes the author row's
                // place.
                TextView notLabel = (TextView) findViewById(R.id.book_detail__detail_card__author_title);
                notLabel.setVisibility(View.GONE);
                authorLabel.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((TextView) findViewById(R.id.book_detail__detail_card__size_title)).getLayoutParams();
                layoutParams.topMargin = 0;
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.book_detail__detail_card__cover);
            }

            final TextView progressTextView = (TextView) findViewById(R.id.book_detail__detail_card__progress_label);
            final TextView progressTv = (TextView) findViewById(R.id.book_detail__detail_card__progress_title);
            String unread = getContext().getString(R.string.home_book_common__book_unread__title);
            // A progress of -1 shows the unread string; any other value is rounded to a whole
            // percent, so 42.6 shows as "43%".
            progressTextView.setText(bookItem.progress != -1 ? String.format("%.0f%%", bookItem.progress) : unread);

            // Must run after setContentView, because it looks up the size views in this layout.
            setSizeLabelString();

            TextView formatTextView = (TextView) findViewById(R.id.book_detail__detail_card__format_label);
            String formatLabel;
            // Known format codes map to fixed labels. Any other code falls back to the extension
            // of bookPath, upper-cased with Locale.US, so "a.mobi" still shows "MOBI".
            switch (bookItem.format) {
                case 1:
                    formatLabel = "EPUB";
                    break;
                case 2:
                    formatLabel = "TXT";
                    break;
                case 3:
                    formatLabel = "PDF";
                    break;
                case 4:
                    formatLabel = "漫画";
                    break;
                case 5:
                    formatLabel = "MP4";
                    break;
                case 7:
                    formatLabel = "MOBI";
                    break;
                case 8:
                    formatLabel = "AZW3";
                    break;
                default:
                    String format = PublicFunc.getFileExt(bookItem.bookPath).toUpperCase(Locale.US);
                    switch (format) {
                        case "MOBI":
                            formatLabel = "MOBI";
                            break;
                        case "AZW3":
                            formatLabel = "AZW3";
                            break;
                        default:
                            // An unrecognised extension also hides the progress row, and the label
                            // shows the extension or, if it is empty, the unknown-format string.
                            hiddenProgress(progressTextView, progressTv);
                            formatLabel = TextUtils.isEmpty(format) ? getString(R.string.home_book_detail__unkown_format) : format;
                            break;
                    }
                    break;
            }
            formatTextView.setText(formatLabel);

            TextView authorView = (TextView) findViewById(R.id.book_detail__detail_card__move_label);
            authorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The card is detached before the move starts, which is the reverse of the
                    // order used by rename.
                    requestDetach();
                    bookShelfFeature.moveBook(bookItem);
                }
            });

            TextView showDetauilTextView = (TextView) findViewById(R.id.book_detail__detail_card__show_detail);
            // The store-detail link is shown only when isDkStoreBook is exactly 1.
            if (bookItem.isDkStoreBook != 1) {
                showDetauilTextView.setVisibility(View.GONE);
            } else {
                showDetauilTextView.setVisibility(View.VISIBLE);
            }
            showDetauilTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestDetach();
                    bookShelfFeature.showBookDetail(((ShelfBookItem) bookInfo).bookId);
                }
            });

            TextView downloadTv = (TextView) findViewById(R.id.book_detail__download_btn);
            downloadTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When offline, the tap only shows a toast and leaves the card open, so the
                    // user can retry.
                    if (!NetworkMonitor.get().isNetworkConnected()) {
                        DkToast.makeText(getContext(), getContext().getString(R.string.home_general__network_not_available), Toast.LENGTH_LONG).show();
                        return;
                    }

                    requestDetach();
                    bookShelfFeature.downLoadBook(((ShelfBookItem) bookInfo).bookId);

                }
            });
            // state: 2 downloaded, 0 not downloaded, 1 downloading
            if (((ShelfBookItem) bookInfo).state == 2) {
                // Downloaded and downloading states make the button unclickable; a state outside
                // the three listed keeps the layout's text and clickability.
                downloadTv.setText(getString(R.string.home_book_detail__has_download));
                downloadTv.setClickable(false);
            } else if (((ShelfBookItem) bookInfo).state == 0) {
                downloadTv.setText(R.string.home_book_detail__need_download);
                downloadTv.setClickable(true);
            } else if (((ShelfBookItem) bookInfo).state == 1) {
                downloadTv.setText(R.string.home_book_detail__downloading);
                downloadTv.setClickable(false);
            }


            final View contentView = findViewById(R.id.book_detail__detail_card__content_view);
            TextView deleteBtn = (TextView) findViewById(R.id.book_detail__delete_btn);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    contentView.setVisibility(View.INVISIBLE);
                    TipsDialog deleteDialog = new TipsDialog(getContext(), "确定要删除吗？") {
                        @Override
                        protected void onConfirm() {
                            super.onConfirm();
                            // The card is detached before the deletion is requested.
                            BookCardDetailController.this.requestDetach();
                            // deleteBookByPath takes a list of paths, so this book's path is
                            // wrapped in a one-element list.
                            List<String> bookPaths = new LinkedList<>();
                            bookPaths.add(((ShelfBookItem) bookInfo).bookPath);
                            bookShelfFeature.deleteBookByPath(bookPaths, true);
                        }

                        @Override
                        protected void onCancel() {
                            contentView.setVisibility(View.VISIBLE);
                        }
                    };
                    deleteDialog.show();
                }
            });
        }

        // Both layouts must have a FrameLayout root and a close RelativeLayout. The empty listener
        // makes the root clickable, so taps on the backdrop are consumed and the card closes only
        // through close or an action.
        FrameLayout dimmer = ((FrameLayout) getContentView());
        dimmer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        RelativeLayout closeLayout = (RelativeLayout) findViewById(R.id.book_detail__detail_card__close);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDetach();
            }
        });
    }

    /**
     * Hides both the progress value and its title; the format fallback uses it when the extension
     * is not MOBI or AZW3.
     */
    private void hiddenProgress(TextView progressTextView, TextView progressTv) {
        progressTextView.setVisibility(View.GONE);
        progressTv.setVisibility(View.GONE);
    }

    /**
     * Store books whose local id fails checkBookId hide the size row. Store books with no known
     * size (fileSize of 0 or less) ask StoreService and set the text when the reply arrives. All
     * other books format fileSize directly.
     */
    private void setSizeLabelString() {
        if (!(mShelfItemInfo instanceof ShelfBookItem)) {
            return;
        }
        final ShelfBookItem bookItem = (ShelfBookItem) mShelfItemInfo;
        final TextView sizeView = (TextView) findViewById(R.id.book_detail__detail_card__size_label);
        if (bookItem.isDkStoreBook == 1 && !BookUiUtils.checkBookId(bookItem.bookId.getLocalBookId())) {
            TextView notLabel = (TextView) findViewById(R.id.book_detail__detail_card__size_title);
            notLabel.setVisibility(View.GONE);
            sizeView.setVisibility(View.GONE);
            return;
        }

        if (bookItem.fileSize <= 0 && bookItem.isDkStoreBook == 1) {
            StoreService storeService = new StoreService();
            // The text is set only in the success callback; on error the label keeps its layout
            // text, and the request uses getValidBookId rather than the local id checked above.
            storeService.queryBookDetail(((ShelfBookItem) mShelfItemInfo).bookId.getValidBookId(), false, new StoreService.FetchBookDetailHandler() {
                @Override
                public void onFetchBookDetailOk(BookDetail bookInfo) {
                    sizeView.setText(PublicFunc.changeFileLengthToString(bookInfo.mSize));
                }

                @Override
                public void onFetchBookDetailError(int errorCode, String errString) {

                }

            });

        } else {
            sizeView.setText(PublicFunc.changeFileLengthToString(((ShelfBookItem) mShelfItemInfo).fileSize));
        }
    }
}
