/*
 * Sets an item's title. With end text enabled the view must be a DiscoveryTextView, and it gets
 * "#" plus the type name appended after the title.
 */
package com.evlerio.reader.ui.discovery.render;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evlerio.reader.ui.discovery.DiscoveryItem;
import com.evlerio.reader.ui.discovery.DiscoveryTextView;
import com.evlerio.readercore.R;

public class TitleRender implements ViewRender {

	private final TextView mTextView;

	private final boolean mEnableEndText;

	public TitleRender(View itemView, boolean enableEndText) {
		mTextView = (TextView) itemView.findViewById(R.id.discovery__list_item__title);
		mEnableEndText = enableEndText;
		if (enableEndText) {
			((DiscoveryTextView) mTextView).setCustomEnd();
		}
	}

	@Override
	public void render(DiscoveryItem item) {
		if (mEnableEndText) {
			DiscoveryTextView tv = (DiscoveryTextView) mTextView;
			// Feed items get the plain title. Any other type, including a null type, gets the
			// wrapped title and the mark flag.
			boolean withMark = !TextUtils.equals(item.getType(), "feed");
			String title = withMark ? item.getTitleWithWrapper() : item.getTitle();
			tv.setTextWithEnd(title, "#" + item.getTypeName(), withMark);
		} else {
			mTextView.setText(item.getTitle());
		}
	}
}
