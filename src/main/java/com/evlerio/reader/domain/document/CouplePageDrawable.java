/*
 * Interface for a two-page spread: whether it is assembled, plus each page's drawable and that
 * page's bounds.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Rect;

public interface CouplePageDrawable {
    boolean isAssembled();

    Rect getFirstPageBounds();

    PageDrawable getFirstPageDrawable();

    Rect getSecondPageBounds();

    PageDrawable getSecondPageDrawable();
}
