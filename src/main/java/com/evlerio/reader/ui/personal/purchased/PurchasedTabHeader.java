/*
 * Builds the purchased-books header: a back view, a search view and three tabs for date, name and
 * category, each tab having an indicator view. The selected position is kept in a field;
 * placeIndicator gives the selected tab's indicator a border drawable and clears the other two. A
 * tab click stores the new position, repaints the indicators and then tells the listener, if one
 * is set. setSelectedPosition only stores the value, so a caller must set it before the view is
 * created for the indicator to match.
 */
package com.evlerio.reader.ui.personal.purchased;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.SceneContext;

public class PurchasedTabHeader implements SceneContext.Header, View.OnClickListener {
    public View mBack;
    public View mSearch;

    private OnTabClickedListener mTabClickedListener;
    private View[] mTabIndicatorViews;

    public interface OnTabClickedListener {
        void onTabClicked(int pos);
    }

    /**
     * These values serve both as tab positions and as indexes into mTabIndicatorViews.
     */
    public static final int DATE = 0;
    public static final int NAME = 1;
    public static final int CATEGORY = 2;
    /**
     * The field starts at 0, so the date tab is selected unless a position is set beforehand.
     */
    private int mSelectedPos;

    public void setOnTabClickedListener(OnTabClickedListener listener) {
        mTabClickedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The indicator array is filled only here, so onClick and placeIndicator must not run
        // before this method has created the view.
        View view = inflater.inflate(R.layout.personal__purchased__tab_header, container, false);

        mBack = view.findViewById(R.id.general__page_back);
        mSearch = view.findViewById(R.id.general__page__tab_header_search);

        mTabIndicatorViews = new View[3];

        View tabDate = view.findViewById(R.id.personal__purchased__tab_header_sort_by_date);
        tabDate.setOnClickListener(this);

        mTabIndicatorViews[DATE] = view.findViewById(R.id.personal__purchased__tab_header_sort_by_date_indicator);

        View tabName = view.findViewById(R.id.personal__purchased__tab_header_sort_by_name);
        tabName.setOnClickListener(this);

        mTabIndicatorViews[NAME] = view.findViewById(R.id.personal__purchased__tab_header_sort_by_name_indicator);

        View tabCategory = view.findViewById(R.id.personal__purchased__tab_header_sort_by_category);
        tabCategory.setOnClickListener(this);

        mTabIndicatorViews[CATEGORY] = view.findViewById(R.id.personal__purchased__tab_header_sort_by_category_indicator);

        placeIndicator();

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // An id that matches no tab leaves the position unchanged, but the indicators are still
        // repainted and the listener is still told the current position.
        if (id == R.id.personal__purchased__tab_header_sort_by_date) {
            setSelectedPosition(DATE);
        } else if (id == R.id.personal__purchased__tab_header_sort_by_name) {
            setSelectedPosition(NAME);
        } else if (id == R.id.personal__purchased__tab_header_sort_by_category) {
            setSelectedPosition(CATEGORY);
        }

        placeIndicator();

        if (mTabClickedListener != null) {
            mTabClickedListener.onTabClicked(mSelectedPos);
        }
    }


    /**
     * Nothing is redrawn here; the indicators follow this value only on the next onCreateView or
     * tab click.
     */
    public void setSelectedPosition(int pos) {
        mSelectedPos = pos;
    }

    private void placeIndicator() {
        for (int i = 0; i < mTabIndicatorViews.length; i++) {
            // Resource 0 removes the background, so only the indicator at the selected index shows
            // the border; a position outside 0 to 2 leaves all three without a border.
            int res = mSelectedPos == i ? R.drawable.general__shared__tab_header_border : 0;
            mTabIndicatorViews[i].setBackgroundResource(res);
        }
    }

}
