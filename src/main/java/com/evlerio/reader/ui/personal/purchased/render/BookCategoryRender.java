/*
 * Renders one book-category row of the purchased list. The row shows the category name, the titles
 * of its store books joined by "、", and one of two dividers. The view is tagged with the class's
 * simple name so isViewValid can tell whether a recycled view came from this render, and a click
 * hands the category to the callback given at construction.
 */
package com.evlerio.reader.ui.personal.purchased.render;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.cloud.DkCloudBook;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.purchased.BookCategory;
import com.evlerio.reader.ui.personal.purchased.SortByCategoryRenderFactory;

public class BookCategoryRender implements Render {

    /**
     * Tag set on inflated views and compared in isViewValid; it comes from the runtime class, so a
     * subclass would get its own tag.
     */
    private final String VIEW_TAG = getClass().getSimpleName();

    private final BookCategory mBookCategory;
    /**
     * When true the long divider shows and the short one is hidden; when false it is the reverse.
     */
    private final boolean isLongDivider;
    private final SortByCategoryRenderFactory.OnClickDetailCategoryPage mOnClickDetailCategoryPage;


    public BookCategoryRender(final BookCategory bookCategory, final boolean isLongDivider,
                              final SortByCategoryRenderFactory.OnClickDetailCategoryPage onClickDetailCategoryPage) {
        this.mBookCategory = bookCategory;
        this.isLongDivider = isLongDivider;
        this.mOnClickDetailCategoryPage = onClickDetailCategoryPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.personal__purchased__book_category_view, container, false);
        view.setTag(VIEW_TAG);
        return view;
    }

    @Override
    public void render(View view) {
        TextView categoryNameView = (TextView) view.findViewById(R.id.personal__purchased__book_category);
        categoryNameView.setText(mBookCategory.getCategory());

        TextView bookDetailsView = (TextView) view.findViewById(R.id.personal__purchased__book_details);
        // Each title is followed by "、", so titles A and B first give "A、B、" and the trailing
        // separator is removed below, leaving "A、B".
        StringBuilder bookNames = new StringBuilder();
        for (DkCloudBook book : mBookCategory.getStoreBooks()) {
            bookNames.append(book.getTitle());
            bookNames.append("、");
        }
        // Skipped when the category has no books, so an empty category shows empty details text
        // instead of calling deleteCharAt(-1).
        if (bookNames.length() > 0) {
            bookNames.deleteCharAt(bookNames.length() - 1);
        }
        bookDetailsView.setText(bookNames.toString());

        view.findViewById(R.id.general__list_item_divider).setVisibility(isLongDivider ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.general__list_item_divider__long).setVisibility(isLongDivider ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isViewValid(View view) {
        // True only when the view's tag equals this render's tag; an untagged view gives false.
        return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
    }

    @Override
    public void onItemClick() {
        // The category object itself is passed on, so the callback decides which detail page to
        // open.
        mOnClickDetailCategoryPage.onOpenDetailCategoryPage(mBookCategory);
    }
}
