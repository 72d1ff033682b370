/*
 * Renders one bookshelf row in list style: a cover drawable on the left, a title line, an optional
 * chapter/author info line and status line stacked beside it, and a right-aligned discount button
 * or new-chapter bubble. setItemData decides which of these are visible and fills their text.
 * onMeasure then fixes the cover drawable bounds and measures children. onLayout positions the
 * children relative to those cover bounds, so it relies on onMeasure having run first. Drag and
 * view bounds are reported in screen coordinates, reusing per-instance rect and point objects.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.store.DkFictionDiscountInfo;
import com.evlerio.reader.ui.general.BookCoverDrawable;
import com.evlerio.reader.ui.general.FixNinePatchFactory;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class BookshelfListItemView extends BookshelfItemView {
    /**
     * Multiplier from cover width to cover height in onMeasure; for a 100 px wide cover the height
     * is round(100 × 1.3768737) = 138 px.
     */
    private static final float BOOKSHELF_LIST_ITEM_SCALE = 1.3768737F;
    private static final int COLOR_DISCOUNT = Color.WHITE;
    private static final int COLOR_DISCOUNT_PURCHASED = 0xff999999;

    private final TextView mDiscountView;
    private final int mContentPadding;
    private final TextView mChapterInfoView;
    private final TextView mChapterBubbleView;
    /**
     * Static, so the paddings are read once from the first instance's drawables and then shared by
     * every list item view.
     */
    private static Rect sBookCoverPadding;
    private static Rect sCategoryCoverPadding;

    public BookshelfListItemView(Context context) {
        this(context, null);
    }

    public BookshelfListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContentPadding = UiUtils.dip2px(context, 20);

        // Wrap-content width lets the title's measured width follow its text, capped by the width
        // spec passed in onMeasure.
        mNameLineView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        mChapterInfoView = new TextView(context);
        mChapterInfoView.setSingleLine();
        mChapterInfoView.setEllipsize(TruncateAt.END);
        mChapterInfoView.setTextColor(Color.parseColor("#A8A8A8"));
        mChapterInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(
                        R.dimen.general__shared__bookshelf_list_item_progress_size));
        this.addView(this.mChapterInfoView);

        mChapterBubbleView = new TextView(context);
        mChapterBubbleView.setTextColor(0xfff5493c);
        mChapterBubbleView.setSingleLine();
        mChapterBubbleView.setTextSize(10);
        mChapterBubbleView
                .setBackgroundResource(R.drawable.general__shared__message_list_bubble);
        int bubbleHPadding = UiUtils.dip2px(context, 6);
        // Horizontal padding is in dp, but the vertical 3 is raw pixels.
        mChapterBubbleView.setPadding(bubbleHPadding, 3, bubbleHPadding, 3);
        // Hidden until setItemData finds new chapters and no visible discount button, because both
        // occupy the same right-edge slot.
        mChapterBubbleView.setVisibility(View.GONE);
        this.addView(mChapterBubbleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.mDiscountView = new TextView(context);
        mDiscountView.setSingleLine();
        mDiscountView.setTextSize(11);
        mDiscountView.setGravity(Gravity.CENTER);
        // The fixed 56×25 dp width is also what onMeasure reserves on the right, even while the
        // button is hidden.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(UiUtils.dip2px(context, 56),
                UiUtils.dip2px(context, 25));
        mDiscountView.setVisibility(View.GONE);
        this.addView(mDiscountView, params);

        mDiscountView.setOnClickListener(mOnDiscountClickListener);
    }

    @Override
    public RectF getDragBounds() {
        if (mDragBounds == null)
            mDragBounds = new RectF();
        mDragBounds.set(0, 0, getWidth(), getHeight());
        // The bounds cover the whole view, converted from local to screen coordinates; the same
        // RectF is returned on each call, so callers must copy it to keep a value.
        UiUtils.transformRectToScreen(mDragBounds, this);
        return mDragBounds;
    }

    @Override
    public RectF getViewBounds() {
        if (mViewBounds == null) {
            mViewBounds = new RectF();
        }
        Rect tempRect = UiUtils.tempRects.acquire();
        // Insets the bounds horizontally by the cover drawable's padding so the drawable's left
        // and right padding is excluded; the pooled rect must be released after use.
        this.getCoverDrawable().getPadding(tempRect);
        this.mViewBounds.set(tempRect.left, 0, getWidth() - tempRect.right, getHeight());
        UiUtils.transformRectToScreen(this.mViewBounds, this);
        UiUtils.tempRects.release(tempRect);
        return this.mViewBounds;
    }

    @Override
    public PointF getViewCenter() {
        if (this.mDragCenter == null)
            this.mDragCenter = new PointF();
        this.mDragCenter.set(this.getWidth() / 2f, this.getHeight() / 2f);
        UiUtils.transformPointToScreen(this.mDragCenter, this);
        return this.mDragCenter;
    }

    @Override
    protected Rect bookCoverPadding() {
        // Lazily filled from this instance's cover drawable; later instances reuse the cached
        // value without rereading their own drawable.
        if (sBookCoverPadding == null) {
            sBookCoverPadding = new Rect();
            getCoverDrawable().getPadding(sBookCoverPadding);
        }
        return sBookCoverPadding;
    }

    @Override
    protected Rect categoryCoverPadding() {
        if (sCategoryCoverPadding == null) {
            sCategoryCoverPadding = new Rect();
            Drawable categoryCoverDrawable = FixNinePatchFactory.fixNinePatch(getContext(),
                    R.drawable.general__shared__book_list_category_shadow);
            // If the drawable cannot be loaded the cached rect stays all zero, and onMeasure then
            // adds no padding around the cover.
            if (categoryCoverDrawable != null) {
                categoryCoverDrawable.getPadding(sCategoryCoverPadding);
            }
        }
        return sCategoryCoverPadding;
    }

    @Override
    protected boolean isDrawCoverChapterBubble() {
        return false;
    }

    @Override
    protected void initNameLineView() {
        mNameLineView.setSingleLine();
        mNameLineView.setEllipsize(TruncateAt.END);
        mNameLineView.setTextColor(Color.parseColor("#000000"));
        mNameLineView.setIncludeFontPadding(false);
        mNameLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.general__shared__bookshelf_list_item_title_size));
    }

    @Override
    protected void initStatusLineView() {
        this.mStatusLineView.setSingleLine();
        this.mStatusLineView.setEllipsize(TruncateAt.END);
        this.mStatusLineView.setTextColor(Color.parseColor("#A8A8A8"));
        this.mStatusLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.general__shared__bookshelf_list_item_progress_size));
        this.mStatusLineView.setVisibility(View.GONE);
    }

    @Override
    public void setItemData(final BookshelfItem item) {
        // The superclass call runs first because isBook, isCategory and mLatestChapterCount below
        // reflect the item it has just stored.
        super.setItemData(item);
        String infoString = "";
        if (this.isBook()) {
            Book book = (Book) item;
            DkFictionDiscountInfo discountInfo = book.getFictionDiscountInfo();
            // A discount counts as valid while its end time is in the future, or when the info is
            // flagged as just purchased even after expiry.
            boolean isDiscountValid = book.discountEndTime() > System
                    .currentTimeMillis()
                    || (discountInfo != null && discountInfo.amomentPurchased);
            if(!this.isInSelectMode() && isDiscountValid && Bookshelf.get().getShowDiscountViewState().equalsValue(true)) {
                this.mDiscountView.setVisibility(View.VISIBLE);
                // The purchased flag is consumed here, so the "purchased" label is shown for this
                // bind only; five seconds later the shelf is asked to refresh, and on that rebind
                // the flag is false.
                if (discountInfo.amomentPurchased) {
                    discountInfo.amomentPurchased = false;
                    this.mDiscountView.setClickable(false);
                    this.mDiscountView.setTextColor(COLOR_DISCOUNT_PURCHASED);
                    this.mDiscountView.setBackground(null);
                    this.mDiscountView.setText(R.string.bookshelf__list_item__purchased);
                    MainThread.runLater(new Runnable() {
                        @Override
                        public void run() {
                            BookshelfListItemView.this.mShelfFeature.notifyBookshelfItemsChanged();
                        }
                    }, 5000);
                } else {
                    this.mDiscountView.setClickable(true);
                    // The raw discount number is passed through compatDiscountNumber before being
                    // formatted into the label.
                    final int displayDiscount = BookshelfUtils.compatDiscountNumber(discountInfo.getDiscountNumber());
                    final String discountStr = this.getContext().getString(R.string.bookshelf__list_item__discount, displayDiscount);
                    this.mDiscountView.setTextColor(COLOR_DISCOUNT);
                    this.mDiscountView
                            .setBackgroundResource(R.drawable.bookshelf__discount_view__button_bg);
                    this.mDiscountView.setText(discountStr);
                }
            } else {
                this.mDiscountView.setVisibility(View.GONE);
            }
            // Serial store books show their latest chapter name, taken from the last array entry;
            // with no chapters they show how long ago the book was added; every other book shows
            // its author.
            if (book.isDkStoreBook() && book.isSerial()) {
                String[] chapters = ((DkBook) book).serialChapters();
                if (chapters.length > 0) {
                    infoString = String.format(getResources().getString(
                            R.string.bookshelf__list_item__new_chapter), chapters[chapters.length - 1]);
                } else {
                    infoString = String.format(getResources().getString(
                                    R.string.bookshelf__list_item__added_time),
                            ReaderUi.formatPastDuration(getContext(), book.getAddedDate()));
                }
            } else {
                infoString = book.getAuthor();
            }
        } else if (this.isCategory()) {
            BookCategory category = (BookCategory) item;
            StringBuilder builder = new StringBuilder();
            for (Book book : category.getBooks()) {
                // Keeps a book unless local-only display is on and the book exists only in the
                // cloud; kept titles are wrapped in title marks and joined with no separator.
                if ((!BookshelfFeature.isBookshelfOnlyShowLocalBooks()) || !book.isCloudOnlyItem()) {
                    builder.append(String.format(getResources().getString(R.string.general__shared__book_title_marks), book.getItemName()));
                }
            }
            infoString = builder.toString();
            // Category rows never make the discount button clickable, unlike the book branch.
            this.mDiscountView.setClickable(false);
            if(!this.isInSelectMode() && category.discountEndTime(this.mShelfFeature.isOnlyShowLocalBooks()) > System
                    .currentTimeMillis() && Bookshelf.get().getShowDiscountViewState().equalsValue(true)) {
                this.mDiscountView.setVisibility(View.VISIBLE);
                final int displayDiscount = BookshelfUtils.compatDiscountNumber(category.discountNumber());
                final String discountStr = this.getContext().getString(R.string.bookshelf__list_item__discount, displayDiscount);
                this.mDiscountView.setTextColor(COLOR_DISCOUNT);
                this.mDiscountView.setBackgroundResource(R.drawable.bookshelf__discount_view__button_bg);
                this.mDiscountView.setText(discountStr);
            } else {
                this.mDiscountView.setVisibility(View.GONE);
            }
        } else {
            this.mDiscountView.setVisibility(View.GONE);
        }
        // An empty string, such as a book with no author or a category with no listed books, hides
        // the info line, and onLayout then closes the gap.
        if (!TextUtils.isEmpty(infoString)) {
            mChapterInfoView.setVisibility(View.VISIBLE);
            mChapterInfoView.setText(infoString);
        } else {
            mChapterInfoView.setVisibility(View.GONE);
        }
        // The bubble appears only outside select mode, when the discount button is hidden and
        // there is at least one new chapter.
        if (!this.isInSelectMode() && this.mDiscountView.getVisibility() != View.VISIBLE
                && this.mLatestChapterCount > 0) {
            mChapterBubbleView.setVisibility(View.VISIBLE);
            mChapterBubbleView.setText(String.format(getResources().getString(
                    R.string.bookshelf__shared__d_new_chapters), this.mLatestChapterCount));
        } else {
            mChapterBubbleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void drawSelection(Canvas canvas, Rect bounds) {
        // A single checked or unchecked icon is chosen from whether anything is selected in edit
        // mode, not from this item alone.
        Drawable checkable = this.getSelectedCountInEditMode() > 0 ? this.mCheckedDrawable : this.mUnCheckedDrawable;

        int checkLeft = this.getRight() - this.mContentPadding;
        // Centres the icon vertically; for a 300 px tall view and a 60 px icon the top is 150 − 30
        // = 120.
        int checkTop = this.getMeasuredHeight() / 2 - checkable.getIntrinsicHeight() / 2;
        checkable.setBounds(checkLeft, checkTop, checkLeft + checkable.getIntrinsicWidth(), checkTop + checkable.getIntrinsicHeight());
        checkable.draw(canvas);
    }

    @Override
    protected BookCoverDrawable getBookCoverDrawable() {
        if (this.mBookCoverDrawable == null) {
            // Created once per view with the list shadow resource and wired to the drawable
            // callback so invalidations reach this view.
            this.mBookCoverDrawable = new BookCoverDrawable(this.getContext(),
                    R.drawable.general__shared__book_list_shadow, false);
            mBookCoverDrawable.setCallback(this.mDrawableCallback);
        }
        return mBookCoverDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The row height always comes from a dimension resource; the incoming height spec is
        // ignored.
        final int viewHeight = getResources().getDimensionPixelSize(R.dimen.general__shared__bookshelf_list_item_height);
        final int coverLeft = this.categoryCoverPadding().left;
        final int coverTop = this.categoryCoverPadding().top;
        // The category shadow padding is used for book covers too, so both kinds of row get the
        // same cover box size.
        final int coverPadding = coverLeft + this.categoryCoverPadding().right;
        final int coverVerticalPadding = coverTop + this.categoryCoverPadding().bottom;
        final int originCoverWidth = getResources()
                .getDimensionPixelSize(R.dimen.general__shared__bookshelf_cover_list_width);
        final int coverWidth = originCoverWidth;
        final int coverHeight = Math.round(originCoverWidth * BOOKSHELF_LIST_ITEM_SCALE);

        // Centres the cover vertically; with a 300 px row and a 138 px cover the top margin is 150
        // − 69 = 81 px, and the shadow padding is added beyond the cover size.
        int marginTop = (viewHeight / 2) - (coverHeight / 2);
        this.getCoverDrawable().setBounds(0, marginTop, coverWidth + coverPadding, coverHeight + coverVerticalPadding + marginTop);

        // Space kept clear on the right is the larger of the discount button width and the
        // bubble's natural width; the bubble is measured unconstrained here to find that width.
        int subtractionWidth = mDiscountView.getLayoutParams().width;
        if (mChapterBubbleView.getVisibility() == View.VISIBLE) {
            mChapterBubbleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            subtractionWidth = Math.max(subtractionWidth,
                    mChapterBubbleView.getMeasuredWidth());
        }
        // For example, with a 1080 px row, 200 px cover, 20 px padding, 32 dp = 96 px and a 168 px
        // reservation, 1080 − 200 − 20 − 96 − 168 = 596 px remain for the text.
        final int minNameWidth = viewWidth - coverWidth - coverPadding - UiUtils.dip2px(getContext(), 32) - subtractionWidth;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.makeMeasureSpec(minNameWidth, MeasureSpec.EXACTLY), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        this.measureChildren(widthMeasureSpec, heightMeasureSpec);

        // The view always takes the full offered width and the resource height.
        this.setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With show option 2, no child is positioned in this pass.
        if (this.mShowOption == 2) {
            return;
        }

        Rect coverBounds = this.getCoverDrawable().getBounds();
        // Text starts 17 dp right of the cover bounds set in onMeasure.
        int nameLeft = coverBounds.right + UiUtils.dip2px(getContext(), 17);

        // Option 1 hides the status line and widens the spacing from 3 dp to 6 dp.
        boolean isOnlyShowLocalBooks = this.mShowOption == 1;
        int lineSpacing = UiUtils.dip2px(this.getContext(), isOnlyShowLocalBooks ? 6 : 3);
        int totalLineHeight = this.mNameLineView.getMeasuredHeight();
        if (this.mChapterInfoView.getVisibility() == View.VISIBLE) {
            // Sums the heights of visible lines plus spacing so the block can be centred; e.g.
            // title 50, info 40 and status 40 with 9 px spacing give 50 + 49 + 49 = 148, so in a
            // 300 px row the title top is (300 − 148) / 2 = 76.
            totalLineHeight += this.mChapterInfoView.getMeasuredHeight() + lineSpacing;
        }
        if (!isOnlyShowLocalBooks) {
            totalLineHeight += this.mStatusLineView.getMeasuredHeight() + lineSpacing;
        }
        int parentHeight = bottom - top;

        // Info and status lines stretch from the title's left edge to this right coordinate, which
        // stops mContentPadding short of the row's right edge.
        int nameWidth = (right - left) - this.mContentPadding;
        int nameTop = (parentHeight - totalLineHeight) / 2;

        this.mNameLineView.layout(nameLeft, nameTop, nameLeft + this.mNameLineView.getMeasuredWidth(),
                nameTop + this.mNameLineView.getMeasuredHeight());

        int progressTop;
        if (mChapterInfoView.getVisibility() == View.VISIBLE) {
            progressTop = this.mNameLineView.getBottom() + lineSpacing;
            this.mChapterInfoView.layout(this.mNameLineView.getLeft(), progressTop, nameWidth,
                    progressTop + mChapterInfoView.getMeasuredHeight());
            // The status line is stacked below whichever line is last visible, so a hidden info
            // line leaves no gap.
            progressTop = mChapterInfoView.getBottom();
        } else {
            progressTop = mNameLineView.getBottom();
        }
        if (!isOnlyShowLocalBooks) {
            progressTop += lineSpacing;
            this.mStatusLineView.layout(this.mNameLineView.getLeft(), progressTop, nameWidth,
                    progressTop + this.mStatusLineView.getMeasuredHeight());
        }

        if (mDiscountView.getVisibility() == View.VISIBLE) {
            int widthDiff = mDiscountView.getMeasuredWidth();
            int heightDiff = mDiscountView.getMeasuredHeight();
            // The discount button and the bubble are both right-aligned and vertically centred in
            // the row; setItemData keeps at most one of them visible.
            int discountLeft = (right - left) - widthDiff;
            int discountTop = (parentHeight - heightDiff) / 2;
            mDiscountView.layout(discountLeft, discountTop, discountLeft + widthDiff, discountTop + heightDiff);
        }
        if (mChapterBubbleView.getVisibility() == View.VISIBLE) {
            int widthDiff = mChapterBubbleView.getMeasuredWidth();
            int heightDiff = mChapterBubbleView.getMeasuredHeight();
            int discountLeft = (right - left) - widthDiff;
            int discountTop = (parentHeight - heightDiff) / 2;
            mChapterBubbleView.layout(discountLeft, discountTop, discountLeft + widthDiff, discountTop + heightDiff);
        }
    }

    @Override
    public void clearLabels() {

    }
}
