/*
 * Shows favorite books as a one-column, paged list whose rows come from an injected
 * UserFavoriteLoader, nine at a time. mData is shared by the adapter, the loader callbacks and the
 * click handlers. Loads append to it, the adapter's clear hook empties it, and a confirmed
 * unfavorite removes one entry. The first activation loads from offset 0, and each later page
 * starts at the current mData size. An invalid account offers the login page and closes the scene
 * either way.
 */
package com.evlerio.home.domain.favorite;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.common.ui.ErrorView;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.home.store.StoreDetailController;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.common.ui.TipsDialog;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;

import java.util.LinkedList;
import java.util.List;

public class FavoriteHomeScene extends Scene<SimpleHeader> {

    /**
     * Page size passed to the loader. With 9, the first page covers offsets 0 to 8, and the next
     * request starts at 9 once all nine have arrived.
     */
    private static final int SUGGEST_COUNT = 9;

    private final DkWebListView mListView;
    /**
     * Rows shown by the adapter in load order; a list position maps directly to an index here.
     */
    private final List<FavoriteRender> mData = new LinkedList<>();

    private final UserFavoriteLoader mLoader;
    private final FavoriteListAdapter mAdapter;

    /**
     * Builds the whole view tree up front: the list with its click and long-press handlers, the
     * adapter, and a ListPager wrapping the list inside a full-size layout. Loading starts on
     * first activation, not here.
     */
    public FavoriteHomeScene(ManagedContextBase context, SceneContext sceneContext, UserFavoriteLoader loader) {
        super(context, sceneContext);
        this.mLoader = loader;
        mListView = new DkWebListView(getContext());
        mListView.setNumColumns(1);
        mListView.setBackgroundColor(getContext().getResources().getColor(R.color.home_general__grey__c1));
        mListView.setOnItemClickListener((HatGridView.OnItemClickListener) (parent, view, position) -> {
            // A click at a position not backed by a loaded row is ignored, so mData.get cannot
            // throw IndexOutOfBoundsException.
            if (mData.size() <= position) {
                return;
            }
            // The detail controller is keyed by the row's source id and pushed through
            // DkHomeFeature.
            StoreDetailController controller = new StoreDetailController(getContext(), mData.get(position).getData().getSourceId());
            getContext().queryFeature(DkHomeFeature.class).pushController(controller);
        });
        mListView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(HatGridView parent, View view, final int position) {
                // Nothing changes until the user confirms. The row is removed only after
                // StoreService reports that the favorite state was cleared, so an error callback
                // leaves the list as it was.
                new TipsDialog(getContext(), "确认删除吗？") {
                    @Override
                    protected void onConfirm() {
                        StoreService service = new StoreService();
                        service.updateBookFavState(mData.get(position).getData().getSourceId(), false, new StoreService.UpdateBookFavStateHandler() {
                            @Override
                            public void onUpdateBookFavStateOk() {
                                // Removing the row locally keeps the list in step with the server
                                // without reloading it.
                                mData.remove(position);
                                mAdapter.notifyItemsChanged();
                            }

                            @Override
                            public void onUpdateBookFavStateError(String error) {

                            }
                        });
                    }
                }.show();
            }
        });
        mAdapter = new FavoriteListAdapter();
        mListView.setAdapter(mAdapter);
        ListPager pager = new ListPager(getContext());
        pager.setListView(mListView);
        RelativeLayout mLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = -1;
        mLayout.addView(pager, layoutParams);

        setContentView(mLayout);
        // The navigation bar is set up only when EInkUtils reports support for it.
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(mLayout);
        }
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText("想读");
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }

    @Override
    protected void onActive(boolean isFirst) {
        super.onActive(isFirst);
        if (isFirst) {
            loadFavorite(0);
        }
    }

    /**
     * Asks the loader for SUGGEST_COUNT rows starting at startIndex and appends whatever arrives.
     * Callers must pass the current row count, or rows will repeat or be skipped. The adapter
     * learns the outcome through notifyLoadingDone or notifyLoadingError.
     */
    private void loadFavorite(int startIndex) {
        mLoader.onLoadUserFavorite(startIndex, SUGGEST_COUNT, new UserFavoriteLoader.Callback() {
            @Override
            public void onLoaded(List<FavoriteRender> data, boolean hasMore) {
                mData.addAll(data);
                // hasMore tells the adapter whether to ask for another page later.
                mAdapter.notifyLoadingDone(hasMore);
            }

            @Override
            public void onAccountInvalid() {
                // Both buttons close the scene; confirming also routes to the login page, which
                // needs the activity cast to ManagedActivity.
                new TipsDialog(getContext(), "还未登录账号,是否前往登录页面？") {
                    @Override
                    protected void onConfirm() {
                        super.onConfirm();
                        FavoriteHomeScene.this.exit();
                        RouteUtils.routeToLogin((ManagedActivity) getActivity());

                    }

                    @Override
                    protected void onCancel() {
                        super.onCancel();
                        FavoriteHomeScene.this.exit();
                    }
                }.show();
            }

            @Override
            public void onFail() {
                mAdapter.notifyLoadingError();
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Supplies favorite rows by offset and count and reports the outcome through Callback; this
     * scene takes no action in onComplete.
     */
    public interface UserFavoriteLoader {
        void onLoadUserFavorite(int startIndex, int count, Callback callback);

        interface Callback {
            void onLoaded(List<FavoriteRender> data, boolean hasMore);

            void onAccountInvalid();

            void onFail();

            void onComplete();
        }
    }

    /**
     * One row's content: onRender fills the row views, and getData exposes the book whose source
     * id drives both the detail page and unfavoriting. Both methods are package-private, so
     * concrete subclasses must live in this package.
     */
    public static abstract class FavoriteRender {
        abstract void onRender(ViewHolder holder);

        abstract DkStoreBook getData();
    }

    /**
     * Bundle of a row's views handed to FavoriteRender.onRender. A new one is built on every bind
     * rather than stored on the row view.
     */
    public class ViewHolder {

        private final ImageView mCover;
        private final TextView mTitle;
        private final TextView mAuthor;
        private final TextView mRating;
        private final TextView mTime;
        private final TextView mOldPrice;
        private final TextView mNewPrice;

        public ViewHolder(ImageView cover, TextView title, TextView author, TextView rating, TextView time, TextView oldPrice, TextView newPrice) {
            this.mCover = cover;
            this.mTitle = title;
            this.mAuthor = author;
            this.mRating = rating;
            this.mTime = time;
            this.mOldPrice = oldPrice;
            this.mNewPrice = newPrice;
        }

        public ImageView getCover() {
            return mCover;
        }

        public TextView getTitle() {
            return mTitle;
        }

        public TextView getAuthor() {
            return mAuthor;
        }

        public TextView getRating() {
            return mRating;
        }

        public TextView getTime() {
            return mTime;
        }

        public TextView getOldPrice() {
            return mOldPrice;
        }

        public TextView getNewPrice() {
            return mNewPrice;
        }
    }

    /**
     * Adapter backed directly by mData. It maps clearing to mData.clear, loading more to a request
     * after the last row, and it builds the item, loading, empty and error views.
     */
    private class FavoriteListAdapter extends DkWebListView.ListAdapter {

        @Override
        protected void onClearAllItems() {
            mData.clear();
        }

        @Override
        protected void onLoadMoreItems(int startPosition) {
            // startPosition is ignored and mData.size() is used as the offset; after two full
            // pages of 9, this requests offset 18.
            loadFavorite(mData.size());
        }

        @Override
        protected boolean onLoadItemUpdates() {
            return super.onLoadItemUpdates();
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; otherwise it inflates a new row without
            // attaching it to parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(FavoriteHomeScene.this.getContext()).inflate(R.layout.favorite__home__list_item, parent, false);
            }
            ImageView itemImg = convertView.findViewById(R.id.favorite__home__item_img);
            TextView itemTitle = convertView.findViewById(R.id.favorite__home__item_title);
            TextView itemAuthor = convertView.findViewById(R.id.favorite__home__item_author);
            TextView itemRating = convertView.findViewById(R.id.favorite__home__item_rating);
            TextView itemTime = convertView.findViewById(R.id.favorite__home__item_time);
            TextView itemOldPrice = convertView.findViewById(R.id.favorite__home__item_old_price);
            TextView itemNewPrice = convertView.findViewById(R.id.favorite__home__item_new_price);
            View itemDivider = convertView.findViewById(R.id.favorite__home__item_divider);
            // The divider is hidden on the first row only, so no line shows above the top item.
            itemDivider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            ViewHolder holder = new ViewHolder(itemImg, itemTitle, itemAuthor, itemRating, itemTime, itemOldPrice, itemNewPrice);
            // Each mData entry is a FavoriteRender, and it fills in this row's views.
            FavoriteRender render = (FavoriteRender) getItem(position);
            render.onRender(holder);
            return convertView;
        }

        @Override
        public View getLoadingView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            // Inflates a fresh loading view on every call, ignoring convertView, and starts the
            // frame animation set as its background.
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.general__loading_view, parent, false);
            View animatedDraw = layout.findViewById(R.id.general__loading_animation__view);
            AnimationDrawable animation = (AnimationDrawable) FavoriteHomeScene.this.getResources().getDrawable(R.drawable.general__loading__animation);
            animatedDraw.setBackground(animation);
            animation.start();
            return layout;
        }

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            // A new empty view is inflated on each call.
            return LayoutInflater.from(FavoriteHomeScene.this.getContext()).inflate(R.layout.common__empty__view, parent, false);
        }

        @Override
        public View getErrorView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            // A recycled ErrorView is returned as is, because its refresh click listener, which
            // calls mListView.refresh(true), was attached when it was created.
            if (convertView instanceof ErrorView) {
                return convertView;
            }
            ErrorView errorView = new ErrorView(FavoriteHomeScene.this.getContext());
            errorView.getRefreshView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListView.refresh(true);
                }
            });
            return errorView;
        }
    }
}
