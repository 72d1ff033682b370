/*
 * Builds a vertical page for reading-note summaries, with a page header on top that has a centred
 * title and a back button, and a PersonalWebListView below it. The list's bottom padding comes
 * from the theme's page padding when ThemeFeature is available, and is 0 otherwise. Callers fill
 * the list through getNoteSummaryListView.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.widget.LinearLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

public class ReadingNoteSummariesView extends LinearLayout {
    PersonalWebListView mListView;

	public ReadingNoteSummariesView(Context context) {
		super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.general__shared__eeeeee));

        HeaderView pageHeaderView = new PageHeaderView(getContext());
        pageHeaderView.setCenterTitle(R.string.personal__reading_notes_view__title);
        pageHeaderView.setHasBackButton(true);
        addView(pageHeaderView);

        mListView = new PersonalWebListView(getContext());
		ThemeFeature themeFeature = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class);
        int pagePaddingBottom = themeFeature == null ? 0 : themeFeature.getTheme().getPagePaddingBottom();
        mListView.setListPadding(0, 0, 0, pagePaddingBottom);
        // A height of 0 with weight 1 makes the list take all the height left below the header.
        addView(mListView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public DkWebListView getNoteSummaryListView() {
        return mListView;
    }
}
