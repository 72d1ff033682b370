// Stand-in for the harism page-curl view (customised): the same calls, pages turned without the 3-D curl.
package fi.harism.curl;

import com.evlerio.reader.domain.document.PageDrawable;

/**
 * A page the curl view shows: the drawable of the page (null for no page).
 */
public class CurlAnchor {
    public PageDrawable mPageDrawable = null;
}
