// Stand-in for the harism page-curl view (customised): the same calls, pages turned without the 3-D curl.
package fi.harism.curl;

import android.graphics.Bitmap;

/**
 * What the curl view asks its host for: the pages around a page, their bitmaps, and the flips.
 */
public interface PageProvider {
    boolean isFirstPage(CurlAnchor anchor);

    boolean isLastPage(CurlAnchor anchor);

    CurlAnchor nextPageAnchor(CurlAnchor anchor);

    CurlAnchor prevPageAnchor(CurlAnchor anchor);

    Bitmap getPageBitmap(CurlAnchor anchor);

    Bitmap getBackgroundBitmap();

    void flipPage(CurlDirection direction);

    void afterFlip(boolean mayCommit);

    void afterDrawFrame();

    void afterSurfaceChanged();

    void onPageSizeChanged(int width, int height);
}
