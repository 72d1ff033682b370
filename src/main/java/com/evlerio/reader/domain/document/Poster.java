/*
 * A Picture that can be folded on its left or right side, with a folded region and a bitmap of its
 * own.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface Poster extends Picture {
	public Rect getFoldedRegion();
	public boolean isLeftSideFolded();
	public boolean isRightSideFolded();

	public Bitmap getPosterBitmap();
}
