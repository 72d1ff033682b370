/*
 * Hosts a horizontally flipping set of pages under a scrolling row of tab titles, with a search
 * bar, a status strip and a right-side button that switches between search and a user-type page.
 * addPage pairs one tab TextView with one flipper child at the same index. On each draw, the
 * fraction of each page inside the flipper viewport is recomputed and drives tab colour and size,
 * the sliding indicator and background alpha. Show requests made before a valid layout are queued
 * and replayed in onPreDraw, and flips reach listeners through switchCurrentPage.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.personal.UserTypeController;
import com.evlerio.reader.ui.surfing.SurfingFeature;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements OnPreDrawListener so queued show requests run on the first frame after layout; the
 * listener is registered on attach and removed on detach.
 */
public class StoreTabView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
    private static final String FAV_TAG = "fav";
    /**
     * Passed as the index to reshow the current page (mapped to a visible page) instead of a
     * specific one; in onPreDraw it never overrides an index queued earlier.
     */
    public static final int KEEP_CURRENT_PAGE = -2;
    private static final String SEARCH_TAG = "search";
    private final TextView mSearchBarView;
    /**
     * Inflated in the field initializer without attaching, so the constructor can look up its
     * children at once; it is added to this view later, above the search bar.
     */
    private final FrameLayout mTabBarView = (FrameLayout) LayoutInflater.from(getContext())
            .inflate(R.layout.surfing__immersive_tab_bar_view, this, false);
    /**
     * Height in pixels of the indicator bar under the tabs, 3dp; its corner radius is half of
     * this.
     */
    private final int mSeekerHeight;
    private final int mHeaderPadding;
    private final FrameLayout mTabContainer;
    private final LinearScrollView mTabsView;
    protected final FrameLayout mRightLayout;
    private final View mDotView;
    private final FlipperView mFlipperView;
    private final View mStatusView;
    private final View mSearchView;
    /**
     * Stays -1 until the flipper reports a flip; tab styling and the indicator are not drawn while
     * it is negative.
     */
    protected int mCurrentPageIndex = -1;
    /**
     * Maps each flipper child index to the fraction, 0 to 1, of its width inside the flipper
     * viewport; cleared and rebuilt by calcPageVisibleMap before each tab bar or status view draw.
     */
    private final SparseArray<Float> mVisibleViewIndexMap = new SparseArray();
    /**
     * Holds show requests made while mIsLayoutValid is false; onPreDraw merges and clears them.
     */
    private final LinkedList<ShowPageAction> mDelayedActionList = new LinkedList();
    private OnCurrentPageChangedListener mOnCurrentPageChangedListener = null;
    /**
     * Tab index that gets the dot; -1, or any index outside the tab children, hides it.
     */
    private int mDotTabIndex = -1;
    /**
     * False until the first onLayout and again after collapsePages or expandPages, so show
     * requests in those windows are queued.
     */
    private boolean mIsLayoutValid = false;

    public StoreTabView(Context context) {
        super(context);

        View phoneContentView = this.mTabBarView.findViewById(R.id.surfing__immersive_surfing_view__phone_content);
        View hdContentView = this.mTabBarView.findViewById(R.id.surfing__immersive_surfing_view__hd_content);
        // On HD builds the phone variant is hidden and the HD one shown; the tab container and
        // right layout below are taken from the matching variant.
        if (ReaderEnv.get().forHd()) {
            phoneContentView.setVisibility(View.INVISIBLE);
            hdContentView.setVisibility(View.VISIBLE);
        }
        this.mSeekerHeight = UiUtils.dip2px(getContext(), 3.0f);
        // The tab bar background serves as a per-frame hook: each draw rebuilds the visible map,
        // paints the bar and styles the tabs, then posts the dot placement.
        this.mTabBarView.setBackgroundDrawable(new Drawable() {
            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter colorFilter) {
            }

            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            public void draw(Canvas canvas) {
                StoreTabView.this.calcPageVisibleMap();
                StoreTabView.this.onDrawTabBar(canvas);
                // Posted so the tab geometry is read after the current draw pass instead of during
                // it.
                StoreTabView.this.post(new Runnable() {
                    public void run() {
                        if (StoreTabView.this.mDotTabIndex < 0 || StoreTabView.this.mDotTabIndex >= StoreTabView.this.mTabsView.getChildCount()) {
                            StoreTabView.this.mDotView.setVisibility(View.INVISIBLE);
                            return;
                        }
                        TextView textView = (TextView) StoreTabView.this.mTabsView.getChildAt(StoreTabView.this.mDotTabIndex);
                        // Left padding puts the dot 12dp left of the tab's right edge; at density
                        // 3, a tab at left 100 and 80 wide gives 180 - 36 = 144px. Bottom padding
                        // is the tab's bottom padding plus its text size, less 3dp.
                        StoreTabView.this.mDotView.setPadding((textView.getLeft() + textView.getWidth()) - UiUtils.dip2px(StoreTabView.this.getContext(), 12.0f), 0, 0, ((int) (textView.getPaddingBottom() + textView.getTextSize())) - UiUtils.dip2px(StoreTabView.this.getContext(), 3.0f));
                        StoreTabView.this.mDotView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // The theme's header padding is used both as the status view height and as the base top
        // padding of the tab bar.
        this.mHeaderPadding = ((ThemeFeature) ManagedContext.of(getContext()).queryFeature(ReaderFeature.class)).getTheme().getPageHeaderPaddingTop();
        // Must follow the assignment above, since updateTabPadding reads mHeaderPadding.
        updateTabPadding();
        this.mTabContainer = (FrameLayout) (ReaderEnv.get().forHd() ? this.mTabBarView.findViewById(R.id.surfing__immersive_surfing_view__tabs_hd) : this.mTabBarView.findViewById(R.id.surfing__immersive_surfing_view__tabs));
        // Tabs scroll horizontally; draw excludes the region from content x 0 up to 14dp past the
        // viewport's left edge, so a 14dp band at the visible left edge, indicator included, is
        // never painted.
        this.mTabsView = new LinearScrollView(getContext()) {
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                setBaselineAlignedChildIndex(0);
                super.onLayout(changed, left, top, right, bottom);
            }

            public void draw(Canvas canvas) {
                canvas.save();
                canvas.clipRect(0.0f, 0.0f, ((float) getViewportBounds().left) + ((float) UiUtils.dip2px(getContext(), 14.0f)), (float) getContentHeight(), Region.Op.DIFFERENCE);
                super.draw(canvas);
                canvas.restore();
            }
        };
        this.mTabsView.setOrientation(LinearLayout.HORIZONTAL);
        this.mTabsView.setPadding(UiUtils.dip2px(getContext(), 5.0f), 0, 0, 0);
        // Scroll bars and overscroll are turned off, leaving the tab strip to follow the pages
        // only through adjustTabBarPosition and its own scrolling.
        this.mTabsView.setHorizontalSeekDrawable(null);
        this.mTabsView.setHorizontalThumbDrawable(null);
        this.mTabsView.setHorizontalOverScrollMode(Scrollable.OverScrollMode.NEVER);
        // The strip's background draws the orange-free indicator logic in drawSeekBar, so the
        // indicator is repainted whenever the tab strip is.
        this.mTabsView.setBackground(new Drawable() {
            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter colorFilter) {
            }

            public int getOpacity() {
                return 0;
            }

            public void draw(Canvas canvas) {
                StoreTabView.this.drawSeekBar(canvas);
            }
        });
        this.mTabContainer.addView(this.mTabsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        this.mRightLayout = ReaderEnv.get().forHd() ? (FrameLayout) this.mTabBarView.findViewById(R.id.surfing__immersive_surfing_view__right_hd) : (FrameLayout) this.mTabBarView.findViewById(R.id.surfing__immersive_surfing_view__right);
        this.mDotView = this.mTabBarView.findViewById(R.id.surfing__immersive_surfing_view__dot);

        // isEnabled defers to canDragToSwitch, letting subclasses stop drag switching without
        // touching the flipper.
        this.mFlipperView = new FlipperView(context) {
            public boolean isEnabled() {
                return StoreTabView.this.canDragToSwitch();
            }
        };
        this.mFlipperView.setBackgroundColor(getResources().getColor(R.color.general__shared__page_background));
        this.mFlipperView.setOnScrollListener(new Scrollable.OnScrollListener() {
            // Only scrolls made by the user update the map, keep the tab strip in proportion and
            // redraw the bar; the proportional jump is skipped while the state is SMOOTH.
            public void onScroll(Scrollable scrollable, boolean byUser) {
                if (byUser) {
                    StoreTabView.this.updateTabPosition();
                    if (scrollable.getScrollState() != Scrollable.ScrollState.SMOOTH) {
                        StoreTabView.this.adjustTabBarPosition(scrollable.getViewportBounds().left, false);
                    }
                    StoreTabView.this.mTabBarView.invalidate();
                }
            }

            public void onScrollStateChanged(Scrollable scrollable, Scrollable.ScrollState oldState, Scrollable.ScrollState newState) {
                // When scrolling settles, the subclass hook gets the index of the page now
                // showing.
                if (newState == Scrollable.ScrollState.IDLE) {
                    StoreTabView.this.readjustScrollTranslation(StoreTabView.this.mFlipperView.getShowingChildIndex());
                }
            }
        });
        this.mFlipperView.setOnFlipListener(new FlipperView.OnFlipListener() {
            // Flips are the path that moves mCurrentPageIndex here, apart from reset setting it
            // back to -1.
            public void onFlip(int oldIndex, int newIndex) {
                StoreTabView.this.switchCurrentPage(newIndex);
            }
        });
        // Add order sets z-order: pages at the bottom, then the search bar, the tab bar, and the
        // status view on top.
        addView(this.mFlipperView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.mSearchBarView = newSearchView();
        addView(this.mSearchBarView);
        addView(this.mTabBarView);
        this.mStatusView = new View(getContext());
        this.mStatusView.setBackgroundDrawable(new Drawable() {
            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter colorFilter) {
            }

            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            // Fills with white whose alpha is the mixed alpha times 255; the base value 1.0 gives
            // opaque white.
            public void draw(Canvas canvas) {
                StoreTabView.this.calcPageVisibleMap();
                canvas.drawColor(Color.argb((int) (StoreTabView.this.calcVisibleViewsMixedAlpha() * 255.0f), 255, 255, 255));
            }
        });
        // The status view is as tall as the header padding, covering the area above the tabs.
        addView(this.mStatusView, new LayoutParams(LayoutParams.MATCH_PARENT, this.mHeaderPadding));

        this.mSearchView = new View(getContext());
        // The tag names the action a click performs; it starts as FAV_TAG and is rewritten on
        // every draw.
        this.mSearchView.setTag(R.id.tag_store_tab_button_status, FAV_TAG);
        this.mSearchView.setBackground(new Drawable() {
            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter colorFilter) {
            }

            public int getOpacity() {
                return 0;
            }

            // The mixed alpha picks the role: above 127 shows the search icon and tags search;
            // otherwise, with privacy agreed, shows the fav icon at 255 minus alpha and tags fav;
            // otherwise draws nothing and tags empty so clicks do nothing. For 0.2, alpha 51 gives
            // the fav icon at 204.
            public void draw(Canvas canvas) {
                int importantForAccessibility;
                ColorDrawable colorDrawable;
                Drawable favIcon = StoreTabView.this.getResources().getDrawable(R.drawable.store__store_tab_view__fav);
                Drawable icon = StoreTabView.this.getResources().getDrawable(R.drawable.store__store_tab_view__search_dark);
                // The icon box sits 15dp in from the right edge, centred vertically on the icon's
                // intrinsic size and clamped to the view's bounds.
                int right = StoreTabView.this.mSearchView.getRight() - UiUtils.dip2px(StoreTabView.this.getContext(), 15.0f);
                int left = Math.max(StoreTabView.this.mSearchView.getLeft(), right - icon.getIntrinsicWidth());
                int bottom = Math.min(StoreTabView.this.mSearchView.getBottom(), (StoreTabView.this.mSearchView.getBottom() - (StoreTabView.this.mSearchView.getHeight() / 2)) + (icon.getIntrinsicHeight() / 2));
                int top = Math.max(StoreTabView.this.mSearchView.getTop(), bottom - icon.getIntrinsicHeight());
                ColorDrawable colorDrawable2 = new ColorDrawable(Color.BLACK);
                int alpha = (int) (StoreTabView.this.calcVisibleViewsMixedAlpha() * 255.0f);
                // Accessibility follows the alpha before any fav inversion, so with alpha 0 the
                // button is hidden from accessibility services.
                if (alpha > 0) {
                    importantForAccessibility = ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES;
                } else {
                    importantForAccessibility = ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO;
                }
                ViewCompat.setImportantForAccessibility(StoreTabView.this.mSearchView, importantForAccessibility);
                if (alpha > 127) {
                    StoreTabView.this.mSearchView.setTag(R.id.tag_store_tab_button_status, StoreTabView.SEARCH_TAG);
                    colorDrawable = colorDrawable2;
                } else if (PrivacyManager.get().isPrivacyAgreed()) {
                    StoreTabView.this.mSearchView.setTag(R.id.tag_store_tab_button_status, StoreTabView.FAV_TAG);
                    alpha = 255 - alpha;
                    colorDrawable = colorDrawable2;
                    icon = favIcon;
                } else {
                    StoreTabView.this.mSearchView.setTag(R.id.tag_store_tab_button_status, "");
                    alpha = 0;
                    colorDrawable = colorDrawable2;
                }
                colorDrawable.setAlpha(alpha);
                // A black colour drawable carrying the chosen alpha is wrapped with the icon set
                // as its mask and drawn in the computed box.
                MaskingDrawable maskingDrawable = new MaskingDrawable(colorDrawable);
                maskingDrawable.setMask(icon);
                maskingDrawable.setBounds(left, top, right, bottom);
                maskingDrawable.draw(canvas);
            }
        });
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Sits at the right of mRightLayout, centred vertically.
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        this.mSearchView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The tag is set at construction and on each draw, so it is never null here; the
                // empty tag matches neither branch.
                String status = StoreTabView.this.mSearchView.getTag(R.id.tag_store_tab_button_status).toString();
                if (TextUtils.equals(status, StoreTabView.SEARCH_TAG)) {
                    AutoLogManager.get().onClick("surfing__immersive_surfing_view__search_button");
                    StoreTabView.this.startSearch();
                } else if (TextUtils.equals(status, StoreTabView.FAV_TAG)) {
                    AutoLogManager.get().onClick("surfing__immersive_surfing_view__user_type_button");
                    ManagedContext.of(StoreTabView.this.getContext()).queryFeature(ReaderFeature.class).pushHalfPageSmoothly(new UserTypeController(ManagedContext.of(StoreTabView.this.getContext())), null);
                }
            }
        });
        this.mSearchView.setContentDescription(getContext().getString(R.string.general__shared__search));
        this.mRightLayout.addView(this.mSearchView, layoutParams);
        this.mSearchBarView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AutoLogManager.get().onClick("surfing__immersive_surfing_view__search_bar");
                StoreTabView.this.startSearch();
            }
        });
    }

    /**
     * The tab is appended at the end of the strip, so each page must be appended too for indices
     * to stay paired; a view already in the flipper is brought to front instead of being added
     * twice.
     */
    public void addPage(String title, View view) {
        TextView tabView = newTabView(title);
        this.mTabsView.addView(tabView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (this.mFlipperView.indexOfChild(view) == -1) {
            this.mFlipperView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            this.mFlipperView.bringChildToFront(view);
        }
        tabView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The index is looked up at click time, so it stays right after reset or
                // reordering.
                int index = StoreTabView.this.tabIndex(tabView);
                // A different tab flips smoothly and scrolls the strip from that page's left edge;
                // tapping the current tab asks the surfing feature to scroll back to top.
                if (StoreTabView.this.mCurrentPageIndex != index) {
                    StoreTabView.this.showPageSmoothly(index, null, false);
                    StoreTabView.this.adjustTabBarPosition(StoreTabView.this.mFlipperView.getChildAt(index).getLeft(), true);
                    return;
                }
                ManagedContext.of(StoreTabView.this.getContext()).queryFeature(SurfingFeature.class).backToTopSmoothly();
            }
        });
    }

    public int getCurrentPageIndex() {
        return this.mCurrentPageIndex;
    }

    public void showPage(int index, boolean force) {
        showPage(index, null, force);
    }

    /**
     * Before the first layout, or after collapsePages/expandPages clear mIsLayoutValid, the
     * request is queued for onPreDraw. Otherwise it only acts when the index differs from the
     * current one or force is set.
     */
    public void showPage(int index, Runnable runnable, boolean force) {
        ShowPageAction showPageAction = new ShowPageAction(index, force, runnable);
        if (!this.mIsLayoutValid) {
            this.mDelayedActionList.add(showPageAction);
        } else if (this.mCurrentPageIndex != index || force) {
            int visibleIndex;
            // KEEP_CURRENT_PAGE goes through getVisibleIndex with the current index, so a
            // collapsed current page moves to the first visible one.
            if (index == KEEP_CURRENT_PAGE) {
                visibleIndex = getVisibleIndex(this.mCurrentPageIndex);
            } else {
                visibleIndex = getVisibleIndex(index);
            }
            // Clamped to 0 through childCount - 1: index 7 with 5 pages shows 4; with no pages,
            // min gives -1 and max gives 0.
            this.mFlipperView.showChild(Math.max(0, Math.min(visibleIndex, this.mFlipperView.getChildCount() - 1)));
            MainThread.runLater(runnable);
        } else {
            MainThread.runLater(runnable);
        }
    }

    public void showPageSmoothly(int index, Runnable runnable, boolean force) {
        // Same queuing and index mapping as showPage; here the runnable goes to the flipper's
        // smooth show, and queued requests are later replayed without animation by onPreDraw.
        ShowPageAction showPageAction = new ShowPageAction(index, force, runnable);
        if (!this.mIsLayoutValid) {
            this.mDelayedActionList.add(showPageAction);
        } else if (this.mCurrentPageIndex != index || force) {
            int visibleIndex;
            if (index == KEEP_CURRENT_PAGE) {
                visibleIndex = getVisibleIndex(this.mCurrentPageIndex);
            } else {
                visibleIndex = getVisibleIndex(index);
            }
            this.mFlipperView.showChildSmoothly(Math.max(0, Math.min(visibleIndex, this.mFlipperView.getChildCount() - 1)), UiUtils.getScaledDuration(1), runnable, null);
        } else {
            MainThread.runLater(runnable);
        }
    }

    /**
     * Hides the tab and page at each index, skipping out-of-range ones, then marks layout invalid
     * so show requests until the next layout are queued.
     */
    public void collapsePages(List<Integer> pageList) {
        for (Integer index : pageList) {
            collapseSinglePage(index.intValue());
        }
        this.mIsLayoutValid = false;
        updateTabBar();
    }

    public void expandPages(List<Integer> pageList) {
        for (Integer index : pageList) {
            expandSinglePage(index.intValue());
        }
        this.mIsLayoutValid = false;
        updateTabBar();
    }

    /**
     * HD landscape insets the bar by 10% of screen width on each side, for example 200px on a
     * 2000px screen; notch devices add 10dp to the top.
     */
    public void updateTabPadding() {
        int horizontalPadding = 0;
        if (ReaderEnv.get().forHd() && DkPublic.isLandscape(getContext())) {
            horizontalPadding = (int) (((float) ReaderUi.getScreenWidth(getContext())) * 0.1f);
        }
        int topPadding = this.mHeaderPadding;
        if (ReaderEnv.get().isNotchDevice()) {
            topPadding += UiUtils.dip2px(getContext(), 10.0f);
        }
        this.mTabBarView.setPadding(horizontalPadding, topPadding, horizontalPadding, 0);
    }

    public void setOnCurrentPageChangedListener(OnCurrentPageChangedListener onCurrentPageChangedListener) {
        this.mOnCurrentPageChangedListener = onCurrentPageChangedListener;
    }

    /**
     * Returns the live field, which each tab bar or status draw clears and refills.
     */
    public SparseArray<Float> getVisibleViewIndexMap() {
        return this.mVisibleViewIndexMap;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    /**
     * Every layout marks the view valid, so the next onPreDraw replays any queued requests.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.mIsLayoutValid = true;
    }

    /**
     * Merges queued requests: the last index other than KEEP_CURRENT_PAGE wins, force is OR'd
     * across all, and every callback is collected. Queue [3, KEEP, 1 forced] gives index 1 with
     * force. Callbacks run in queue order through MainThread.run whether or not the page changes;
     * true is returned so drawing goes on.
     */
    public boolean onPreDraw() {
        // Starts from the current page, so a queue of KEEP_CURRENT_PAGE entries alone changes
        // nothing unless one is forced.
        int index = this.mCurrentPageIndex;
        if (this.mDelayedActionList.isEmpty()) {
            return true;
        }
        LinkedList callbacks = new LinkedList();
        Iterator it = this.mDelayedActionList.iterator();
        boolean force = false;
        while (it.hasNext()) {
            ShowPageAction showPageAction = (ShowPageAction) it.next();
            if (showPageAction.getSupposePageIndex() != KEEP_CURRENT_PAGE) {
                index = showPageAction.getSupposePageIndex();
            }
            force |= showPageAction.forceShowPage();
            if (showPageAction.onFinish() != null) {
                callbacks.add(showPageAction.onFinish());
            }
        }
        // Cleared before the callbacks run, so a request a callback queues survives for the next
        // pre-draw.
        this.mDelayedActionList.clear();
        if (this.mCurrentPageIndex != index || force) {
            int visibleIndex;
            if (index == KEEP_CURRENT_PAGE) {
                visibleIndex = getVisibleIndex(this.mCurrentPageIndex);
            } else {
                visibleIndex = getVisibleIndex(index);
            }
            this.mFlipperView.showChild(Math.max(0, Math.min(visibleIndex, this.mFlipperView.getChildCount() - 1)));
            Iterator callbackIterator = callbacks.iterator();
            while (callbackIterator.hasNext()) {
                MainThread.run((Runnable) callbackIterator.next());
            }
            return true;
        } else if (callbacks.isEmpty()) {
            return true;
        } else {
            Iterator callbackIterator = callbacks.iterator();
            while (callbackIterator.hasNext()) {
                MainThread.run((Runnable) callbackIterator.next());
            }
            return true;
        }
    }

    /**
     * Subclass hook called on user scroll and after collapse or expand; the base only rebuilds the
     * visible map.
     */
    protected void updateTabPosition() {
        calcPageVisibleMap();
    }

    public void refreshSearchView(String text) {
        this.mSearchBarView.setText(text);
    }

    protected void startSearch() {
        ManagedContext.of(getContext()).queryFeature(SearchFeature.class).gotoSearch("", "", "");
    }

    /**
     * Maps the flipper offset onto the tab strip's scroll range in proportion. With 4 pages of
     * 1000px the flipper range is 3000; offset 1500 is half, and a tab strip 1600 wide in a 1000px
     * view scrolls to 300.
     */
    private void adjustTabBarPosition(int offset, boolean smoothly) {
        int tabsScrollX = (int) ((((float) offset) / ((float) (this.mFlipperView.getContentWidth() - this.mFlipperView.getWidth()))) * ((float) (this.mTabsView.getContentWidth() - this.mTabsView.getWidth())));
        if (smoothly) {
            this.mTabsView.scrollSmoothlyTo(tabsScrollX, 0, UiUtils.getScaledDuration(1), null, null);
        } else {
            this.mTabsView.scrollTo(tabsScrollX, 0);
        }
    }

    /**
     * Bounds are checked against the page count but applied to the tab too, relying on addPage
     * keeping both counts equal.
     */
    private void collapseSinglePage(int index) {
        if (index >= 0 && index < this.mFlipperView.getChildCount()) {
            this.mTabsView.getChildAt(index).setVisibility(View.GONE);
            this.mFlipperView.getChildAt(index).setVisibility(View.GONE);
        }
    }

    private void expandSinglePage(int index) {
        if (index >= 0 && index < this.mFlipperView.getChildCount()) {
            this.mTabsView.getChildAt(index).setVisibility(View.VISIBLE);
            this.mFlipperView.getChildAt(index).setVisibility(View.VISIBLE);
        }
    }

    private void updateTabBar() {
        updateTabPosition();
    }

    /**
     * Hidden, zero-width or outside pages get 0; a page across the left edge gets (right -
     * viewportLeft) / width, one across the right edge gets (viewportRight - left) / width, and
     * one fully inside gets 1. Pages at 0..1000 and 1000..2000 with viewport 400..1400 give 0.6
     * and 0.4.
     */
    private void calcPageVisibleMap() {
        this.mVisibleViewIndexMap.clear();
        for (int i = 0; i < this.mFlipperView.getChildCount(); i++) {
            Rect rect = UiUtils.tempRects.acquire();
            View childAt = this.mFlipperView.getChildAt(i);
            if (childAt.getVisibility() != View.VISIBLE) {
                this.mVisibleViewIndexMap.put(i, Float.valueOf(0.0f));
            } else {
                rect.set(childAt.getLeft(), childAt.getTop(), childAt.getRight(), childAt.getBottom());
                if (rect.width() == 0 || rect.right <= this.mFlipperView.getViewportBounds().left || rect.left >= this.mFlipperView.getViewportBounds().right) {
                    this.mVisibleViewIndexMap.put(i, Float.valueOf(0.0f));
                } else if (rect.left < this.mFlipperView.getViewportBounds().left) {
                    this.mVisibleViewIndexMap.put(i, Float.valueOf((((float) rect.right) - ((float) this.mFlipperView.getViewportBounds().left)) / ((float) rect.width())));
                } else if (rect.right > this.mFlipperView.getViewportBounds().right) {
                    this.mVisibleViewIndexMap.put(i, Float.valueOf((((float) this.mFlipperView.getViewportBounds().right) - ((float) rect.left)) / ((float) rect.width())));
                } else {
                    this.mVisibleViewIndexMap.put(i, Float.valueOf(1.0f));
                }
            }
            UiUtils.tempRects.release(rect);
        }
    }

    /**
     * Linear interpolation between from and to: fraction = 0 gives from, and fraction = 1 gives to.
     */
    private float calTransNum(float from, float to, float fraction) {
        return ((to - from) * fraction) + from;
    }

    private void onDrawTabBar(Canvas canvas) {
        // Skipped until a page is current and at least one is visible.
        if (getVisibleList().size() != 0 && this.mCurrentPageIndex >= 0) {
            canvas.drawColor(Color.argb((int) (calcVisibleViewsMixedAlpha() * 255.0f), 255, 255, 255));
            // The search button is invalidated so its icon and alpha follow the same mixed alpha.
            this.mSearchView.invalidate();
            for (int i = 0; i < this.mFlipperView.getChildCount(); i++) {
                if (this.mTabsView.getChildAt(i) instanceof TextView) {
                    float visibleFraction;
                    TextView textView = (TextView) this.mTabsView.getChildAt(i);
                    // An entry exists for every page because the draw hook rebuilt the map just
                    // before this call.
                    visibleFraction = this.mVisibleViewIndexMap.get(i).floatValue();
                    textView.setTextColor(genTabTitleColor(visibleFraction));
                    int maxTextSize = UiUtils.sp2px(getContext(), 19.0f);
                    int minTextSize = UiUtils.sp2px(getContext(), 17.0f);
                    textView.getPaint().setAntiAlias(true);
                    textView.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
                    // Stroke width equal to the fraction thickens the fully shown tab; text size
                    // runs from 17sp to 19sp, so at density 3 a fraction of 0.5 gives 54px.
                    textView.getPaint().setStrokeWidth(visibleFraction);
                    textView.getPaint().setTextSize(calTransNum((float) minTextSize, (float) maxTextSize, visibleFraction));
                }
            }
            this.mTabsView.invalidate();
        }
    }

    /**
     * Drawn only with two or more visible pages. The indicator, 20dp wide, starts centred under
     * the first visible tab whose page has a positive fraction and slides toward the next visible
     * tab by one minus that fraction; for 0.25 it is three quarters of the way. When the first is
     * the last visible, the next is itself and it stays put.
     */
    private void drawSeekBar(Canvas canvas) {
        List<Integer> visibleList = getVisibleList();
        if (visibleList.size() > 1 && this.mCurrentPageIndex >= 0) {
            int indicatorWidth = UiUtils.dip2px(getContext(), 20.0f);
            int firstIndex = 0;
            for (Integer pageIndex : visibleList) {
                int index = pageIndex.intValue();
                if (this.mVisibleViewIndexMap.valueAt(index).floatValue() > 0.0f) {
                    firstIndex = index;
                    break;
                }
            }
            TextView textView = (TextView) this.mTabsView.getChildAt(firstIndex);
            Rect rect = UiUtils.tempRects.acquire();
            textView.getGlobalVisibleRect(rect);
            resizeTabRect(rect, textView);
            // rect.right minus half the tab width is the tab centre; adding half the indicator
            // width gives the indicator's right edge centred on the tab.
            int indicatorRight = (rect.right - (textView.getWidth() / 2)) + (indicatorWidth / 2);
            textView = (TextView) this.mTabsView.getChildAt(visibleList.get(Math.min(visibleList.indexOf(Integer.valueOf(firstIndex)) + 1, visibleList.size() - 1)).intValue());
            textView.getGlobalVisibleRect(rect);
            resizeTabRect(rect, textView);
            // Slide the indicator from the first visible tab towards the next one
            indicatorRight = (int) (indicatorRight + ((float) (((rect.right - (textView.getWidth() / 2)) + (indicatorWidth / 2)) - indicatorRight)) * (1.0f - this.mVisibleViewIndexMap.get(firstIndex).floatValue()));
            Paint paint = new Paint();
            paint.setColor(Color.rgb(255, 132, 0));
            // The indicator sits on the bottom of the tab strip with rounded ends.
            int bottom = this.mTabsView.getBottom() - this.mSeekerHeight;
            RectF rectF = UiUtils.tempRectFs.acquire();
            rectF.set((float) (indicatorRight - indicatorWidth), (float) bottom, (float) indicatorRight, (float) (this.mSeekerHeight + bottom));
            canvas.drawRoundRect(rectF, (float) (this.mSeekerHeight / 2), (float) (this.mSeekerHeight / 2), paint);
            UiUtils.tempRects.release(rect);
            UiUtils.tempRectFs.release(rectF);
        }
    }

    /**
     * Global visible rects are clipped for partly offscreen tabs; this restores the full width,
     * anchoring the unclipped side. A left of 0 means clipped on the left, so a 90-wide tab seen
     * as 0..30 becomes -60..30.
     */
    private void resizeTabRect(Rect rect, TextView textView) {
        if (!rect.isEmpty() && rect.width() != textView.getWidth()) {
            if (rect.left == 0) {
                rect.left = rect.right - textView.getWidth();
            } else {
                rect.right = rect.left + textView.getWidth();
            }
        }
    }

    /**
     * Black text whose alpha runs from 179 at fraction 0 to 255 at 1; 0.5 gives 217.
     */
    private int genTabTitleColor(float fraction) {
        return Color.argb((int) ((255.0f * fraction) + ((1.0f - fraction) * 179.0f)), 0, 0, 0);
    }

    private int tabIndex(TextView textView) {
        return this.mTabsView.indexOfChild(textView);
    }

    /**
     * The accessibility click is not sent for the first page set (previous -1) or for an index
     * outside the tabs; the listener gets both the old and new index.
     */
    private void switchCurrentPage(int index) {
        if (this.mCurrentPageIndex != index) {
            if (!(this.mCurrentPageIndex == -1 || index < 0 || index >= this.mTabsView.getChildCount())) {
                this.mTabsView.getChildAt(index).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            int oldIndex = this.mCurrentPageIndex;
            this.mCurrentPageIndex = index;
            if (this.mOnCurrentPageChangedListener != null) {
                this.mOnCurrentPageChangedListener.onCurrentPageChanged(oldIndex, this.mCurrentPageIndex);
            }
        }
    }

    private TextView newTabView(String title) {
        TextView tabView = new TextView(getContext()) {
            // When width isn't exact, the tab is remeasured at 20dp plus twice the text size
            // whatever the title; 51px text at density 3 gives 162px, and longer titles are
            // ellipsized.
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((((float) UiUtils.dip2px(getContext(), 20.0f)) + (getTextSize() * 2.0f))), MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            }
        };
        tabView.setText(title);
        tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) UiUtils.sp2px(getContext(), 17.0f));
        tabView.setGravity(Gravity.CENTER);
        tabView.setSingleLine(true);
        tabView.setIncludeFontPadding(false);
        tabView.setEllipsize(TextUtils.TruncateAt.END);
        tabView.getPaint().setSubpixelText(true);
        return tabView;
    }

    private TextView newSearchView() {
        // Placed below the tab bar by setting its top margin to the bar's measured height; that
        // margin is read by the parent's next layout. Translation is floored at minus its height
        // and fades it: at -height/2 alpha is 0.5, at -height it is 0.
        TextView searchView = new TextView(getContext()) {
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                ((LayoutParams) getLayoutParams()).topMargin = StoreTabView.this.mTabBarView.getMeasuredHeight();
                super.onLayout(changed, left, top, right, bottom);
            }

            public void setTranslationY(float translationY) {
                super.setTranslationY(Math.max(translationY, (float) (-getHeight())));
                setAlpha(Math.max(0.0f, (translationY / ((float) getHeight())) + 1.0f));
            }
        };
        // 33dp tall with 15dp side margins.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dip2px(getContext(), 33.0f));
        layoutParams.setMargins(UiUtils.dip2px(getContext(), 15.0f), 0, UiUtils.dip2px(getContext(), 15.0f), 0);
        searchView.setLayoutParams(layoutParams);
        searchView.setPadding(UiUtils.dip2px(getContext(), 12.0f), 0, 0, 0);
        searchView.setCompoundDrawablePadding(UiUtils.dip2px(getContext(), 8.0f));
        searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.surfing__surfing_tab_view__search_light, 0, 0, 0);
        searchView.setBackground(getResources().getDrawable(R.drawable.surfing__immersive_surfing_view__search_bar));
        searchView.setTextSize(12.0f);
        searchView.setGravity(Gravity.CENTER_VERTICAL);
        searchView.setTextColor(Color.parseColor("#828282"));
        return searchView;
    }

    public View getTabView() {
        return this.mTabBarView;
    }

    public View getSearchBarView() {
        return this.mSearchBarView;
    }

    /**
     * Indices of visible pages in order, so collapsed pages are left out.
     */
    public List<Integer> getVisibleList() {
        List<Integer> visibleList = new ArrayList();
        for (int i = 0; i < this.mFlipperView.getChildCount(); i++) {
            if (this.mFlipperView.getChildAt(i).getVisibility() == View.VISIBLE) {
                visibleList.add(Integer.valueOf(i));
            }
        }
        return visibleList;
    }

    public View getStatusView() {
        return this.mStatusView;
    }

    /**
     * Clears the current index, map, pages and tabs; the listener, dot index and queued requests
     * are kept.
     */
    public void reset() {
        this.mCurrentPageIndex = -1;
        this.mVisibleViewIndexMap.clear();
        this.mFlipperView.reset();
        this.mTabsView.removeAllViews();
    }

    protected boolean canDragToSwitch() {
        return true;
    }

    /**
     * Redraw places or hides the dot from the new index.
     */
    public void setDotTabIndex(int index) {
        this.mDotTabIndex = index;
        this.mTabBarView.invalidate();
    }

    /**
     * Joins visible tab titles with commas and logs them with the tab container under "kw"; any
     * Throwable is swallowed.
     */
    public void reportChannel() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String separator = "";
            for (int i = 0; i < this.mTabsView.getChildCount(); i++) {
                View childAt = this.mTabsView.getChildAt(i);
                if ((childAt instanceof TextView) && childAt.getVisibility() == View.VISIBLE) {
                    stringBuilder.append(separator);
                    stringBuilder.append(((TextView) childAt).getText());
                    separator = ",";
                }
            }
            AutoLogManager.get().onView(this.mTabContainer, "kw", stringBuilder.toString());
        } catch (Throwable th) {
        }
    }

    /**
     * Returns null for a missing or non-text child, or if the lookup throws.
     */
    public String getChannelName(int index) {
        try {
            View childAt = this.mTabsView.getChildAt(index);
            if (childAt instanceof TextView) {
                return ((TextView) childAt).getText().toString();
            }
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Returns index when that page is visible or when no page is visible. Otherwise it returns the
     * first visible page.
     */
    private int getVisibleIndex(int index) {
        List visibleList = getVisibleList();
        if (visibleList.isEmpty() || visibleList.contains(Integer.valueOf(index))) {
            return index;
        }
        return ((Integer) visibleList.get(0)).intValue();
    }

    /**
     * Subclass hook run when scrolling goes idle; no-op here.
     */
    protected void readjustScrollTranslation(int readjustIndex) {
    }

    /**
     * The base value keeps the bar and status view opaque white and the button in search mode;
     * subclasses return less to fade them.
     */
    protected float calcVisibleViewsMixedAlpha() {
        return 1.0f;
    }

    /**
     * One queued request: target index, force flag and finish callback.
     */
    private static class ShowPageAction {
        private final int mIndex;
        private final boolean mForce;
        private final Runnable mOnFinish;

        public ShowPageAction(int index, boolean force, Runnable onFinish) {
            this.mIndex = index;
            this.mForce = force;
            this.mOnFinish = onFinish;
        }

        public int getSupposePageIndex() {
            return this.mIndex;
        }

        public boolean forceShowPage() {
            return this.mForce;
        }

        public Runnable onFinish() {
            return this.mOnFinish;
        }
    }

    /**
     * Receives -1 as the old index on the first flip and after reset.
     */
    public interface OnCurrentPageChangedListener {
        void onCurrentPageChanged(int oldIndex, int newIndex);
    }
}
