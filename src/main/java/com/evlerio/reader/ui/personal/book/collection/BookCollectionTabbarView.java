/*
 * Shows three tab buttons, each with an indicator, and keeps exactly one indicator visible. Each
 * tap goes through selectedTab, which records the index, redraws the indicators and tells the
 * listener. The tab constants double as positions in mIndicatorView, so valid indices are 0 to 2.
 * The first tab is selected at construction, and the listener is not called for it.
 */
package com.evlerio.reader.ui.personal.book.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.einkreader.R;

public class BookCollectionTabbarView extends FrameLayout {
    /**
     * Tab ids 0, 1 and 2, also used as positions in mIndicatorView.
     */
    public static int TAB_RECENT_READ = 0;
    public static int TAB_PURCHASED_BOOK = 1;
    public static int TAB_CLOUD_BOOK = 2;

    public BookCollectionTabbarView(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.personal__book_collection__header_tab_view, this, true);
        mIndicatorView[TAB_RECENT_READ] = findViewById(R.id.book_collection__tab_bar__recent_read_indicator);
        mIndicatorView[TAB_PURCHASED_BOOK] = findViewById(R.id.book_collection__tab_bar__purchased_book_indicator);
        mIndicatorView[TAB_CLOUD_BOOK] = findViewById(R.id.book_collection__tab_bar__cloud_read_indicator);

        // Shows only the recent-read indicator at first, because mSelectedTag starts at
        // TAB_RECENT_READ.
        setupIndicatorView();

        findViewById(R.id.book_collection__tab_bar__recent_read).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(TAB_RECENT_READ);
            }
        });

        findViewById(R.id.book_collection__tab_bar__purchased_book).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(TAB_PURCHASED_BOOK);
            }
        });

        findViewById(R.id.book_collection__tab_bar__cloud_read).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(TAB_CLOUD_BOOK);
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this array already exists when the
     * constructor fills it, even though it is declared below.
     */
    private View[] mIndicatorView = new View[3];
    private int mSelectedTag = TAB_RECENT_READ;
    private BookCollectionTabbarViewListener mListener;

    public void setClickListener(BookCollectionTabbarViewListener listener) {
        mListener = listener;
    }

    /**
     * Indices outside 0 to 2 are ignored. A valid tap always notifies the listener, even when that
     * tab is already selected.
     */
    private void selectedTab(int index) {
        if (index < 0 || index > 2) {
            return;
        }

        mSelectedTag = index;
        setupIndicatorView();
        if (mListener != null) {
            mListener.onClickTab(mSelectedTag);
        }
    }

    private void setupIndicatorView() {
        // The selected index gets VISIBLE and the other two get GONE, so at most one indicator
        // takes up space.
        for (int i = 0; i < 3; i++) {
            View view = mIndicatorView[i];
            if (i == mSelectedTag) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public interface BookCollectionTabbarViewListener {
        void onClickTab(int index);
    }
}
