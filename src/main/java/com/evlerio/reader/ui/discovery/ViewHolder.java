/*
 * Builds and binds the holders of the discovery RecyclerView. create picks a DiscoveryRes from the
 * view type and lets it build the holder. Each holder subclass registers ViewRender objects in its
 * constructor, and setItem runs them in order on every bind, retags the view's log id and logs an
 * exposure once per item. Clicks open a book, a web page for title items or, for feed holders, the
 * feed's discovery page. The subclasses differ only in which renderers they register and how those
 * are configured.
 */
package com.evlerio.reader.ui.discovery;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.discovery.render.BookNameRender;
import com.evlerio.reader.ui.discovery.render.CategoryRender;
import com.evlerio.reader.ui.discovery.render.CoverListRender;
import com.evlerio.reader.ui.discovery.render.TextRender;
import com.evlerio.reader.ui.discovery.render.TitleRender;
import com.evlerio.reader.ui.discovery.render.ViewRender;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.surfing.newbie.CustomRatingBar;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewHolder {

    /**
     * Any view type at or past the number of DiscoveryRes values falls back to the first value;
     * with five values, for example, type 7 becomes 0.
     */
    public static ViewHolderBase create(int viewType, ManagedContext context, LayoutInflater inflater, ViewGroup parent) {
        // 避免出现指定类型之外的类型，加上保护措施
        int type = viewType >= DiscoveryRes.values().length ? 0 : viewType;
        return DiscoveryRes.values()[type].generateViewHolder(context, inflater, parent);
    }

    /**
     * Base holder that listens for clicks on its whole item view and keeps the bound item together
     * with the renderers applied to it.
     */
    static abstract class ViewHolderBase extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ManagedContext mContext;
        DiscoveryItem mItem;
        /**
         * Renderers run in the order they were added, on each setItem.
         */
        private List<ViewRender> mViewRenderList;

        ViewHolderBase(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mViewRenderList = new ArrayList<>();
        }

        /**
         * Appends renderers; each subclass shown calls it from its constructor.
         */
        void addViewRender(ViewRender... supper) {
            mViewRenderList.addAll(Arrays.asList(supper));
        }

        /**
         * The context must be set before a click, since onClick uses it to show toasts and open
         * pages.
         */
        public void setContext(ManagedContext context) {
            this.mContext = context;
        }

        public ManagedContext getContext() {
            return mContext;
        }

        public void setItem(DiscoveryItem item) {
            // 为复用View做好标签刷新的准备工作
            this.mItem = item;
            // Every renderer redraws from the new item, overwriting what a recycled view showed
            // for its previous item.
            for (ViewRender viewRender : mViewRenderList) {
                viewRender.render(item);
            }
            DiscoveryRes type = item.getDiscoveryType();

            // 让logID跟随DiscoveryItem的类型切换
            type.fixLogId(this.itemView);
            // The exposure flag lives on the item, not on the view, so binding the same item again
            // after scrolling back does not log it twice.
            if (!item.isExposure()) {
                try {
                    // The payload holds the type, plus feed_id for feeds or book_id for every
                    // other type.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", type.getType());
                    if(type == DiscoveryRes.FEED){
                        jsonObject.put("feed_id", item.getFeedId());
                    }else{
                        jsonObject.put("book_id", item.getBookId());
                    }
                    AutoLogManager.get().onView("discovery__item_exposure", jsonObject.toString());
                } catch (JSONException e) {
                }
                // The item is marked exposed even when building the JSON failed, so a failed log
                // is not retried.
                item.setExposure(true);
            }
        }

        @Override
        public void onClick(View v) {
            // Items without a book id only show an error toast.
            if (!TextUtils.isEmpty(mItem.getBookId())) {
                if (TextUtils.equals(mItem.getType(), "title")) {
                    // Title items open a web page built from the book id, the first cover (or an
                    // empty string when there is none), the title and the ad id, and push it as a
                    // page instead of opening a book.
                    String coverUri = mItem.getCoverList().isEmpty() ? "" : mItem.getCoverList().get(0);
                    String url = DkServerUriConfig.get().
                            getDiscoveryTitleItemH5Uri(mItem.getBookId(), coverUri, mItem.getTitle(), mItem.getAdId());
                    StorePageController page = StorePageController.createWebPage(mContext);
                    page.loadUrl(url);
                    mContext.queryFeature(ReaderFeature.class).pushPageSmoothly(page, null);
                    return;
                } else {
                    // All other items open the book at its start anchor.
                    mContext.queryFeature(ReaderFeature.class).openBook(mItem.getBookId(), mItem.getStartAnchor());
                }
            } else {
                DkToast.makeText(mContext, R.string.discovery__error__open_book, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Feed cards show the title, covers, user name and collect info, and open by feed id instead
     * of book id.
     */
    public static class FeedViewHolder extends ViewHolderBase{

        public FeedViewHolder(View itemView) {
            super(itemView);
            addViewRender(
                    new TitleRender(itemView, true),
                    new CoverListRender(itemView, true),
                    new TextRender(itemView, R.id.discovery__list_item__user_name) {
                        @Override
                        protected String getText(DiscoveryItem item) {
                            return item.getUserName();
                        }
                    },
                    new TextRender(itemView, R.id.discovery__list_item__collect) {
                        @Override
                        protected String getText(DiscoveryItem item) {
                            return item.getCollectInfo();
                        }
                    }
            );
        }

        @Override
        public void onClick(View view) {
            // With no feed id, only an error toast is shown.
            if (!TextUtils.isEmpty(mItem.getFeedId())){
                mContext.queryFeature(ReaderFeature.class)
                    .pushPage(WebPageHelper.createDiscoveryPage(mContext, mItem.getFeedId()));
            } else {
                DkToast.makeText(mContext,
                        mContext.getString(R.string.discovery__error__open_feed), Toast.LENGTH_SHORT).show();
            }
        }

    }

    public static class IdeaViewHolder extends ViewHolderBase{

        public IdeaViewHolder(View itemView) {
            super(itemView);
            addViewRender(
                    new TitleRender(itemView, true),
                    new CoverListRender(itemView, false),
                    new ExcerptViewRender(itemView),
                    new BookNameRender(itemView, true)
            );
        }

        /**
         * Draws the excerpt with the wrapped book name appended at its end.
         */
        class ExcerptViewRender implements ViewRender{
            private DiscoveryTextView mExceptView;

            ExcerptViewRender(View view) {
                mExceptView = view.findViewById(R.id.discovery__list_item__excerpt);
                TextView bookNameView = view.findViewById(R.id.discovery__list_item__book_name);
                // When the layout has a book-name view, the appended name uses that view's text
                // size; otherwise the excerpt view keeps its own end size.
                if(bookNameView != null) {
                    mExceptView.setEndTextSize(bookNameView.getTextSize());
                }
            }

            @Override
            public void render(DiscoveryItem item) {
                mExceptView.setTextWithEnd(item.getExcerptWithPrefix(), item.getBookNameWithWrapper(), false, true);
            }
        }
    }

    public static class ExcerptViewHolder extends ViewHolderBase{

        private CustomRatingBar mRatingBar;

        public ExcerptViewHolder(View view) {
            super(view);
            mRatingBar = view.findViewById(R.id.discovery__list_item__book_stars);
            addViewRender(
                    new TitleRender(view, true),
                    new CoverListRender(view, false),
                    new TextRender(view, R.id.discovery__list_item__author_info) {
                        @Override
                        protected String getText(DiscoveryItem item) {
                            // Author and category are joined by a middle dot.
                            return item.getAuthor() + "·" + item.getCategory();
                        }
                    },
                    new BookNameRender(view, false),
                    new TextRender(view, R.id.discovery_list_item__score) {
                        @Override
                        protected String getText(DiscoveryItem item) {
                            // The score is shown in its plain string form.
                            return item.getScore() + "";
                        }
                    },
                    new ViewRender() {
                        @Override
                        public void render(DiscoveryItem item) {
                            // Maps the score onto the star bar by halving it, so a score of 8
                            // gives 4 stars.
                            mRatingBar.setStar(item.getScore()  * 5f / 10f);
                        }
                    }
            );
        }

    }

    /**
     * Uses the same renderers as NormalViewHolder, except that CoverListRender is built with true
     * instead of false.
     */
    public static class ThreeCoverViewHolder extends ViewHolderBase{
        public ThreeCoverViewHolder(View view) {
            super(view);
            addViewRender(
                    new TitleRender(view, false),
                    new BookNameRender(view, true),
                    new CategoryRender(view),
                    new CoverListRender(view, true)
            );
        }
    }

    /**
     * Renders the title and book name with the flags shown, then the category and covers, with
     * CoverListRender built with false.
     */
    public static class NormalViewHolder extends ViewHolderBase {
        public NormalViewHolder(View view) {
            super(view);
            addViewRender(
                    new TitleRender(view, false),
                    new BookNameRender(view, true),
                    new CategoryRender(view),
                    new CoverListRender(view, false)
            );
        }
    }

}
