/*
 * Shows a long text as a series of pages in a pager, one page per row of a single-column grid.
 * Whenever the text is set or the grid changes size, it waits for layout and slices the text
 * again. A shared text drawable measures how much fits in the viewport, and each slice becomes an
 * adapter item. Each page view draws its slice with that same drawable. Page views are sized to
 * the viewport, so one page fills the visible area.
 */
package com.evlerio.home.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;
import com.evlerio.reader.ui.general.ListPager;

import java.util.LinkedList;

public class DkListTextView extends FrameLayout {
    private String mText = "";
    private final ListAdapter mTextAdapter = new ListAdapter();
    private final GridItemsView mListView;
    private final ListPager mPager;
    /**
     * Shared by slicing and by every page's onDraw; each use sets bounds and text before measuring
     * or drawing.
     */
    private DkTextDrawable mTextDrawable;

    @SuppressLint("ResourceType")
    public DkListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A resize of the grid slices the text again, since the page breaks depend on the viewport
        // size.
        mListView = new GridItemsView(getContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                initText();
            }
        };
        mListView.setAdapter(mTextAdapter);
        mListView.setNumColumns(1);
        mPager = new ListPager(getContext());
        mPager.setListView(mListView);
        addView(mPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mTextDrawable = new DkTextDrawable();
        // The dimen resource is read as a string and parsed as an sp value, then converted to
        // pixels.
        float textSize = Float.parseFloat(getResources().getString(R.dimen.dk_list_text_view_size));
        mTextDrawable.setTextSize(UiUtils.sp2px(getContext(), textSize));
        mTextDrawable.setGravity(Gravity.FILL_HORIZONTAL);
    }

    public DkListTextView(Context context) {
        this(context, null);
    }


    private class ListAdapter extends ItemsAdapterBase {
        private final LinkedList<String> mItems = new LinkedList<>();

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            View view = new View(DkListTextView.this.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Forces every page to exactly the viewport size, whatever spec the parent
                    // passes.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(mListView.getViewportBounds().width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mListView.getViewportBounds().height(), MeasureSpec.EXACTLY)
                    );
                }

                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // Bounds and text are reset right before drawing because the drawable is
                    // shared with the other pages and with slicing.
                    mTextDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                    mTextDrawable.setText(mItems.get(index));
                    mTextDrawable.draw(canvas);
                }
            };
            view.setBackgroundColor(Color.WHITE);
            return view;
        }

        public void sliceText() {
            mItems.clear();
            mPager.setPageSeekerVisble(VISIBLE);
            String source = mText;
            while (!TextUtils.isEmpty(source)) {
                String totalPageText;
                // The unbounded height lets the drawable lay out all remaining text before it is
                // asked how much lies in one page-sized rectangle.
                mTextDrawable.setBounds(0, 0, mListView.getViewportBounds().width(), Integer.MAX_VALUE);
                mTextDrawable.setText(source);
                totalPageText = mTextDrawable.getTextInRect(new RectF(0, 0, mListView.getViewportBounds().width(), mListView.getViewportBounds().height()));

                // Text that fits within the full height of the pager
                String realText = mTextDrawable.getTextInRect(
                        new RectF(0, 0, mListView.getViewportBounds().width(), mPager.getMeasuredHeight()));

                // If the whole text fits on one page, hide the page seeker
                if (realText.equals(mText)) {
                    // The comparison is against the full text, not the remaining source, so it can
                    // only hold on the first pass. That single page then uses the pager's full
                    // height instead of the viewport height.
                    mPager.setPageSeekerVisble(GONE);
                    totalPageText = realText;
                }

                // Stops when nothing fits; otherwise source would never shrink and the loop would
                // not end.
                if (TextUtils.isEmpty(totalPageText)) {
                    break;
                }
                // Cuts off by length the characters just taken, so the next pass measures the rest
                // from its start.
                source = source.substring(totalPageText.length());
                mItems.add(totalPageText);
            }
            // Pages are cleared at the start and rebuilt before the grid is told to refresh, so an
            // empty text leaves zero pages.
            notifyItemsChanged();
        }
    }

    public void setText(String text) {
        mText = text;
        initText();
    }

    private void initText() {
        // Slicing needs the measured viewport and pager sizes, so it is deferred until the grid
        // has been laid out.
        UiUtils.runAfterLayout(mListView, new Runnable() {
            @Override
            public void run() {
                mTextAdapter.sliceText();
            }
        });
    }
}
