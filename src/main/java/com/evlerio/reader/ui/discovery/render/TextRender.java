/*
 * Binds one string from an item to a TextView that is looked up once by id at construction;
 * subclasses only choose the string through getText.
 */
package com.evlerio.reader.ui.discovery.render;

import android.view.View;
import android.widget.TextView;

import com.evlerio.reader.ui.discovery.DiscoveryItem;

public abstract class TextRender implements ViewRender {

	protected final TextView mTextView;

	public TextRender(View itemView, int id) {
		mTextView = (TextView) itemView.findViewById(id);
	}

	@Override
	public void render(DiscoveryItem item) {
		mTextView.setText(getText(item));
	}

	protected abstract String getText(DiscoveryItem item);
}
