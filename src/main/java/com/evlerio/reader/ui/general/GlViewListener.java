/*
 * Callback through which GlView reports a model taken out of its scene.
 */
package com.evlerio.reader.ui.general;

public interface GlViewListener {
	public void onModelRemoved(GlView view, GlModel model);
}
