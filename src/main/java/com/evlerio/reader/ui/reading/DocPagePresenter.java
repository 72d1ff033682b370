/*
 * Presenter for one document page that, on top of the pages-view contract, exposes its page
 * drawable and anchor.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.ui.general.PagesView;

public interface DocPagePresenter extends PagesView.PagePresenter {
    public PageDrawable getPageDrawable();

    public PageAnchor getPageAnchor();
}
