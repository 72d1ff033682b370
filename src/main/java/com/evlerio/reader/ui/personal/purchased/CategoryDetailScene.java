/*
 * Shows the books of one category as a single-column list: a title row per sub-group followed by
 * one row per book in it. The rows are built in onActive once the scene's entry transition ends.
 * Leaving by the header's back button or the system back first installs a fresh purchased tab
 * header with the category tab (position 2) selected, so the scene underneath comes back showing
 * that tab.
 */
package com.evlerio.reader.ui.personal.purchased;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.domain.cloud.DkCloudBookGroup;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;
import com.evlerio.reader.ui.personal.purchased.render.BookRender;
import com.evlerio.reader.ui.personal.purchased.render.GroupTitleRender;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailScene extends Scene<SimpleHeader> {
    private final BookCategory mCategory;
    private RenderListAdapter mAdapter;

    public CategoryDetailScene(ManagedContextBase managedContextBase, SceneContext sceneContext, BookCategory category) {
        super(managedContextBase, sceneContext);

        mCategory = category;

        final DkWebListView listView = new DkWebListView(getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setNumColumns(1);

        // Rows come only from onActive through setRenders; a refresh request reloads the list
        // view.
        mAdapter = new RenderListAdapter(getContext()) {
            @Override
            protected void onRefresh() {
                listView.refresh(true);
            }

            @Override
            protected void onLoadMoreItems(int nextLoadingIndex) {
            }
        };
        listView.setAdapter(mAdapter);

        ListPager listPager = new ListPager(getContext());
        listPager.setListView(listView);

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The list is shifted up by one pixel.
        params.topMargin = -1;
        relativeLayout.addView(listPager, params);
        setContentView(relativeLayout);
    }

    @Override
    protected void onActive(boolean afterTransition) {
        super.onActive(afterTransition);
        // Rows are built only when the scene becomes active after its transition, so an activation
        // with afterTransition false leaves the previous rows in place.
        if (afterTransition) {
            List<Render> list = new ArrayList<>();
            DkCloudBookGroup bookGroup = mCategory.getBookGroup();
            // For example, sub-groups A with two books and B with one give five rows: title A, two
            // books, title B, one book.
            for (int i = 0; i < bookGroup.getSubGroupCount(); i++) {
                DkCloudBookGroup subGroup = bookGroup.getSubGroup(i);
                // The constructor flag is false only for the first sub-group's title and true for
                // every later one.
                GroupTitleRender groupTitleRender = new GroupTitleRender(i != 0);
                groupTitleRender.setText(subGroup.getGroupName());
                list.add(groupTitleRender);
                for (int j = 0; j < subGroup.getBookCount(); j++) {
                    // The cast requires every book in a sub-group to be a DkCloudStoreBook; any
                    // other subtype throws ClassCastException here.
                    DkCloudStoreBook dkCloudStoreBook = (DkCloudStoreBook) subGroup.getBook(j);
                    list.add(new BookRender(getContext(), dkCloudStoreBook));
                }
            }
            mAdapter.setRenders(list);
        }

    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText(mCategory.getBookGroup().getGroupName());
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header is replaced before pop so that the category tab (position 2) is
                // already selected when the scene below is shown.
                PurchasedTabHeader tabHeader = new PurchasedTabHeader();
                tabHeader.setSelectedPosition(2);
                getSceneContext().setHeader(tabHeader);
                pop();
            }
        });
    }

    @Override
    protected boolean onBack() {
        // This mirrors the header back button, so both ways out restore the same tab header before
        // the default back handling runs.
        PurchasedTabHeader tabHeader = new PurchasedTabHeader();
        tabHeader.setSelectedPosition(2);
        getSceneContext().setHeader(tabHeader);
        return super.onBack();
    }
}
