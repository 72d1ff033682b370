/*
 * A web list view that carries its own page header, titled from the task view string and showing a
 * back button. getTaskView returns this view itself.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.Controller;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

public class PersonalTaskViewV4 extends PersonalWebListView {
    private final PageHeaderView mHeaderView;

    public PersonalTaskViewV4(Controller controller, boolean z) {
        super(controller.getContext());
        this.mHeaderView = new PageHeaderView(getContext());
        this.mHeaderView.setLeftTitle(R.string.personal__task_view__title);
        this.mHeaderView.setHasBackButton(true);
        setTitleView(this.mHeaderView);
    }

    public PageHeaderView getHeaderView() {
        return this.mHeaderView;
    }

    public DkWebListView getTaskView() {
        return this;
    }
}
