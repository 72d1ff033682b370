/*
 * Rotates announcement titles in a TextSwitcher, moving to the next entry every TIME_DELAY
 * milliseconds while the row is visible. onBindView restarts at the first title. Becoming visible
 * posts a delayed callback on the switcher's own Handler. Each callback advances the index,
 * rebinds the text, reposts itself and records an exposure. Becoming invisible or detaching
 * removes the pending callback, and mIsScrolling stops a second start from posting a duplicate
 * chain. When this holder sits inside a group row, the parent holder's adapter position is used to
 * find the real feed item.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.data.AnnounceItem;
import com.evlerio.reader.ui.store.fiction.data.GroupAnnounceItem;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.store.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 公告标题轮播
 */
public class AnnounceViewHolder extends BaseViewHolder<AnnounceItem> {


    /**
     * Number of entries in the bound list, used by bindTxtView to wrap the index.
     */
    private int mSize;
    /**
     * Index of the title on screen; showNext raises it without a limit and bindTxtView folds it
     * back into range.
     */
    private int mCurrent;

    /**
     * Milliseconds between title changes.
     */
    private static final int TIME_DELAY = 3500;
    private TextSwitcher mTextSwitcher;
    private TextChangeRunnable mChangeRunnable;
    /**
     * True from startScroll until stopScroll, so repeated visibility events do not queue a second
     * change chain.
     */
    private boolean mIsScrolling = false;

    /**
     * When set, this holder is embedded in another row, and that row's adapter position replaces
     * this holder's own in getRealItem.
     */
    private RecyclerView.ViewHolder mParentHolder;
    private AdItem mAdItem;

    public AnnounceViewHolder(@NonNull View itemView, final @LayoutRes int announceItemLayout) {
        super(itemView);

        // The switcher is looked up only once the layout exists. The factory inflates the
        // per-title layout each time the switcher needs a child view.
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mTextSwitcher = itemView.findViewById(R.id.store__feed_announce);
                mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

                    @Override
                    public View makeView() {
                        return LayoutInflater.from(mContext).inflate(announceItemLayout, null);
                    }
                });
            }
        });
    }

    public void setParentHolder(RecyclerView.ViewHolder mParentHolder) {
        this.mParentHolder = mParentHolder;
    }

    @Override
    public void onBindView(AnnounceItem item) {
        super.onBindView(item);
        // An empty list hides the whole row and leaves mSize and mCurrent unchanged.
        if (item.mItemList.size() == 0){
            mRootView.setVisibility(View.GONE);
        }else {
            mRootView.setVisibility(View.VISIBLE);
            mSize = item.mItemList.size();
            // Every bind restarts from the first title.
            mCurrent = 0;
            bindTxtView();
        }
    }

    private void bindTxtView(){
        //防止数据变化使得进度超过最大值
        mCurrent = mCurrent % mSize;
        // With 3 entries, a showNext that raises mCurrent to 3 gives 3 % 3 = 0 here, so the first
        // title comes back.
        mAdItem = mData.mItemList.get(mCurrent);
        // A null or empty title is shown as blank text.
        mTextSwitcher.setText(TextUtils.isEmpty(mAdItem.title) ? "" : mAdItem.title);

    }

    private void startScroll() {
        // Already running, so posting again would double the change rate.
        if (mIsScrolling) {
            return;
        }
        // One runnable is created and reused, so removeCallbacks in stopScroll removes the same
        // instance that was posted.
        if (null == mChangeRunnable) {
            mChangeRunnable = new TextChangeRunnable(this);
        }
        // The Handler can be null before the switcher is attached to a window; then nothing is
        // posted, but the flag is still set.
        final Handler handler = mTextSwitcher.getHandler();
        if (null != handler) {
            handler.postDelayed(mChangeRunnable, TIME_DELAY);
        }
        mIsScrolling = true;
    }

    /**
     * Removes the pending change and clears the flag, so a later startScroll can post again.
     */
    private void stopScroll() {
        final Handler handler = mTextSwitcher.getHandler();
        if (null != handler && null != mChangeRunnable) {
            handler.removeCallbacks(mChangeRunnable);
        }
        mIsScrolling = false;
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();
        stopScroll();
    }

    @Override
    protected void onViewVisible() {
        startScroll();
        track();
    }


    @Override
    protected void onViewInvisible() {
        stopScroll();
    }

    @Override
    protected AnnounceItem getRealItem() {
        // Inside a group row this holder is created by hand rather than by the adapter, so the
        // position comes from the parent. A GroupAnnounceItem yields its announceItem, a plain
        // AnnounceItem yields itself, and any other type yields null.
        FeedItem item = mRealItemList.get(mParentHolder != null ? mParentHolder.getAdapterPosition() : getAdapterPosition());
        if (item instanceof GroupAnnounceItem) {
            return ((GroupAnnounceItem) item).announceItem;
        } else if (item instanceof AnnounceItem) {
            return ((AnnounceItem) item);
        }
        return null;
    }


    private void track() {
        if (getRealItem() != null) {
            // Reports exposure for the entry at mCurrent in the real item's list.
            TrackUtils.trackExposure(getRealItem().mItemList.get(mCurrent));
        }
    }

    /**
     * Keeps the holder only weakly, so a posted callback does not hold it in memory; once it is
     * collected, run does nothing.
     */
    static class TextChangeRunnable implements Runnable {

        private final WeakReference<AnnounceViewHolder> reference;

        TextChangeRunnable(AnnounceViewHolder switcher) {
            reference = new WeakReference<>(switcher);
        }

        @Override
        public void run() {
            final AnnounceViewHolder strategy = reference.get();
            if (null == strategy) {
                return;
            }
            strategy.showNext();
        }
    }

    private void showNext() {
        // The order matters: show the next title, repost the same runnable for the following step,
        // then record the new title's exposure. The chain continues until stopScroll removes it.
        mCurrent++;
        bindTxtView();
        Handler handler = mTextSwitcher.getHandler();
        if (handler != null) {
            handler.postDelayed(mChangeRunnable, TIME_DELAY);
        }
        track();
    }
}
