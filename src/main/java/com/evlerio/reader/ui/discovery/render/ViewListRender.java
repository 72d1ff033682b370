/*
 * Collects views by id in the given order, skipping ids that are not found, so mViewList can be
 * shorter than ids and later indexes shift.
 */
package com.evlerio.reader.ui.discovery.render;

import android.view.View;

import java.util.ArrayList;

abstract class ViewListRender<T extends View> implements ViewRender {

	protected final ArrayList<T> mViewList = new ArrayList<>();

	public ViewListRender(View container, int... ids) {
		for (int id : ids) {
			View view = container.findViewById(id);
			if (view != null) {
				//noinspection unchecked
				mViewList.add((T) view);
			}
		}
	}
}
