/*
 * Shows the item's category text in the category view of a list item.
 */
package com.evlerio.reader.ui.discovery.render;

import android.view.View;

import com.evlerio.reader.ui.discovery.DiscoveryItem;
import com.evlerio.readercore.R;

public class CategoryRender extends TextRender {

	public CategoryRender(View itemView) {
		super(itemView, R.id.discovery__list_item__category);
	}

	@Override
	protected String getText(DiscoveryItem item) {
		return item.getCategory();
	}
}
