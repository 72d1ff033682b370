package com.evlerio.reader.ui.bookshelf;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.ad.MimoAdInfo;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.user.DkEarlyAccessManager;
import com.evlerio.reader.ui.bookshelf.ad.BookshelfAdEarlyAccessCreator;
import com.evlerio.reader.ui.reading.AdFreeCounter;
import com.evlerio.reader.ui.reading.AdResourceProvider;
import com.evlerio.readercore.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The phone shelf's home page: an {@link AllBooksView} with every top-level book and category. The
 * drag gesture of the shelf works on it through {@link Draggable}, which is passed on to the view.
 */
public class AllBooksController extends BookshelfItemsController {
    private final AllBooksView mAllBooksView;

    public AllBooksController(ManagedContextBase context) {
        super(context);
        mAllBooksView = new AllBooksView(context,
                BookshelfAdEarlyAccessCreator.fromState(DkEarlyAccessManager.get()).create());
        setContentView(mAllBooksView);
    }

    public AllBooksView getAllBooksView() {
        return mAllBooksView;
    }

    public void setHeaderViewEnable(boolean enable) {
        mAllBooksView.setHeaderViewEnable(enable);
    }

    public void refreshView() {
        mAllBooksView.refreshView();
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        mAllBooksView.onActive();
    }

    @Override
    protected void onDeactive() {
        mAllBooksView.onDeactive();
        super.onDeactive();
    }

    @Override
    public int[] getVisibleItemIndices() {
        return mAllBooksView.getVisibleItemIndices();
    }

    @Override
    public int[] getVisibleItemIndices(Rect rect) {
        return mAllBooksView.getVisibleItemIndices(rect);
    }

    @Override
    public Rect getItemBounds(int index) {
        return mAllBooksView.getItemBounds(index);
    }

    @Override
    public int getItemCount() {
        return mAllBooksView.getItemCount();
    }

    @Override
    public BookshelfItemView getItemView(int index) {
        return mAllBooksView.getItemView(index);
    }

    @Override
    public View getItemViewAt(int index) {
        return mAllBooksView.getItemViewAt(index);
    }

    @Override
    public BookshelfItemView getDraggingItemView() {
        return mAllBooksView.getDraggingItemView();
    }

    @Override
    public BookshelfItem getItem(int index) {
        return mAllBooksView.getItem(index);
    }

    @Override
    public void setDraggingItem(BookshelfItem item, boolean isAnimation) {
        mAllBooksView.setDraggingItem(item, isAnimation);
    }

    @Override
    public void getContentBounds(Rect rect) {
        mAllBooksView.getContentBounds(rect);
    }

    @Override
    public boolean reachesContentTop() {
        return mAllBooksView.reachesContentTop();
    }

    @Override
    public boolean reachesContentBottom() {
        return mAllBooksView.reachesContentBottom();
    }

    @Override
    public void scrollContentBy(int dx, int dy) {
        mAllBooksView.scrollContentBy(dx, dy);
    }

    @Override
    public void scrollSmoothlyTo(int x, int y, int millis, Runnable startAction, Runnable finishAction) {
        mAllBooksView.scrollSmoothlyTo(x, y, millis, startAction, finishAction);
    }

    @Override
    public int getContentScrollY() {
        return mAllBooksView.getContentScrollY();
    }

    @Override
    public boolean isLeftEdgeItem(int index, BookshelfItemView view) {
        return mAllBooksView.isLeftEdgeItem(index, view);
    }

    @Override
    public boolean isRightEdgeItem(int index, BookshelfItemView view) {
        return mAllBooksView.isRightEdgeItem(index, view);
    }

    @Override
    public void alterItemPosition(BookshelfItem item, int position) {
        mAllBooksView.alterItemPosition(item, position);
    }

    @Override
    public void mergeItem(BookshelfItem source, BookshelfItem target, int position) {
        mAllBooksView.mergeItem(source, target, position);
    }

    @Override
    public void pullout(BookCategory parent, BookshelfItem item) {
        mAllBooksView.pullout(parent, item);
    }

    @Override
    public void requestItemVisible(BookshelfItem item) {
        mAllBooksView.requestItemVisible(item);
    }

    /**
     * The shelf shows no bottom or full-screen ads, and reading on the shelf counts nothing
     * toward ad-free time.
     */
    public static class BookshelfAdFreeCounter implements AdFreeCounter {
        @Override
        public boolean canShowBottomAd() {
            return false;
        }

        @Override
        public boolean canShowFullscreenAd() {
            return false;
        }

        @Override
        public void update(int wordCount) {
        }

        @Override
        public void clear() {
        }
    }

    /**
     * Layouts and view ids of an ad shown as a cell among the shelf's books. It uses the reading
     * ad layouts: a large image for image styles, the single-image layouts otherwise.
     */
    public static class BookshelfInlineItemAdResourceProvider implements AdResourceProvider<MimoAdInfo> {
        @Override
        public int layoutFor(MimoAdInfo adInfo) {
            if (adInfo == null) {
                return 0;
            }
            if (adInfo.mAdStyle == 7) {
                return R.layout.reading__multi_image_ad_view;
            }
            if (adInfo.mTargetType == MimoAdInfo.DOWNLOAD) {
                return R.layout.reading__single_image_ad_view_download;
            }
            return adInfo.mAdStyle == 4 ? R.layout.reading__large_image_ad_view : R.layout.reading__single_image_ad_view;
        }

        @Override
        public int actionViewId() {
            return R.id.reading__app_ad_view__download;
        }

        @Override
        public int closeViewId() {
            return R.id.reading__app_ad_view__close;
        }

        @Override
        public int downloadViewId() {
            return R.id.reading__app_ad_view__download;
        }

        @Override
        public Set<Integer> detailAreas(MimoAdInfo adInfo) {
            Set<Integer> areas = new HashSet<>();
            areas.add(R.id.reading__large_image_view__image);
            areas.add(R.id.reading__app_ad_view__info);
            return areas;
        }

        @Override
        public int downloadLabel(@NonNull MimoAdInfo adInfo) {
            return R.string.general__shared__download;
        }

        @Override
        public int clickDownloadLabel() {
            return R.string.general__shared__click_download;
        }

        @Override
        public int downloadingLabel() {
            return R.string.general__shared__downloading;
        }

        @Override
        public int installStartLabel() {
            return R.string.general__shared__install_start;
        }

        @Override
        public int installedLabel() {
            return R.string.general__shared__launch;
        }
    }
}
