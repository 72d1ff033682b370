/*
 * Base holder for store feed rows, able to host content inflated on a background thread inside an
 * AsyncContentContainer. Bind, recycle, attach, detach, visible and invisible first record their
 * state in flags, then run the matching protected hook only once content exists. Binds issued
 * before inflation are queued and run in order when it finishes, after which attach and visibility
 * are replayed from the flags. The holder also turns a row click into a store navigation by item
 * type and records tracking when a destination link results.
 */
package com.evlerio.reader.ui.store.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.BasicInflater;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.ui.general.recyclerview.ViewHolderVisibilityChangedListener;
import com.evlerio.reader.ui.store.GroupStyle;
import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.NormalAdItem;
import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.store.R;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder implements ViewHolderVisibilityChangedListener {
    protected Context mContext;
    protected T mData;
    protected View mRootView;
    /**
     * These flags are set at once by the notify methods, even before inflation; the container
     * reads mAttached and mVisible afterwards to replay the hooks that were skipped.
     */
    protected boolean mRecycled = false;
    protected boolean mAttached = false;
    protected boolean mVisible = false;

    /**
     * Shared by the adapter delegate through updateRealItemList; getRealItem indexes it by adapter
     * position.
     */
    protected List<FeedItem> mRealItemList;

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);

        mRootView = itemView;
        mContext = itemView.getContext();

        // enableClick is called from this constructor, so an override runs before the subclass's
        // own field initializers and must not depend on them.
        if (enableClick()) {
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first matching type wins, so AdItem is checked before the book types;
                    // data matching none of these types ignores the click.
                    if (mData instanceof AdItem) {
                        onAdClick((AdItem) mData);
                    } else if (mData instanceof AudioBookItem) {
                        onAudioBookClick((AudioBookItem) mData);
                    } else if (mData instanceof ComicBookItem) {
                        onComicBookClick((ComicBookItem) mData);
                    } else if (mData instanceof BookInfoItem) {
                        onBookClick((BookInfoItem) mData);
                    } else if (mData instanceof FictionItem) {
                        onFictionClick((BookItem) mData);
                    }
                }
            });
        }

        // Linking the container back to this holder lets it replay attach and visibility once its
        // content arrives.
        if (itemView instanceof AsyncContentContainer) {
            AsyncContentContainer asyncContentContainer = (AsyncContentContainer) itemView;
            asyncContentContainer.mOwner = this;
        }
    }

    public final void bindView(final T data) {
        mData = data;
        // Cleared so a holder reused after recycling can bind again.
        mRecycled = false;
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                // Skips a stale bind: if bindView(A) is queued and then bindView(B) before
                // inflation ends, A's runnable sees mData is B and returns, so only B is bound; a
                // recycle in between also cancels it.
                if (mData != data || mRecycled) {
                    return;
                }
                onBindView(data);
            }
        });
    }

    public final void notifyViewRecycled() {
        // Recycling is expected only after detach, so the debugger asserts the holder is not
        // attached.
        Debugger.get().assertFalse(mAttached);
        mRecycled = true;
        mVisible = false;
        // Before inflation the hook is dropped, not queued; the flags alone record the change, and
        // the container later replays only attach and visibility.
        if (!isViewInflated()) {
            return;
        }
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                onViewRecycled();
            }
        });
    }

    public final void notifyViewAttachedToWindow() {
        mAttached = true;
        // When content is not inflated yet, the container's completion callback calls this method
        // again if the holder is still bound and attached.
        if (!isViewInflated()) {
            return;
        }
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                onViewAttachedToWindow();
            }
        });
    }

    public final void notifyViewDetachedFromWindow() {
        mAttached = false;
        mVisible = false;
        if (!isViewInflated()) {
            return;
        }
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                onViewDetachedFromWindow();
            }
        });
    }

    @Override
    public final void onVisible() {
        mVisible = true;
        // Skipped until inflation; the container calls onViewVisible afterwards if mVisible is
        // still true.
        if (!isViewInflated()) {
            return;
        }
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                onViewVisible();
            }
        });
    }

    @Override
    public final void onInvisible() {
        mVisible = false;
        if (!isViewInflated()) {
            return;
        }
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                onViewInvisible();
            }
        });
    }

    /**
     * Chooses a destination in order: the diversion app link if it opens an app, else the
     * diversion web link, else the default banner behavior for the ad's type and id. For example,
     * if the app link fails to open and the web link is empty, destLink becomes null and
     * doBannerBehavior supplies the link.
     */
    protected void onAdClick(AdItem ad) {
        String destLink = null;
        if (ad.hasDiversion(mContext)) {
            destLink = ad.getDversionAppUrl(mContext);
            if (TextUtils.isEmpty(destLink) ||
                    !StoreUtils.get().tryOpenApp(
                            mContext,
                            destLink)) {
                if (!TextUtils.isEmpty(ad.getDiversionH5Url())) {
                    destLink = ad.getDiversionH5Url();
                    StoreUtils.get().openOutLink(
                            ManagedContext.of(mContext),
                            destLink);
                } else {
                    destLink = null;
                }
            }
        }

        if (destLink == null) {
            destLink = StoreUtils.get().doBannerBehavior(
                    ManagedContext.of(mContext),
                    ad.type,
                    ad.id,
                    ad.getClickTrack(),
                    ad.title);
        }

        // Goto and click are tracked only when some destination link resulted.
        if (!TextUtils.isEmpty(destLink)) {
            TrackUtils.trackGoto(ad, destLink);
            TrackUtils.trackClick(ad);
        }
    }

    protected void onNormalAdClick(NormalAdItem adItem) {
        String destLink = StoreUtils.get().openNormalAdLink(
                ManagedContext.of(mContext),
                adItem.getActionUrl(),
                adItem.getClickTrack());

        if (!TextUtils.isEmpty(destLink)) {
            TrackUtils.trackGoto(adItem, destLink);
            TrackUtils.trackClick(adItem);
        }
    }

    /**
     * Audio, group, comic and book clicks follow the same pattern: open the detail screen, then
     * track goto and click only on a non-empty link.
     */
    protected void onAudioBookClick(AudioBookItem item) {
        String destLink = StoreUtils.get().openAudioDetail(
                ManagedContext.of(mContext),
                String.valueOf(item.id),
                item.getClickTrack());

        if (!TextUtils.isEmpty(destLink)) {
            TrackUtils.trackGoto(item, destLink);
            TrackUtils.trackClick(item);
        }
    }

    protected void onGroupInfoClick(GroupItem item) {
        String destLink = StoreUtils.get().openGroupInfo(
                ManagedContext.of(mContext),
                item);

        if (!TextUtils.isEmpty(destLink)) {
            TrackUtils.trackGoto(item, destLink);
            TrackUtils.trackClick(item);
        }
    }

    protected void onComicBookClick(ComicBookItem item) {
        String destLink;
        destLink = StoreUtils.get().openComicDetail(
                ManagedContext.of(mContext),
                String.valueOf(item.id),
                item.getClickTrack());

        if (!TextUtils.isEmpty(destLink)) {
            TrackUtils.trackGoto(item, destLink);
            TrackUtils.trackClick(item);
        }
    }

    protected void onBookClick(BookInfoItem item) {
        String destLink;
        destLink = StoreUtils.get().openBookDetail(
                ManagedContext.of(mContext),
                String.valueOf(item.id),
                item.getClickTrack());

        if (!TextUtils.isEmpty(destLink)) {
            TrackUtils.trackGoto(item, destLink);
            TrackUtils.trackClick(item);
        }
    }

    protected void onFictionClick(BookItem item) {
        String destLink;
        destLink = StoreUtils.get().openFictionDetail(
                ManagedContext.of(mContext),
                item,
                item.getClickTrack());

        // Here the click is tracked even when no destination link comes back; only goto depends on
        // the link.
        TrackUtils.trackClick(item);
        if (!TextUtils.isEmpty(destLink)) {
            TrackUtils.trackGoto(item, destLink);
        }
    }

    /**
     * Off by default, so no row click listener is installed unless a subclass returns true.
     */
    protected boolean enableClick() {
        return false;
    }


    /**
     * A null view is ignored; empty or null text hides the view with GONE, so it takes no space.
     */
    protected void bindHideableTextView(String text, TextView view) {
        if (view == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    public void updateRealItemList(List<FeedItem> itemList) {
        mRealItemList = itemList;
    }

    /**
     * Unchecked cast of the shared list entry at this holder's adapter position; it needs
     * updateRealItemList to have run and a valid position, since NO_POSITION (-1) makes get throw.
     */
    protected T getRealItem() {
        return (T) mRealItemList.get(getAdapterPosition());
    }

    /**
     * Stores the data again and applies a background by group style, only when the data is a
     * FeedItem and item backgrounds are enabled.
     */
    protected void onBindView(final T data) {
        mData = data;

        if (mData instanceof FeedItem) {
            if (StoreUtils.get().hasItemBackground()) {
                setStyle((FeedItem) mData);
            }
        }
    }

    protected void onViewRecycled() {
    }

    protected void onViewAttachedToWindow() {
    }

    protected void onViewDetachedFromWindow() {

    }

    protected void onViewVisible() {
    }

    protected void onViewInvisible() {
    }

    /**
     * Plain item views count as inflated at once; an async container counts only after its content
     * view is added.
     */
    protected boolean isViewInflated() {
        if (itemView instanceof AsyncContentContainer) {
            AsyncContentContainer asyncContentContainer = (AsyncContentContainer) itemView;
            return asyncContentContainer.mContentView != null;
        }

        return true;
    }

    /**
     * Runs immediately for plain views; for async containers the container queues or runs it, so
     * callers must not assume it has run on return.
     */
    protected void runAfterViewInflated(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        if (itemView instanceof AsyncContentContainer) {
            AsyncContentContainer asyncContentContainer = (AsyncContentContainer) itemView;
            asyncContentContainer.runAfterContentInflated(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * For async containers this returns the content view, which is null before inflation, so
     * backgrounds go on the content rather than the empty container.
     */
    protected View getView() {
        if (itemView instanceof AsyncContentContainer) {
            AsyncContentContainer asyncContentContainer = (AsyncContentContainer) itemView;
            return asyncContentContainer.getContentView();
        }

        return itemView;
    }

    /**
     * Picks a card background from the item's place in its group (HEAD, BODY, TAIL or WHOLE); any
     * other style leaves the background unchanged.
     */
    private void setStyle(FeedItem feedItem) {
        GroupStyle groupStyle = feedItem.getGroupStyle();
        switch (groupStyle) {
            case BODY:
                getView().setBackgroundResource(R.drawable.store__shared_corner_center_card_bg);
                break;

            case HEAD:
                getView().setBackgroundResource(R.drawable.store__shared_corner_top_card_bg);
                break;

            case WHOLE:
                getView().setBackgroundResource(R.drawable.store__shared_corner_card_bg);
                break;

            case TAIL:
                getView().setBackgroundResource(R.drawable.store__shared_corner_bottom_card_bg);
                break;

            default:
                break;
        }
    }

    /**
     * FrameLayout that inflates its real content off the main thread and queues work until that
     * content is attached.
     */
    public static class AsyncContentContainer extends FrameLayout {
        private View mContentView;
        private BaseViewHolder mOwner = null;
        private final LinkedList<Runnable> mPendingRunnables = new LinkedList<>();

        public AsyncContentContainer(final ViewGroup parent, final int contentResId) {
            super(parent.getContext());
            // The container draws nothing of its own, spans the parent's width and wraps its
            // content's height.
            setWillNotDraw(true);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Inflation runs on a pooled queue named after this class; adding the view, setting
            // mContentView and draining queued work are then posted to the main thread.
            PooledThread.runInQueue(new Runnable() {
                @Override
                public void run() {
                    final View view = new PrivateInflator(getContext()).inflate(contentResId, AsyncContentContainer.this, false);
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            addView(view);
                            // Set after addView, so queued runnables that look up views find them
                            // in the container.
                            mContentView = view;
                            // This replay is appended after any queued binds, so the data is bound
                            // before the attach and visible hooks run again.
                            runAfterContentInflated(new Runnable() {
                                @Override
                                public void run() {
                                    // 通知父组件“可以”恢复内部的状态
                                    if (mOwner == null
                                            || mOwner.mData == null
                                            || !mOwner.mAttached) {
                                        return;
                                    }

                                    mOwner.notifyViewAttachedToWindow();

                                    if (mOwner.mVisible) {
                                        mOwner.onViewVisible();
                                    }
                                }
                            });
                        }
                    });
                }
            }, getClass().getName());
        }

        public View getContentView() {
            return mContentView;
        }

        /**
         * Before inflation each runnable waits in FIFO order; afterwards the new one is appended
         * and the queue drained, so earlier work runs first and runnables added during the drain
         * also run.
         */
        public void runAfterContentInflated(Runnable runnable) {
            if (mContentView == null) {
                mPendingRunnables.add(runnable);
                return;
            }

            mPendingRunnables.add(runnable);
            while (!mPendingRunnables.isEmpty()) {
                Runnable r = mPendingRunnables.pollFirst();
                if (r != null) {
                    r.run();
                }
            }
        }

        /**
         * Inflater whose clones keep this type, so nested inflation for the background layout
         * still uses it.
         */
        protected static class PrivateInflator extends BasicInflater {
            protected PrivateInflator(Context context) {
                super(context);
            }

            @Override
            public LayoutInflater cloneInContext(Context newContext) {
                return new PrivateInflator(newContext);
            }
        }
    }
}
