/*
 * Renders the cover area of a shelf entry: one book cover, or up to four small covers for a
 * category, plus a download-progress label on top. setShelfBaseItem resets the label, chooses
 * which image views show, and hands each book to loadCover. loadCover tries an existing local file
 * first, then a network image through Glide, then a cover fetched through ShelfFeature, and
 * otherwise a default drawable from ShelfBookCoverFactory. refreshDownLoadProgress updates the
 * label as a download advances and shares mHideProgressRunnable with setShelfBaseItem, so
 * rebinding or refreshing stops a pending delayed hide. Only the two-argument constructor inflates
 * the child layout that every findViewById here relies on.
 */
package com.evlerio.home.bookshelf;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evlerio.core.net.UriUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;

import java.io.File;

public class ShelfItemCover extends FrameLayout {
    private View mContentView;
    private ShelfBaseItem mShelfBaseItem;
    /**
     * Identity token for the one delayed hide still allowed to act; null when none may.
     */
    private Runnable mHideProgressRunnable;

    /**
     * Width threshold in pixels, compared with the image view's width in loadCover; narrower views
     * request the converted cover URI.
     */
    public static final int MIDDLE_COVER_WITH = 200;

    public ShelfItemCover(Context context) {
        super(context, null);
    }

    public ShelfItemCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without attaching and then added explicitly, so the layout becomes a child of
        // this frame.
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.shelf__common__cover, this, false);
        this.addView(mContentView);
    }

    public void refreshDownLoadProgress(ShelfBookItem shelfBookItem) {
        final TextView progress = (TextView) this.findViewById(R.id.shelf__item__download_progress);
        // Clearing the token first means a hide scheduled by an earlier call finds a different
        // value and does nothing.
        mHideProgressRunnable = null;
        // Other states, and state 2 below 100, leave the label as it was.
        if (shelfBookItem.state == 1) {
            progress.setVisibility(View.VISIBLE);
            if (shelfBookItem.downloadProgress == 0) {
                progress.setText(getContext().getResources().getText(R.string.home_shelf__cell__begin_download));
            } else {
                // The resource string receives the percentage as a long, and the cast drops any
                // fractional part.
                String text = String.format(getContext().getResources().getString(R.string.home_shelf__cell__has_download_percent), (long)shelfBookItem.downloadProgress);
                progress.setText(text);
            }
        } else if (shelfBookItem.state == 0) {
            progress.setVisibility(View.GONE);
        } else if (shelfBookItem.state == 2 &&
                shelfBookItem.downloadProgress == 100) {
            // Shows the finished text, then hides it about two seconds later on the main thread.
            progress.setText(getContext().getResources().getText(R.string.home_shelf__cell__has_download));
            // The captured view is hidden after the delay unless this cover has since been
            // refreshed or bound to another item.
            mHideProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mHideProgressRunnable == this) {
                        progress.setVisibility(GONE);
                    }
                }
            };
            MainThread.runLater(mHideProgressRunnable, 2000);
        }
    }

    public void setShelfBaseItem(ShelfBaseItem shelfBaseItem) {
        setShelfBaseItem(shelfBaseItem, null);
    }

    public void setShelfBaseItem(ShelfBaseItem baseItem, ShelfFeature bookShelfFeaturey) {
        // Without the application instance nothing is rebound, and the views keep showing the
        // previous item.
        if (DkHomeApp.get() == null) {
            return;
        }

        TextView download_progress = (TextView) this.findViewById(R.id.shelf__item__download_progress);
        // Every rebind starts with the progress label hidden and any pending hide cancelled;
        // callers that want progress shown call refreshDownLoadProgress afterwards.
        download_progress.setVisibility(GONE);
        mHideProgressRunnable = null;

        mShelfBaseItem = baseItem;
        ImageView book_cover = (ImageView) this.findViewById(R.id.shelf__cell__book_cover);
        ImageView category_cover_A = (ImageView) this.findViewById(R.id.shelf__item__category_cover_a);
        ImageView category_cover_B = (ImageView) this.findViewById(R.id.shelf__item__category_cover_b);
        ImageView category_cover_C = (ImageView) this.findViewById(R.id.shelf__item__category_cover_c);
        ImageView category_cover_D = (ImageView) this.findViewById(R.id.shelf__item__category_cover_d);
        // Items that are neither books nor categories still replace mShelfBaseItem but leave every
        // image visibility untouched.
        if (mShelfBaseItem instanceof ShelfBookItem) {
            category_cover_A.setVisibility(INVISIBLE);
            category_cover_B.setVisibility(INVISIBLE);
            category_cover_C.setVisibility(INVISIBLE);
            category_cover_D.setVisibility(INVISIBLE);
            book_cover.setVisibility(VISIBLE);

            ShelfBookItem bookInfo = (ShelfBookItem) mShelfBaseItem;
            loadCover(bookInfo, book_cover, bookShelfFeaturey);


        } else if (mShelfBaseItem instanceof ShelfCategoryItem) {
            // All five views are hidden first so slots without a book stay blank; an empty
            // category shows nothing.
            book_cover.setVisibility(INVISIBLE);
            category_cover_A.setVisibility(INVISIBLE);
            category_cover_B.setVisibility(INVISIBLE);
            category_cover_C.setVisibility(INVISIBLE);
            category_cover_D.setVisibility(INVISIBLE);

            ShelfCategoryItem bookShelfCategoryItem = (ShelfCategoryItem) mShelfBaseItem;

            for (ShelfBookItem book : bookShelfCategoryItem.mShelfBookItems) {
                // The slot comes from indexOf, so only positions 0 to 3 are drawn, a fifth book
                // onward is skipped, and a book object listed twice maps again to its first
                // position.
                switch (bookShelfCategoryItem.mShelfBookItems.indexOf(book)) {
                    case 0:
                        category_cover_A.setVisibility(VISIBLE);
                        loadCover(book, category_cover_A, bookShelfFeaturey);
                        break;
                    case 1:
                        category_cover_B.setVisibility(VISIBLE);
                        loadCover(book, category_cover_B, bookShelfFeaturey);
                        break;
                    case 2:
                        category_cover_C.setVisibility(VISIBLE);
                        loadCover(book, category_cover_C, bookShelfFeaturey);
                        break;
                    case 3:
                        category_cover_D.setVisibility(VISIBLE);
                        loadCover(book, category_cover_D, bookShelfFeaturey);
                        break;
                }
            }
        }
    }

    /**
     * Default drawable, used as the Glide error image and as the fallback when no cover source
     * applies.
     */
    public int getDefaultCoverResourceId(final ShelfBookItem bookInfo) {
        return ShelfBookCoverFactory.getCoverResource(bookInfo);
    }

    private void loadCover(final ShelfBookItem bookInfo, final ImageView bookCover, final ShelfFeature bookShelfFeaturey) {
        // Clearing the drawable and cancelling any Glide request on this view keeps a late result
        // for the previously bound book from landing here.
        bookCover.setImageDrawable(null);
        Glide.clear(bookCover);
        //check local cover status;
        String coverUrl = (bookInfo.coverLocalUri == null ? "" : bookInfo.coverLocalUri);
        File coverFile = null;
        Uri coverPath = null;

        // Parse or path failures are swallowed; coverFile then stays null, which routes to the
        // non-local branches below.
        try {
            coverPath = Uri.parse(coverUrl);
            coverFile = new File(coverPath.getPath());
        } catch (Exception e) {
        }
        // The local file is used only when the stored URI is non-empty and its path names an
        // existing file.
        if( TextUtils.isEmpty(coverUrl) || coverFile == null || !coverFile.exists()){
            //不使用本地封面,
            // check online cover;
            if (bookInfo.isDkStoreBook >= 1) {
                String uriStr = (bookInfo.onlineCoverUri == null ? "" : bookInfo.onlineCoverUri);
                Uri uri = null;
                // 控件较窄时使用中等封面
                if (MIDDLE_COVER_WITH > bookCover.getWidth()) {
                    uriStr = UriUtils.convertCoverUri(uriStr);
                }

                uri = Uri.parse(uriStr);

                // SOURCE caches the downloaded original on disk; the shared placeholder shows
                // while loading and the book's default cover on error.
                Glide.with(getContext())
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.general__shared__default_cover)
                        .error(getDefaultCoverResourceId(bookInfo))
                        .listener(new RequestListener<Uri, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // 失败后不走磁盘缓存重新加载
                                Glide.with(getContext())
                                        .load(model)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .placeholder(R.drawable.general__shared__default_cover)
                                        .error(getDefaultCoverResourceId(bookInfo))
                                        .into(bookCover);
                                // Returning false lets Glide still apply the error drawable to
                                // this target while the retry runs.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(bookCover);


            } else if (bookInfo.format == 6) {
                // A format 6 book with no usable local cover that is not a store book gets its
                // default drawable directly.
                bookCover.setImageResource(getDefaultCoverResourceId(bookInfo));

            } else if (bookShelfFeaturey != null && bookInfo.state == 2 &&
                    bookInfo.format != 2) {
                // 通过Feature加载书籍封面
                bookShelfFeaturey.loadBookCover(bookInfo.bookId, new ParamRunnable<String>() {
                    @Override
                    public void run(String coverPath) {
                        File coverFile = null;
                        Uri coverUri = null;
                        try {
                            coverUri = Uri.parse(coverPath);
                            coverFile = new File(coverUri.getPath());
                        } catch (Exception e) {
                        }
                        // The callback path is parsed the same way as the local URI above, and the
                        // image goes into the view captured when the request was made.
                        Glide.with(getContext()).load(coverFile).into(bookCover);
                    }
                });
            } else {
                bookCover.setImageResource(getDefaultCoverResourceId(bookInfo));
            }
        }else{
            Glide.with(getContext()).load(coverFile).into(bookCover);
        }
    }
}
