/*
 * Builds a two-page local-books screen: a header with back and select-all controls, a tab bar, and
 * a FlipperView holding an import page (index 0) and a FileBrowserView (index 1). Tab selection
 * and page flips drive each other: choosing a tab shows that page, and a flip selects the matching
 * tab. While the flipper scrolls, the tab bar is invalidated, so its background drawable redraws a
 * sliding indicator that follows the flipper's viewport. The select-all label appears only away
 * from the import page and mirrors the selection state the browser reports.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.TabBarView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.FlipperView;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.readercore.R;

public class FileExplorerView extends FrameLayout {
    /**
     * Indicator width and height are in dp and converted on each draw, but the divider height is
     * used directly as pixels.
     */
    private static final int TAB_INDICATOR_WIDTH = 100;
    private static final int TAB_INDICATOR_HEIGHT = 2;
    private static final int TAB_DIVIDER_HEIGHT = 2;
    private static final int TAB_INDICATOR_COLOR = Color.rgb(194, 194, 194);
    private static final int TAB_DIVIDER_COLOR = Color.rgb(204, 204, 204);
    private FlipperView mFlipperView;
    private TabBarView mTabBarView;

    private DkLabelView mSelectedView;
    private FileBrowserView mBrowserViewNew;
    /**
     * Draws the indicator centred horizontally in its bounds plus a divider along the bottom;
     * onDrawTabBar shifts the canvas before drawing, so centring within the bounds is what places
     * the indicator under a tab.
     */
    private final Drawable mIndicatorDrawable = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The paint comes from a shared pool and must be released at the end of draw, after
            // both lines use it.
            Paint paint = UiUtils.tempPaints.acquire();
            paint.setColor(TAB_INDICATOR_COLOR);
            paint.setStrokeWidth(UiUtils.dip2px(getContext(), TAB_INDICATOR_HEIGHT));
            // Each y is half the stroke above bottom - 1, and strokes are centred on the line, so
            // the stroke's lower edge sits one pixel above the bottom bound.
            canvas.drawLine(
                    (bounds.width() - UiUtils.dip2px(getContext(), TAB_INDICATOR_WIDTH)) / 2f,
                    bounds.bottom - 1 - UiUtils.dip2px(getContext(), TAB_INDICATOR_HEIGHT) / 2f,
                    (bounds.width() + UiUtils.dip2px(getContext(), TAB_INDICATOR_WIDTH)) / 2f,
                    bounds.bottom - 1 - UiUtils.dip2px(getContext(), TAB_INDICATOR_HEIGHT) / 2f,
                    paint);
            paint.setColor(TAB_DIVIDER_COLOR);
            paint.setStrokeWidth(TAB_DIVIDER_HEIGHT);
            // The divider spans the whole bounds, which onDrawTabBar makes twice the bar width, so
            // the line still covers the visible bar after any shift between -w and 0.
            canvas.drawLine(
                    0,
                    bounds.bottom - 1 - TAB_DIVIDER_HEIGHT / 2f,
                    bounds.right,
                    bounds.bottom - 1 - TAB_DIVIDER_HEIGHT / 2f,
                    paint);
            UiUtils.tempPaints.release(paint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    };

    public FileExplorerView(Context context, Runnable onClose) {
        super(context);

        // The layout is attached to this view, so the findViewById calls below search it.
        LayoutInflater.from(context).inflate(R.layout.bookshelf__file_explorer_view, this, true);

        HeaderView headerView = (HeaderView) findViewById(R.id.bookshelf__file_explorer_view__header);
        headerView.setLeftTitle(getResources().getString(R.string.bookshelf__file_explorer_view__local_books));
        headerView.setOnBackListener(new HeaderView.OnBackListener() {
            @Override
            public boolean onBack() {
                // Posting onClose lets the back handling return first; returning true marks the
                // back event as consumed.
                MainThread.runLater(onClose);
                return true;
            }
        });
        mSelectedView = (DkLabelView) headerView.findViewById(R.id.bookshelf__file_explorer_view__select);
        // Stays hidden until a page other than the import page is selected.
        mSelectedView.setVisibility(View.INVISIBLE);
        mSelectedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label's current text picks the action: if it reads select all, true is
                // passed to select every browser file, otherwise false clears the selection.
                boolean selected = mSelectedView.getText().toString().equals(getContext().getString(R.string.bookshelf__shared__select_all));
                mBrowserViewNew.setSelectBrowserFiles(selected);
            }
        });

        View layout = LayoutInflater.from(context).inflate(R.layout.bookshelf__file_explorer_import_view, mFlipperView, false);
        // The scan button asks the context's FileExplorerFeature to auto-import files.
        layout.findViewById(R.id.bookshelf__file_explorer_import_view__scan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagedContext.of(getContext()).queryFeature(FileExplorerFeature.class).onAutoImportFiles();
            }
        });
        mBrowserViewNew = new FileBrowserView(context, onClose);
        mFlipperView = (FlipperView) findViewById(R.id.bookshelf__file_explorer_view__content);
        // The order of these two adds fixes the indices the tab listener passes to showChild: 0 is
        // the import page, 1 the browser.
        mFlipperView.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mFlipperView.addView(mBrowserViewNew, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mTabBarView = new TabBarView(context);
        String impotedTab = getResources().getString(R.string.bookshelf__file_explorer_view__imported);
        String browserTab = getResources().getString(R.string.bookshelf__file_explorer_view__browser);
        mTabBarView.addTabView(genTabItemView(impotedTab, 0, 2));
        mTabBarView.addTabView(genTabItemView(browserTab, 1, 2));
        // The background delegates to onDrawTabBar, which is why the bar is invalidated on every
        // flipper scroll.
        mTabBarView.setBackgroundDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                FileExplorerView.this.onDrawTabBar(canvas);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter cf) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        });
        FrameLayout tabStrimView = (FrameLayout) findViewById(R.id.bookshelf__file_explorer_view__tab);
        tabStrimView.addView(mTabBarView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mTabBarView.setSelectionChangeListener(new TabBarView.SelectionChangeListener() {
            @Override
            public void onTabSelectionChanging(int previous, int current, boolean jump) {

            }

            @Override
            public void onTabSelectionChanged(int previous, int current, boolean jump) {
                mFlipperView.showChild(current);
                // The select label is visible only while a page other than index 0 is current.
                mSelectedView.setVisibility(current != 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        mFlipperView.setOnFlipListener(new FlipperView.OnFlipListener() {
            @Override
            public void onFlip(int previous, int current) {
                // Keeps the selected tab in step when the user flips pages directly.
                mTabBarView.selectTab(current);
            }
        });
        mFlipperView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState previous, Scrollable.ScrollState current) {
            }

            @Override
            public void onScroll(Scrollable view, boolean byUser) {
                mTabBarView.invalidate();
            }
        });
        mBrowserViewNew.setSelectionListener(new FileBrowserView.SelectionListener() {
            @Override
            public void onSelectionChanged(boolean selected, boolean all) {
                // When all is reported the label reads select all but is disabled and marked
                // selected; otherwise it is enabled and offers the opposite of the current
                // selection.
                if (all) {
                    mSelectedView.setText(R.string.bookshelf__shared__select_all);
                    mSelectedView.setEnabled(false);
                    mSelectedView.setSelected(true);
                } else {
                    if (selected) {
                        mSelectedView.setText(R.string.bookshelf__shared__unselect_all);
                    } else {
                        mSelectedView.setText(R.string.bookshelf__shared__select_all);
                    }
                    mSelectedView.setEnabled(true);
                    mSelectedView.setSelected(false);
                }
            }
        });
    }

    /**
     * Progress is the viewport's left edge as a fraction of the flipper content width, mapped
     * between minIndicatorOffset and maxIndicatorOffset plus half a tab width; with bounds 2w wide
     * the indicator centre lands at offset + w. Example, left 0, w 720, two tabs, content width
     * 1440: at viewport left 0, offset = -720 + 0 + 180 = -540, centre 180 (first tab); at
     * viewport left 720, progress 0.5, offset = -720 + 360 + 180 = -180, centre 540 (second tab).
     */
    protected void onDrawTabBar(Canvas canvas) {
        int w = mTabBarView.getWidth();
        int h = mTabBarView.getHeight();

        float progress = mFlipperView.getViewportBounds().left / (float) mFlipperView.getContentWidth();

        // Without child views the indicator rests at minIndicatorOffset and the division by tab
        // count is never evaluated.
        int offset = mTabBarView.getChildCount() > 0 ? Math.round(minIndicatorOffset() +
                (maxIndicatorOffset() - minIndicatorOffset()) * progress + w / mTabBarView.getTabCount() / 2)
                : minIndicatorOffset();

        // The translation is undone afterwards so the rest of the tab bar's drawing is not
        // shifted.
        canvas.translate(offset, 0);
        mIndicatorDrawable.setBounds(0, 0, w * 2, h);
        mIndicatorDrawable.draw(canvas);
        canvas.translate(-offset, 0);
    }


    /**
     * Subtracting the bar width from its right edge puts the start of the 2w bounds so that the
     * indicator centre would fall on that edge.
     */
    private int maxIndicatorOffset() {
        return -mTabBarView.getWidth() + mTabBarView.getRight();
    }

    private int minIndicatorOffset() {
        return -mTabBarView.getWidth() + mTabBarView.getLeft();
    }

    /**
     * Passes back handling to the browser only while it is visible; false leaves the event to the
     * caller.
     */
    public boolean onBack() {
        if (mBrowserViewNew.getVisibility() == View.VISIBLE) {
            return mBrowserViewNew.onBack();
        }
        return false;
    }

    /**
     * Inflated without a parent, so the tab bar supplies layout params when adding it; the 15dp
     * vertical padding sets the tab height.
     */
    private View genTabItemView(String text, int position, int total) {
        DkLabelView tabView = (DkLabelView) LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__file_explorer_tab_view, null, false);
        tabView.setPadding(0, UiUtils.dip2px(getContext(), 15), 0, UiUtils.dip2px(getContext(), 15));
        tabView.setText(text);

        return tabView;
    }
}
