/*
 * Hosts a set of store pages as swipeable tabs under a shared search bar and tab strip, keeping
 * one page controller per tab in the same order as the pages added to StoreTabView. The view's
 * anonymous subclass reads each page's scroll offset to slide the search bar and tab strip. Its
 * page-change listener activates only the new page's controller, then refreshes the search hint
 * and logs a search exposure. addTabPage must run for a page before the index-based methods can
 * resolve it, and reset drops the whole list together with the view's pages.
 */
package com.evlerio.reader.ui.store;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.general.SearchFeature;
import com.evlerio.reader.ui.general.StoreTabView;
import com.evlerio.reader.ui.surfing.SurfingFeature;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreTabController extends Controller {
    /**
     * Pages are addressed by position: index i here is the controller whose content view was added
     * to the view as page i.
     */
    private final ArrayList<StoreControllerCore> mPageControllers = new ArrayList<>();
    private final StoreTabView mStoreTabView;

    public StoreTabController(ManagedContextBase context) {
        super(context);

        // The anonymous view subclass reaches back into this controller for drag permission, page
        // scroll offsets, header padding and the search action.
        mStoreTabView = new StoreTabView(getContext()) {
            @Override
            protected boolean canDragToSwitch() {
                return StoreTabController.this.canDragToSwitch();
            }

            @Override
            protected float calcVisibleViewsMixedAlpha() {
                // For each position in the visible map, takes the page's scroll offset divided by
                // the search bar height, passes it through UiUtils.getModifiedAlpha, weights it by
                // that map entry and adds it to the sum.
                float mixedAlpha = 0.0f;
                for (int i = 0; i < getVisibleViewIndexMap().size(); i++) {
                    mixedAlpha += UiUtils.getModifiedAlpha((float) mPageControllers.get(i).getScrollOffset() / (float) getSearchBarView().getHeight())
                            * getVisibleViewIndexMap().get(i);
                }
                return mixedAlpha;
            }

            @Override
            protected void updateTabPosition() {
                super.updateTabPosition();
                final View topView = getSearchBarView();
                int scroll = 0;
                for (int i = 0; i < getVisibleViewIndexMap().size(); i++) {
                    // Only pages with a positive visibility weight contribute to the bar's
                    // position.
                    if (getVisibleViewIndexMap().valueAt(i) > 0) {
                        int scrollY = mPageControllers.get(getVisibleViewIndexMap().keyAt(i)).getScrollOffset();
                        // An overscrolled page (negative offset) wins outright: the tab strip and
                        // search bar both move down by the overscroll, and the remaining pages are
                        // not summed.
                        if (scrollY < 0) {
                            StoreTabController.this.setHeaderTopPadding(-scrollY);
                            topView.setTranslationY(-scrollY);
                            return;
                        }
                        StoreTabController.this.setHeaderTopPadding(0);

                        // Clamping keeps one page's contribution within the bar height; e.g. with
                        // height 120 and weights 0.5 and 0.5, offsets 40 and 200 give 20 + 60, so
                        // the bar moves up 80.
                        if (scrollY > topView.getHeight()) {
                            scrollY = topView.getHeight();
                        }
                        scroll += scrollY * getVisibleViewIndexMap().valueAt(i);
                    }
                }
                topView.setTranslationY(-scroll);
            }

            @Override
            protected void readjustScrollTranslation(int readjustIndex) {
                super.readjustScrollTranslation(readjustIndex);

                // An index outside the page list leaves the bar where the base class left it.
                if (readjustIndex < 0 || readjustIndex > mPageControllers.size() - 1) {
                    return;
                }

                final View topView = getSearchBarView();
                int targetTranslation = 0;
                int currentTranslation = (int) topView.getTranslationY();
                int controlOffset = mPageControllers.get(readjustIndex).getScrollOffset();
                controlOffset = -controlOffset;
                // The target is the negated page offset, capped so the bar moves up at most its
                // own height: offset 50 gives -50, offset 300 with height 120 gives -120, and an
                // overscroll of -30 gives +30.
                targetTranslation = Math.max(controlOffset, -topView.getHeight());
                StoreTabController.this.startAnimation(topView, currentTranslation, targetTranslation);
            }

            @Override
            protected void startSearch() {
                ManagedContext managedContext = ManagedContext.of(getContext());
                SearchFeature searchFeature = managedContext.queryFeature(SearchFeature.class);
                searchFeature.gotoSearch("", StoreTabController.this.getCurrentPage().getHotWord(), "");
            }
        };

        mStoreTabView.setOnCurrentPageChangedListener(new StoreTabView.OnCurrentPageChangedListener() {
            @Override
            public void onCurrentPageChanged(int fromIndex, int toIndex) {
                // A negative target index is ignored, so no controller is activated or
                // deactivated.
                if (toIndex < 0) {
                    return;
                }
                // The target page's controller is activated and each other page controller is
                // deactivated only if it is currently active, all before the subclass hook runs.
                for (int i = 0; i < mPageControllers.size(); i++) {
                    Controller controller = mPageControllers.get(i);
                    if (i == toIndex) {
                        activate(controller);
                    } else {
                        if (controller.isActive()) {
                            deactivate(controller);
                        }
                    }
                }
                StoreTabController.this.onCurrentPageChanged(toIndex);
            }
        });

        setContentView(mStoreTabView);
    }

    /**
     * Runs after the page controllers have been switched; a subclass override keeps the status
     * view redraw, search hint refresh and exposure log only by calling super.
     */
    protected void onCurrentPageChanged(int toIndex) {
        getStatusView().invalidate();

        refreshSearchView();

        reportSearchExpose(toIndex);
    }

    private void reportSearchExpose(int index) {
        HashMap<String, String> tagMap = new HashMap<>();
        String channel = mStoreTabView.getChannelName(index);
        // Pages without a channel name produce no exposure event.
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        tagMap.put("channel", channel);
        AutoLogManager.get().onView("store__store_tab_view__search", tagMap);
    }

    public void addTabPage(StoreControllerCore controller, String name) {
        // Appending to this list and to the view in the same call keeps list position and page
        // index aligned; a controller already registered as a sub-controller is not registered
        // twice.
        mPageControllers.add(controller);

        if (!getSubControllers().contains(controller)) {
            addSubController(controller);
        }
        mStoreTabView.addPage(name, controller.getContentView());
    }

    public void showPage(int index, boolean animation) {
        mStoreTabView.showPage(index, animation);
    }

    public void showPage(int index, Runnable onShow, boolean animation) {
        mStoreTabView.showPage(index, onShow, animation);
    }

    public void showPage(StoreControllerCore controller, Runnable onShow, boolean animation) {
        // Resolves the controller to its first list position; a controller that was never added is
        // ignored.
        int index = mPageControllers.indexOf(controller);
        if (index == -1) {
            return;
        }
        mStoreTabView.showPage(index, onShow, animation);
    }

    public void setDotTabIndex(int index) {
        mStoreTabView.setDotTabIndex(index);
    }

    public void startAnimation(final View view, final int start, final int end) {
        // A zero-length move, or a view that already has an animation attached, is left alone.
        if (start == end || view.getAnimation() != null) {
            return;
        }
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // Linear in interpolated time from start, truncated to int: start 0 and end -120
                // at 0.5 give -60. The tab strip is redrawn on each frame.
                view.setTranslationY((int) ((end - start) * interpolatedTime) + start);
                getTabView().invalidate();
            }
        };
        anim.setDuration(100);
        view.startAnimation(anim);
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);

        // The tab-track log is sent only on the first activation, and is skipped when the surfing
        // feature is absent.
        if (first) {
            SurfingFeature surfingFeature = getContext().queryFeature(SurfingFeature.class);
            if (surfingFeature != null) {
                surfingFeature.logTabTrack(true, "m");
            }
        }
        // On every activation the hint, the tab status and the exposure for the current index are
        // refreshed.
        refreshSearchView();
        checkTabStatus();

        reportSearchExpose(mStoreTabView.getCurrentPageIndex());
    }

    @Override
    protected void onActivityConfigurationChanged(Configuration newConfig) {
        super.onActivityConfigurationChanged(newConfig);
        // Tab padding is recomputed after each configuration change.
        mStoreTabView.updateTabPadding();
    }

    public void reset() {
        // Clears the page list and the view's pages together, so indices stay aligned for pages
        // added afterwards.
        mPageControllers.clear();
        mStoreTabView.reset();
    }

    public void wakeUp() {
        for (StoreControllerCore controller : mPageControllers) {
            controller.wakeUp();
        }
    }

    public View getStatusView() {
        return mStoreTabView.getStatusView();
    }

    public View getTabView() {
        return mStoreTabView.getTabView();
    }

    public View getSearchBarView() {
        return mStoreTabView.getSearchBarView();
    }

    public void setHeaderTopPadding(int topPadding) {
        // The header top padding is stored as the tab strip's translationY. It is only rewritten
        // when it changes, but the strip is redrawn on every call.
        if (getHeaderTopPadding() != topPadding) {
            getTabView().setTranslationY(topPadding);
        }
        getTabView().invalidate();
    }

    public void refreshSearchView() {
        // Chooses the hint template by page type: male and female fiction pages use the fiction
        // template, and all other pages use the book template.
        int hintText = R.string.store__shared__book_search;
        StoreControllerCore controller = getCurrentPage();
        if (controller instanceof MaleFictionStoreControllerCore || controller instanceof FemaleFictionStoreControllerCore) {
            hintText = R.string.store__shared__fiction_search;
        }
        String hotWord;
        if (controller != null) {
            hotWord = controller.getHotWord();
        } else {
            hotWord = "";
        }
        // A missing page or an empty hot word falls back to the default search text, which
        // String.format then inserts into the template.
        if (TextUtils.isEmpty(hotWord)) {
            hotWord = getString(R.string.store__shared__default_search);
        }
        mStoreTabView.refreshSearchView(String.format(getResources().getString(hintText), hotWord));
    }

    public int getHeaderTopPadding() {
        // Truncates the float translation, matching the int values setHeaderTopPadding writes.
        return (int) getTabView().getTranslationY();
    }

    public void collapsePages(List<Integer> pageList) {
        // Runs after the view has changed its page set, so the following showPage call acts on the
        // updated set.
        mStoreTabView.collapsePages(pageList);
        showPage(-2, true);
    }

    public void expandPages(List<Integer> pageList) {
        mStoreTabView.expandPages(pageList);
        showPage(-2, true);
    }

    public void checkTabStatus() {
        // The channel report is handed to the view as the onShow callback of an unanimated
        // showPage, rather than called directly.
        showPage(-2, new Runnable() {
            @Override
            public void run() {
                mStoreTabView.reportChannel();
            }
        }, false);
    }

    public StoreControllerCore getCurrentPage() {
        int index = mStoreTabView.getCurrentPageIndex();
        // A negative current index falls back to the first page; an empty page list yields null,
        // which refreshSearchView treats as having no hot word.
        if (index < 0) {
            index = 0;
        }
        if (mPageControllers.size() == 0) {
            return null;
        } else {
            return mPageControllers.get(index);
        }
    }

    /**
     * Subclasses override this to stop drag-to-switch; the view queries it through its own
     * canDragToSwitch override.
     */
    protected boolean canDragToSwitch() {
        return true;
    }
}
