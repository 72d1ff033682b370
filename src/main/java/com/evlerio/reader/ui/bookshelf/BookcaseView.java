/*
 * Shows up to four or six recently read books as overlapping covers in one row, with the front
 * cover near the middle and smaller covers stacked behind it toward both ends. setBooks stores the
 * list and reBuildChildView creates one cover child per shown book, and onMeasure rebuilds again
 * whenever the measured width changes. onLayout places the covers bottom-aligned, with an overlap
 * worked out from their total width. draw then adds shadows between neighbours and at both ends.
 * mIndex maps each left-to-right slot to a stacking rank, and getView turns that rank into a child
 * index; layout and drawing share this mapping.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.ui.general.BookCoverDrawable;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 最近在读View,实现了多本交叠层叠展示, 但不负责数据获取和数据更新
 */
public class BookcaseView extends FrameLayout {
    //层叠方案是按照层叠高低来的,需要转换成按照显示大小显示

    private onItemViewClickListener mListener;  //最近在读监听
    /**
     * Holds the caller's list itself. Book i is shown at stacking rank i, so book 0 is the front
     * cover.
     */
    private List<Book> mBooks = new LinkedList<Book>(); //最近在读OneBook的data
    /**
     * Set in the constructor from the screen width, then recomputed in onMeasure from the real
     * width.
     */
    private int mItemWidth = -1;  //当前封面宽
    private int mItemHeight = -1;  //当前封面高

    private int[] mIndex; //封面层叠下标数组从左到右的封面层叠层次
	private int mChildCount; //childview个数
	private int mWidth;      //控件的宽
	private int[] CHILD_INDEX;  //自定义封面层叠层次
	
    private final int mShelfPadding; //书架左右padding
    private final Drawable mLeftShadow;  //封面左边阴影
    private final Drawable mRightShadow; //封面右边阴影
	private final Drawable mBeginShadow;
	private final Drawable mEndShadow;	
    
    public BookcaseView(Context context) {
        super(context);

        mShelfPadding = Math.round(getResources().getDimension(R.dimen.general__shared__cover_grid_horz_padding));
        setPadding(UiUtils.dip2px(getContext(), 18), 0, UiUtils.dip2px(getContext(), 18), 0);//左右padding
        mItemWidth = ReaderUi.calcBookCoverWidth(getContext(),getResources().getDisplayMetrics().widthPixels - mShelfPadding * 2);
        // Keeps a 256:349 width-to-height ratio; a cover width of 256 gives a height of 349, and
        // the cast truncates any fraction.
        mItemHeight = (int) (mItemWidth * 349 / 256.0f);

        mLeftShadow = getResources()
                .getDrawable(R.drawable.bookshelf__recently_reading_left_shadow);

        mRightShadow = getResources()
                .getDrawable(R.drawable.bookshelf__recently_reading_right_shadow);

        //首尾阴影
        mBeginShadow = getResources()
                .getDrawable(R.drawable.bookshelf__recently_reading_begin_shadow);

        mEndShadow = getResources()
                .getDrawable(R.drawable.bookshelf__recently_reading_end_shadow);

		// Each value is the stacking rank of the cover at that left-to-right slot, 0 being the
		// front. The non-HD scheme puts rank 1 at the left edge, the front cover second from the
		// left, and ranks 2 and 3 to its right.
		if (DkApp.get().forHd()) {
			//书架从左到右封面样式需要的层叠方案(书架封面从左到右显示0,没有显示的代表不显示)
			CHILD_INDEX = new int[] {3, 1, 0, 2, 4, 5};
		} else {
			//书架从左到右封面样式需要的层叠方案(书架封面从左到右显示0,没有显示的代表不显示)
			CHILD_INDEX = new int[] {1, 0, 2, 3};
		}

        // A FrameLayout skips its own draw pass by default, so without this the draw override
        // would never paint the shadows.
        setWillNotDraw(false);
    }

    /**
     * 设置展示数据
     * */
    public void setBooks(List<Book> books,boolean hasDiscountBook) {
        refreshViewWhenDataChanged(books,hasDiscountBook);
    }

    /**
     * 追加监听，参见{@link onItemViewClickListener}
     * */
    public void setOnItemClickListener(onItemViewClickListener listener) {
        // Must be set before any cover is tapped or long-pressed, because both handlers call it
        // without a null check.
        this.mListener = listener;
    }

    /**
     * 计算封面碎片layout
     * */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mItemWidth = ReaderUi.calcBookCoverWidth(getContext(),width - mShelfPadding * 2);
        mItemHeight = (int) (mItemWidth * 349 / 256.0f);
        // The height is forced to exactly one full cover height plus the top padding, whatever the
        // parent offers; only the width comes from the spec.
        int h = MeasureSpec.makeMeasureSpec(mItemHeight + getPaddingTop(), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, h);

        // mWidth starts at 0, so the first measure pass always builds the children; later passes
        // rebuild only when the width changes, e.g. on rotation.
        if (mWidth != getMeasuredWidth()) {
            mWidth = getMeasuredWidth();
            reBuildChildView();
        }
    }

    /**
     * 封面碎片被安放的位置
     * */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        int left = getPaddingLeft();
        int right = (r - l) - getPaddingRight();

        int width = getTotalCoverWidth();
        int space = 0;
        // With at least two covers there are two cases. If they fit, the row is centred with a
        // fixed 3px overlap. Otherwise the excess width is spread evenly over the gaps as overlap,
        // e.g. three covers totalling 700px in a 600px area overlap by (700-600)/2 = 50px.
        if(childCount >= 2)
        {
			if (width < right - left) {
				// Centres the overlapped row width (the total minus 3px per gap) in the free
				// space, plus one pixel; three covers totalling 500px in 600px start (600-494)/2+1
				// = 54px in from the padding.
				left += (right - left - (width - 3 * (childCount - 1))) / 2 + 1;
				space = 3;
			} else {
				space = (width - (right - left)) / (childCount - 1);
			}
        }
        else
        {
            // With one cover the gap term is zero, so the cover is simply centred; with none the
            // loop below does nothing.
            left += (right - left - (width - 3 * (childCount - 1))) / 2 + 1;
            space = 3;
        }

        for (int i = 0; i < childCount; ++i) {
            // i is a left-to-right slot, so getView picks the child whose rank mIndex assigns to
            // that slot.
            View view = getView(i);
            // Every cover is bottom-aligned, so the smaller back covers leave space above them
            // rather than below.
            view.layout(left, (b - t) - view.getMeasuredHeight(), left + view.getMeasuredWidth(), b - t);
            if (space < 0) { //如果是正值,就相交,如果是负值就分开
                left += view.getMeasuredWidth();
            } else { //相交会产生小三角形, 根据重叠的数量来决定
                left += view.getMeasuredWidth() - space;
            }
        }
    }

    /**
     * 设定阴影
     * */
    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the shadows land on top of the covers.
        super.draw(canvas);
        int count = getChildCount();
        // Each neighbour pair gets a shadow on the cover further back. A higher rank on the left
        // means the right cover is in front, so the left shadow is drawn against that cover's left
        // edge.
        for (int i = 0; i < count - 1; ++i) {
            boolean start = mIndex[i] > mIndex[i + 1];
            drawShadow(canvas, getView(i), getView(i + 1), start);
        }
		
		if (count == 0) {
			return;
		}
		View begin = getView(0);
        //计算开始阴影的位置
        int left = Math.max(begin.getLeft() - mBeginShadow.getIntrinsicWidth(), UiUtils.dip2px(this.getContext(), 18));
        int top = Math.max(begin.getBottom() - mBeginShadow.getIntrinsicHeight(),begin.getTop());
        mBeginShadow.setBounds(
                left,
                top,
                begin.getLeft(),
                begin.getBottom());
        mBeginShadow.draw(canvas);
		
		View end = getView(count - 1);
		// The end shadow mirrors this on the right, but is clamped against the screen width minus
		// 18dp rather than the view's own width.
		int right = Math.min(end.getRight() + mEndShadow.getIntrinsicWidth(), getResources().getDisplayMetrics().widthPixels - UiUtils.dip2px(this.getContext(), 18));
        int bottom = Math.max(end.getBottom() - mEndShadow.getIntrinsicHeight(),end.getTop());
        mEndShadow.setBounds(
                end.getRight(),
                bottom,
                right,
                end.getBottom());
        mEndShadow.draw(canvas);
		
    }

    /**
     * 同时清除所有子View的动画
     * */
    @Override
    public void clearAnimation() {
        super.clearAnimation();
        int count = getChildCount();
        for(int i=0; i<count; i++) {
            View child = getChildAt(i);
            child.clearAnimation();
        }
    }

    /**
     * Passes the state to every cover; reBuildChildView also copies it into new covers, so a
     * rebuild keeps it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int count = getChildCount();
        for(int i=0; i<count; i++) {
            View child = getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    /**
     * 绘制封面上的阴影
     * */
    private void drawShadow(Canvas canvas, View a, View b, boolean start) {
        // When start is true, a is further back than b, and the shadow is a strip of mLeftShadow's
        // width ending at b's left edge. Otherwise it is a strip of mRightShadow's width starting
        // at a's right edge. Either way the strip spans the height of the back cover.
        int left = start ? b.getLeft() - mLeftShadow.getIntrinsicWidth() : a.getRight();
        int top = start ? a.getTop() : b.getTop();
        int right = start ? b.getLeft() : a.getRight() + mRightShadow.getIntrinsicWidth();
        int bottom = start ? a.getBottom() : b.getBottom();
        Drawable d = start ? mLeftShadow : mRightShadow;
        d.setBounds(left, top, right, bottom);
        d.draw(canvas);
    }

    /**
     * 获取childview下标
     * @param index 封面层叠下标数组从左到右的封面层叠层次
     * @return childview下标
     */
    private int getViewIndex(int index) {
        // Covers are inserted at child index 0, so book r ends up at child index count-1-r; this
        // turns a rank from mIndex back into that index. With 4 children, rank 0 maps to child 3,
        // which is drawn last and so sits on top.
        return getChildCount() - (mIndex[index] + 1);
    }

    /**
     * 获取封面childview
     * @param index 从左到右第几个封面
     * @return 封面childview
     */
    private View getView(int index) {
        return getChildAt(getViewIndex(index));
    }

    /**
     * HD横屏显示层叠方案的全部封面,竖屏少显示一个;非HD显示层叠方案的全部封面
     */
	//计算展示封面本数
	private int calcMaxItemsNum() {
		// HD landscape shows all six slots, HD portrait five, and other devices four;
		// reBuildChildView then caps this by the book count.
		if (DkApp.get().forHd()) {
			if (DkPublic.isLandscape(getContext())){
				return CHILD_INDEX.length;
			} else {
				return CHILD_INDEX.length-1;
			}
		} else {
			return CHILD_INDEX.length;
		}
	}

    //获取封面控件显示的尺寸
	private Point getItemViewSize(int index){
		Point point = new Point();
		// (index+1)/2 is integer division, so sizes step down in pairs: rank 0 is full size, ranks
		// 1 and 2 are 85%, ranks 3 and 4 are 70%, and rank 5 is 55%. A 200px cover at rank 3 is
		// 140px wide.
		point.x += Math.round(mItemWidth - mItemWidth * (0.15f * ((index + 1) / 2)));
		point.y += Math.round(mItemHeight - mItemHeight * (0.15f * ((index + 1) / 2)));
		return point;
	}

    /**
     * 根据数据量重新计算封面
     * */
    private void reBuildChildView() {
        removeAllViews();
		mChildCount = Math.min(mBooks.size(), calcMaxItemsNum());
		mIndex = new int[mChildCount];

		// Keeps the scheme's order but drops ranks that have no book; with three books, non-HD
		// {1,0,2,3} becomes {1,0,2}. Each scheme holds every rank from 0 once, so exactly
		// mChildCount entries remain.
		for (int i = 0, count = 0; i < CHILD_INDEX.length; ++i) {
			if (CHILD_INDEX[i] < mChildCount) {
				mIndex[count++] = CHILD_INDEX[i];
			}
		}
		
        int count = mChildCount;
        for (int i = 0; i < count; ++i) {
            RecentCoverView view = new RecentCoverView(getContext());
            // Book i is sized for rank i. Inserting at index 0 puts later, further-back books
            // earlier in the child list, so they are drawn under the earlier ones.
            view.setItemData(mBooks.get(i));
            view.setEnabled(isEnabled());

			Point itemSize = getItemViewSize(i);
			
			addView(view, 0, new LayoutParams(itemSize.x, itemSize.y));

            attachItemViewClickListener(view);
            attachItemViewLongClickListener(view);
        }
    }

    private void attachItemViewClickListener(View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecentCoverView view = (RecentCoverView) v;
                // The book comes from the tapped cover itself, so it is right whichever slot that
                // cover occupies.
                mListener.onItemViewClicked((Book) view.getItem(), view);
            }
        });
    }

    private void attachItemViewLongClickListener(View view) {
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RecentCoverView view = (RecentCoverView) v;
                // The delete callback posts the caller's finishing runnable to this view's message
                // queue instead of running it inline; the cancel runnable does nothing.
                onItemViewDeleteListener deleteListener = new onItemViewDeleteListener() {
                    @Override
                    public void onItemViewDelete(final Runnable finishedRunnable) {
                        BookcaseView.this.post(finishedRunnable);
                    }
                };
                Runnable cancelRunnable = new Runnable() {
                    @Override
                    public void run() {}
                };
                mListener.onItemViewLongClicked((Book) view.getItem(), view, deleteListener, cancelRunnable);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * 封面宽总和
     * */
    private int getTotalCoverWidth() {

        int totalSize = 0;
        // Uses the same rank-based sizes as the children's layout params; mChildCount must already
        // be set by reBuildChildView.
        for (int i = 0; i < mChildCount; ++i)
		{
			Point size = getItemViewSize(i);
			totalSize += size.x;
		}
		
        return totalSize;
    }

    /**
     * 数据变化后重建封面
     * */
    private void refreshViewWhenDataChanged(List<Book> books, boolean hasDiscountBook) {
        mBooks = books;
        // Removes all earlier covers and recreates them from the new list.
        reBuildChildView();
    }

    /**
     * 针对封面的显示模板
     * */
    private class RecentCoverView extends BookshelfGridItemView {

        private BookCoverDrawable mRecentCoverDrawable;

        public RecentCoverView(Context context) {
            super(context);
        }

        @Override
        protected void applyItemStyle() {
            setShowOption(2);
        }

        /**
         * 计算封面控件尺寸
         * */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Without a given width the shared default cover width is used; the height follows the
            // same 256:349 ratio.
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // 判断是否是 Unspecified, 即没有确定的 Size
            if (mode == MeasureSpec.UNSPECIFIED) {
                // Use default cover width
                width = getResources().getDimensionPixelSize(R.dimen.general__shared__cover_grid_width);
            }
            int height = Math.round(width * 349 / 256.0f);
            //先算出一张封面的尺寸

            Drawable drawable = getCoverDrawable();
            // The final size is read back from the cover drawable's bounds after they are set, and
            // the children are measured to those bounds.
            drawable.setBounds(0, 0, width, height);

            // 再把这个 Size 拿来确定 Cover View 的 Size
            width = getCoverDrawable().getBounds().width();
            height = getCoverDrawable().getBounds().height();

            measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            setMeasuredDimension(width, height);
        }

        /**
         * 根据封面区域和阴影的padding计算封面在 View 中显示的位置和大小
         * */
        @Override
        protected void updatePadding(Rect rect) {
            // Get padding by bounds of recent reading cover drawable and the width of drop shadow
            rect.set(getCoverDrawable().getBounds());
            // The cover's drawn area is its bounds inset by the shadow image's padding; the
            // temporary rect is borrowed from a shared pool and must be released after use.
            Rect padding = UiUtils.tempRects.acquire();
            getResources().getDrawable(R.drawable.bookshelf__recently_reading_cover_shadow)
                    .getPadding(padding);
            rect.left += padding.left;
            rect.top += padding.top;
            rect.right -= padding.right;
            rect.bottom -= padding.bottom;
            UiUtils.tempRects.release(padding);
        }

        @Override
        protected BookCoverDrawable getBookCoverDrawable() {
            // Created once per view with the recently-reading shadow, then reused on every later
            // call.
            if(mRecentCoverDrawable == null) {
                mRecentCoverDrawable = new BookCoverDrawable(getContext(),
                        R.drawable.bookshelf__recently_reading_cover_shadow);
                mRecentCoverDrawable.setCallback(mDrawableCallback);
            }
            return mRecentCoverDrawable;
        }

        @Override
        public void setItemData(BookshelfItem item) {
            super.setItemData(item);
			// Covers in this row never show the discount overlay.
			mDiscountView.setVisibility(View.GONE);
            invalidate();
        }
    }

    /**
     * 监听器，针对item点击/长按响应
     * */
    public interface onItemViewClickListener {

        void onItemViewClicked(Book item, View itemView);

        /**
         * Receives the book of the long-pressed cover, a delete listener that posts its runnable
         * on this view, and a cancel runnable that does nothing.
         */
        void onItemViewLongClicked(Book item, View itemtView, onItemViewDeleteListener deleteListener, Runnable cancelRunnable);
    }

    /**
     * 监听器，针对item删除后的响应
     * */
    public interface onItemViewDeleteListener {
        void onItemViewDelete(Runnable finishedRunnable);
    }
}
