package com.evlerio.reader.ui.personal;

import android.view.View;
import android.widget.LinearLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.reader.ui.general.DKPagerView;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

import java.util.List;

/**
 * The phone messages page: a header above a pager with one tab per message kind.
 */
public class PersonalMessagesView extends LinearLayout {
    private final DKPagerView mPagerView;

    public PersonalMessagesView(Controller controller) {
        super(controller.getContext());
        setOrientation(LinearLayout.VERTICAL);
        PageHeaderView header = new PageHeaderView(getContext());
        header.setLeftTitle(R.string.personal__message_center_view__title);
        addView(header);
        mPagerView = new DKPagerView(getContext());
        addView(mPagerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public DKPagerView getPagerView() {
        return mPagerView;
    }

    public void setTabTitles(List<String> titles) {
        mPagerView.setTabTitles(titles);
    }

    public void setTabViews(List<View> views) {
        mPagerView.setTabViews(views);
    }
}
