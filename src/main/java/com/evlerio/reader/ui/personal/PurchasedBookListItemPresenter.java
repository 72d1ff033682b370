/*
 * Builds the list row for one purchased store book, filling cover, title, author or editor line,
 * purchase date, edit-mode selection state and gift badge. The two shorter overloads both funnel
 * into the seven-argument getItemView: one adds search highlighting, the other adds selection
 * state. Rows are recycled through convertView, so every optional element has its visibility set
 * on both branches. The purchase time arrives in seconds and is scaled to milliseconds before
 * formatting. Each finished row is tagged through AutoLogManager with its child position and its
 * book before it is returned.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.cloud.DkCloudBook;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkStoreBookSourceType;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.expandable.ExpandableListItemSelection;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.readercore.R;

public class PurchasedBookListItemPresenter {
    private final Context mContext;

    public PurchasedBookListItemPresenter(Context context) {
        this.mContext = context;
    }

    public View getItemView(DkCloudStoreBook book, View convertView, ViewGroup parent, String highLightText) {
        // Search-result variant: a null selection control means the row always renders outside
        // edit mode, and group and child positions are 0, so the logging tag records position 0
        // for every search row.
        return getItemView(book, convertView, parent, null, 0, 0, highLightText);
    }

    public View getItemView(DkCloudStoreBook book, View convertView, ViewGroup parent, ExpandableListItemSelection selectionControl, int groupPosition, int childPosition) {
        // Passing a null highlight leaves the title and second line as plain text.
        return getItemView(book, convertView, parent, selectionControl, groupPosition, childPosition, null);
    }

    public View getItemView(DkCloudStoreBook book, View convertView, ViewGroup parent, ExpandableListItemSelection selectionControl, int groupPosition, int childPosition, String highlightText) {
        // The highlight colour is looked up on every call and shared by the title and second-line
        // highlighting.
        int highlightTextColor = this.mContext.getResources().getColor(R.color.general__shared__ed6c00);
        // A recycled view is reused only if it contains this layout's cover view; a view from a
        // different row layout lacks that id and triggers a fresh inflate. Inflating with
        // attachToRoot false gives the row the parent's layout params without adding it to the
        // parent.
        View itemView = (convertView == null || convertView.findViewById(R.id.bookshelf__purchased_book_item_view__cover) == null) ?
                LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__purchased_book_item_view, parent, false) : convertView;
        BookCoverView coverView = (BookCoverView) itemView.findViewById(R.id.bookshelf__purchased_book_item_view__cover);
        coverView.setCoverFrameStyle();
        coverView.setOnlineCoverUri(book.getCoverUri());
        // Any format other than EPUB falls back to the TXT default cover, which is drawn with the
        // title.
        coverView.setDefaultCoverData(book.getBookType() == DkCloudBook.DkCloudBookFormat.EPUB ? BookFormat.EPUB : BookFormat.TXT, book.getTitle());
        ((TextView) itemView.findViewById(R.id.bookshelf__purchased_book_item_view__first_line)).setText(
                ReaderUi.highlightString(book.getTitle(), highlightText, highlightTextColor));
        // The second line prefers the author line; the editor line is used only when the author
        // line is empty, and the view is hidden when both are empty.
        TextView secondLineTextView = (TextView) itemView.findViewById(R.id.bookshelf__purchased_book_item_view__second_line);
        if (!TextUtils.isEmpty(book.getAuthorLine())) {
            secondLineTextView.setVisibility(View.VISIBLE);
            secondLineTextView.setText(ReaderUi.highlightString(book.getAuthorLine(), highlightText, highlightTextColor));
        } else if (!TextUtils.isEmpty(book.getEditorLine())) {
            secondLineTextView.setVisibility(View.VISIBLE);
            secondLineTextView.setText(ReaderUi.highlightString(book.getEditorLine(), highlightText, highlightTextColor));
        } else {
            secondLineTextView.setVisibility(View.GONE);
        }

        ((TextView) itemView.findViewById(R.id.bookshelf__purchased_book_item_view__third_line)).setText(
                ReaderUi.formatDate(getContext(), book.getPurchaseTimeInSeconds() * 1000L, false));

        // Selection is read only in edit mode; otherwise the row is cleared to not-editable and
        // not-selected. The cast relies on the inflated layout's root being a
        // PurchasedBookItemView.
        if (selectionControl != null && selectionControl.getViewMode() == ViewMode.Edit) {
            ((PurchasedBookItemView) itemView).setItemData(book, true, selectionControl.isChildItemSelected(groupPosition, childPosition));
        } else {
            ((PurchasedBookItemView) itemView).setItemData(book, false, false);
        }

        // The gift badge is shown only for books whose source type is GIFT and is explicitly
        // hidden otherwise, because a recycled row may still show it.
        if (book.getBookSourceType() == DkStoreBookSourceType.GIFT) {
            itemView.findViewById(R.id.bookshelf__purchased_book_item_view__is_gift).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.bookshelf__purchased_book_item_view__is_gift).setVisibility(View.GONE);
        }
        // The logged position is the child position, without the group position.
        AutoLogManager.get().addPositionInfoToItemView(childPosition, itemView);
        AutoLogManager.get().addExtraInfoToView(book, itemView);
        return itemView;
    }


    /**
     * Both accessors read from the context given to the constructor.
     */
    public Resources getResources() {
        return this.mContext.getResources();
    }

    public Context getContext() {
        return this.mContext;
    }
}
