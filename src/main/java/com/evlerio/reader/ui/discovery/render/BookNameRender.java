/*
 * Shows the item's book name in the book-name view, using the wrapped variant when the render is
 * constructed with the mark flag.
 */
package com.evlerio.reader.ui.discovery.render;

import android.view.View;

import com.evlerio.reader.ui.discovery.DiscoveryItem;
import com.evlerio.readercore.R;

public class BookNameRender extends TextRender {

	private boolean mIsWithMark;

	public BookNameRender(View itemView, boolean isWithMark) {
		super(itemView, R.id.discovery__list_item__book_name);
		mIsWithMark = isWithMark;
	}

	@Override
	protected String getText(DiscoveryItem item) {
		return mIsWithMark ? item.getBookNameWithWrapper() : item.getBookName();
	}
}
