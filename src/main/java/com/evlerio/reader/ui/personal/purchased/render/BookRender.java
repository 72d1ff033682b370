/*
 * Renders one purchased store-book row: a cover loaded with Glide, the title, the author or editor
 * line, and the purchase date, then hands the book to PurchasedBookItemView. A click routes to the
 * book's detail page by its UUID, and matchingString lets a list filter rows by title or author
 * text. Views carry a fixed tag that isViewValid checks before reuse.
 */
package com.evlerio.reader.ui.personal.purchased.render;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlerio.core.net.UriUtils;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.personal.PurchasedBookItemView;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionRender;

public class BookRender implements BookCollectionRender {

    /**
     * A fixed string rather than the class name, so any subclass shares this tag.
     */
    private final String VIEW_TAG = "BookRender";

    private final DkCloudStoreBook mBookData;
    private final Context mContext;

    public BookRender(final Context context, final DkCloudStoreBook book) {
        this.mContext = context;
        this.mBookData = book;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.personal__purchased__normal_item_view, container, false);
        view.setTag(VIEW_TAG);

        return view;
    }

    @Override
    public void render(View view) {
        ImageView coverView = (ImageView) view.findViewById(R.id.personal__purchased__normal_item_view__cover);
        // The stored cover URI goes through UriUtils.convertCoverUri before Glide loads it into
        // the cover view.
        String cover = UriUtils.convertCoverUri(mBookData.getCoverUri());
        Glide.with(mContext).load(cover).into(coverView);

        TextView titleView = (TextView) view.findViewById(R.id.personal__purchased__normal_item_view__book_name);
        titleView.setText(mBookData.getTitle());

        TextView authorView = (TextView) view.findViewById(R.id.personal__purchased__normal_item_view__author);
        // The author line is preferred and the editor line is the fallback; when both are empty,
        // authors stays null and the view becomes INVISIBLE, so it still keeps its space in the
        // layout.
        String authors = null;
        if (!TextUtils.isEmpty(mBookData.getAuthorLine())) {
            authors = mBookData.getAuthorLine();
        } else if (!TextUtils.isEmpty(mBookData.getEditorLine())) {
            authors = mBookData.getEditorLine();
        }
        authorView.setVisibility(authors != null ? View.VISIBLE : View.INVISIBLE);
        authorView.setText(authors);

        long purchaseTimeInSeconds = mBookData.getPurchaseTimeInSeconds();
        // Purchase time is stored in seconds and formatDate is given milliseconds, so
        // 1,600,000,000 s becomes 1,600,000,000,000 ms.
        String date = ReaderUi.formatDate(this.mContext, (purchaseTimeInSeconds * 1000L), false);
        TextView dateView = (TextView) view.findViewById(R.id.personal__purchased__normal_item_view__date);
        dateView.setText(date);

        ((PurchasedBookItemView) view).setItemData(mBookData, false, false);
    }

    @Override
    public boolean isViewValid(View view) {
        return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
    }

    @Override
    public void onItemClick() {
        // Navigation happens only when the book has a non-empty UUID; otherwise the click does
        // nothing.
        if (mBookData != null && !TextUtils.isEmpty(mBookData.getBookUuid())) {
            RouteUtils.routeToBookDetail(mContext, mBookData.getBookUuid());
        }
    }

    @Override
    public boolean matchingString(String content) {
        // Case-insensitive substring match on the title first, then on the author line only if the
        // title missed; for example "ab" matches the title "About".
        boolean isMatch = mBookData.getTitle().toLowerCase().contains(content.toLowerCase());
        if (!isMatch) {
            isMatch = mBookData.getAuthorLine().toLowerCase().contains(content.toLowerCase());
        }
        return isMatch;
    }
}
