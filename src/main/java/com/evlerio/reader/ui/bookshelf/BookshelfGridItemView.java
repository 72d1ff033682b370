/*
 * A grid cell for one bookshelf item. It sizes the cover at a fixed aspect ratio plus shadow
 * padding, places the name and status lines under it, and adds discount markers. For a book,
 * setItemData shows a BookshelfDiscountView child. For a category, it prepares a banner made of
 * three drawables: a background, a percent-off icon and a text. onLayout positions whichever
 * marker is in use, and onDraw paints the category banner over the cell. Both markers appear only
 * when the bookshelf's show-discount state equals true.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.store.DkFictionDiscountInfo;
import com.evlerio.reader.ui.general.BookCoverDrawable;
import com.evlerio.reader.ui.general.FixNinePatchFactory;
import com.evlerio.reader.ui.general.TextDrawable;
import com.evlerio.readercore.R;

public class BookshelfGridItemView extends BookshelfItemView {
    /**
     * Ratio of cover height to cover width. For example, a 128 px wide cover gets round(128 ×
     * 1.390625) = 178 px of height.
     */
    private static final float BOOKSHELF_GRID_ITEM_SCALE = 1.390625f;
    /**
     * Static caches shared by all instances. They are filled from the first view that asks and
     * never recomputed.
     */
    private static Rect sBookCoverPadding = null;
    private static Rect sCategoryCoverPadding = null;
    protected Drawable groupDiscountIcon;
    protected TextDrawable groupDiscountText;
    protected Drawable groupDiscountView;
    protected BookshelfDiscountView mDiscountView = new BookshelfDiscountView(getContext());

    @Override
    protected Rect bookCoverPadding() {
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
            Drawable coverDrawable = FixNinePatchFactory.fixNinePatch(getContext(),
                    R.drawable.general__shared__book_grid_category_shadow);
            // If the shadow drawable cannot be loaded, the padding stays all zero.
            if (coverDrawable != null) {
                coverDrawable.getPadding(sCategoryCoverPadding);
            }
        }
        return sCategoryCoverPadding;
    }

    @Override
    protected BookCoverDrawable getBookCoverDrawable() {
        if (this.mBookCoverDrawable == null) {
            // Created lazily, once per view. Its callback is set so that its invalidations reach
            // this view.
            this.mBookCoverDrawable = new BookCoverDrawable(getContext(), R.drawable.general__shared__book_grid_shadow);
            this.mBookCoverDrawable.setCallback(this.mDrawableCallback);
        }
        return this.mBookCoverDrawable;
    }

    public BookshelfGridItemView(Context context) {
        this(context, null);
    }

    public BookshelfGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mDiscountView.setVisibility(View.GONE);
        this.mDiscountView.setOnClickListener(this.mOnDiscountClickListener);
        // Added as a child at full width and kept hidden until setItemData decides to show it.
        addView(this.mDiscountView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setItemData(BookshelfItem bookshelfItem) {
        boolean isDiscountBook;
        super.setItemData(bookshelfItem);
        if (isBook()) {
            Book book = getBook();
            DkFictionDiscountInfo discountInfo = book.getFictionDiscountInfo();
            // A book counts as discounted while its discount end time is still in the future, or
            // when its fiction discount info has amomentPurchased set.
            if (book.discountEndTime() > System.currentTimeMillis() || (discountInfo != null && discountInfo.amomentPurchased)) {
                isDiscountBook = true;
            } else {
                isDiscountBook = false;
            }
            // unloadTimer is called before the view is hidden, whether the book has no discount or
            // the shelf state is off.
            if (!isDiscountBook || !Bookshelf.get().getShowDiscountViewState().equalsValue(true)) {
                this.mDiscountView.unloadTimer();
                this.mDiscountView.setVisibility(View.GONE);
            } else {
                this.mDiscountView.setVisibility(View.VISIBLE);
                // The Runnable given to setData unloads the timer and notifies the feature's
                // listeners, so the shelf refreshes.
                this.mDiscountView.setData(book, new Runnable() {
                    @Override
                    public void run() {
                        BookshelfGridItemView.this.mDiscountView.unloadTimer();
                        BookshelfGridItemView.this.mShelfFeature.notifyBookshelfItemsChanged();
                    }
                });
            }
            // A book cell clears the category banner, so a view that was bound to a category
            // earlier does not draw it again.
            this.groupDiscountView = null;
            this.groupDiscountIcon = null;
            this.groupDiscountText = null;
        } else if (isCategory()) {
            // In the same way, a category cell hides and unloads the per-book discount view.
            this.mDiscountView.unloadTimer();
            this.mDiscountView.setVisibility(View.GONE);
            BookCategory category = getBookCategory();
            // The banner needs a category discount end time later than now, computed under the
            // current local-only filter, and the show-discount state to be true.
            if (category.discountEndTime(this.mShelfFeature.isOnlyShowLocalBooks()) <= System.currentTimeMillis() || !Bookshelf.get().getShowDiscountViewState().equalsValue(true)) {
                this.groupDiscountView = null;
                this.groupDiscountIcon = null;
                this.groupDiscountText = null;
            } else {
                if (this.groupDiscountView == null) {
                    this.groupDiscountView = getResources().getDrawable(R.drawable.boohshelf__shelf_group_discount_bg);
                }
                try {
                    // The icon is looked up by resource name from 10 minus the compat discount
                    // number. For example, 7 gives 3 and so
                    // bookshelf__shelf_item_discount_30_percent_off. If the lookup throws, the
                    // icon keeps its previous value.
                    this.groupDiscountIcon = getResources().getDrawable(getResources().getIdentifier(String.format("bookshelf__shelf_item_discount_%1$d0_percent_off", Integer.valueOf(10 - BookshelfUtils.compatDiscountNumber(category.discountNumber()))), "drawable", getContext().getPackageName()));
                } catch (Exception e) {
                }
                // Created once per cell and reused on later bindings.
                if (this.groupDiscountText == null) {
                    this.groupDiscountText = new TextDrawable(getContext());
                    this.groupDiscountText.getPaint().setSubpixelText(true);
                    this.groupDiscountText.getPaint().setTextSize(UiUtils.dip2px(getContext(), 9.0f));
                    this.groupDiscountText.getPaint().setColor(Color.WHITE);
                    this.groupDiscountText.getPaint().setAntiAlias(true);
                    this.groupDiscountText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    this.groupDiscountText.setText("抢最新章");
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Total shadow padding of the category cover, added back around the cover.
        int extraWidth = categoryCoverPadding().left + categoryCoverPadding().right;
        int extraHeight = categoryCoverPadding().top + categoryCoverPadding().bottom;
        // UNSPECIFIED falls back to the standard cover width. Otherwise the shadow padding is
        // removed so the cover plus its shadow fits the given width.
        if (mode == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDimensionPixelSize(R.dimen.general__shared__cover_grid_width);
        } else {
            width -= extraWidth;
        }
        // Example: an exact width of 300 with 20 of horizontal padding leaves 280, and round(280 ×
        // 1.390625) = 389, so the height is 389 plus the vertical padding.
        int height = Math.round(width * BOOKSHELF_GRID_ITEM_SCALE) + extraHeight;
        // The bounds cover the cover plus its shadow, so the measured width equals the incoming
        // width in non-UNSPECIFIED modes.
        getCoverDrawable().setBounds(0, 0, width + extraWidth, height);
        int measuredWidth = getCoverDrawable().getBounds().width();
        // The text lines sit below the cover, so their height is added to the measured height.
        int measuredHeight = getCoverDrawable().getBounds().height() + linesHeight();
        // Children get the height without the vertical shadow padding.
        measureChildren(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight - extraHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When mShowOption is 2, nothing here is laid out. When it is 1, the name line is placed
        // but the status line is not.
        if (this.mShowOption != 2) {
            this.mNameLineView.layout(categoryCoverPadding().left, (b - t) - linesHeight(), (r - l) - categoryCoverPadding().right, ((b - t) - linesHeight()) + this.mNameLineView.getMeasuredHeight());
            if (this.mShowOption != 1) {
                this.mStatusLineView.layout(categoryCoverPadding().left, this.mNameLineView.getBottom(), (r - l) - categoryCoverPadding().right, this.mNameLineView.getBottom() + this.mStatusLineView.getMeasuredHeight());
            }
            if (this.mDiscountView.getVisibility() == View.VISIBLE) {
                // Posted to run after this layout pass. The discount view ends 2 dp above the name
                // line's top less the shadow's bottom padding and spans the full cell width.
                this.mNameLineView.post(new Runnable() {
                    @Override
                    public void run() {
                        int top = BookshelfGridItemView.this.mNameLineView.getTop() - BookshelfGridItemView.this.categoryCoverPadding().bottom;
                        BookshelfGridItemView.this.mDiscountView.layout(0, (top - UiUtils.dip2px(BookshelfGridItemView.this.getContext(), 2.0f)) - BookshelfGridItemView.this.mDiscountView.precomputationHeight(), r - l, top - UiUtils.dip2px(BookshelfGridItemView.this.getContext(), 2.0f));
                    }
                });
            }
            Drawable drawable = this.groupDiscountView;
            if (!(drawable == null || this.groupDiscountText == null || this.groupDiscountIcon == null)) {
                // The banner overhangs both cell edges by 4 dp, and its bottom sits 5 dp above the
                // cover's bottom shadow edge.
                int left = UiUtils.dip2px(getContext(), 4.0f);
                int bottom = (this.mNameLineView.getTop() - categoryCoverPadding().bottom) - UiUtils.dip2px(getContext(), 5.0f);
                int top = bottom - drawable.getMinimumHeight();
                this.groupDiscountView.setBounds(-left, top, getWidth() + left, bottom);
                // Centres the icon and text across the width, taking the text as four glyphs of 9
                // dp with a 3 dp gap. For example, with width 300, an icon of 40 and 1 px per dp,
                // (300 − (40 + 3 + 36)) / 2 = 110.
                int drawableAndTextLenght = (getMeasuredWidth() - (this.groupDiscountIcon.getIntrinsicWidth() + UiUtils.dip2px(getContext(), 3.0f) + (UiUtils.dip2px(getContext(), 9.0f) * 4))) / 2;
                // Centres the icon vertically in the background's intrinsic height less 4 dp.
                int drawableTop = top + (((this.groupDiscountView.getIntrinsicHeight() - UiUtils.dip2px(getContext(), 4.0f)) - this.groupDiscountIcon.getIntrinsicHeight()) / 2);
                this.groupDiscountIcon.setBounds(drawableAndTextLenght, drawableTop, this.groupDiscountIcon.getIntrinsicWidth() + drawableAndTextLenght, this.groupDiscountIcon.getIntrinsicHeight() + drawableTop);
                // The text starts 3 dp to the right of the icon and runs to the cell's right edge.
                int textLeft = drawableAndTextLenght + this.groupDiscountIcon.getIntrinsicWidth() + UiUtils.dip2px(getContext(), 3.0f);
                int textTop = (drawableTop + (this.groupDiscountIcon.getIntrinsicHeight() - UiUtils.dip2px(getContext(), 4.0f))) - (UiUtils.dip2px(getContext(), 9.0f) / 2);
                this.groupDiscountText.setBounds(textLeft, textTop - 2, getWidth(), drawableTop + UiUtils.dip2px(getContext(), 9.0f));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after super, so the banner lies on top of the cover and the child content that
        // super paints.
        super.onDraw(canvas);
        Drawable drawable = this.groupDiscountView;
        if (drawable != null) {
            drawable.draw(canvas);
        }
        Drawable iconDrawable = this.groupDiscountIcon;
        if (iconDrawable != null) {
            iconDrawable.draw(canvas);
        }
        TextDrawable textDrawable = this.groupDiscountText;
        if (textDrawable != null) {
            textDrawable.draw(canvas);
        }
    }

    @Override
    protected boolean isDrawCoverChapterBubble() {
        return true;
    }
}
