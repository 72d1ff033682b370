/*
 * Binds one DiscoveryItem's data onto the views held by the implementation.
 */
package com.evlerio.reader.ui.discovery.render;

import com.evlerio.reader.ui.discovery.DiscoveryItem;

public interface ViewRender {

	void render(DiscoveryItem item);
}
