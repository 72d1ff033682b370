package com.evlerio.reader.common.ui;

import com.evlerio.core.app.ManagedContextBase;

/**
 * Pages stacked over each other, every page over the whole area; the base of the pages
 * controllers whose pages may cover only part of what lies under them.
 */
public class StackedPagesController extends PagesController {
    public StackedPagesController(ManagedContextBase context) {
        super(context);
    }
}
