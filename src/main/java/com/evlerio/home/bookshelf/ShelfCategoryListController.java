/*
 * Popup that lets the user pick a target category for the selected books. The constructor runs
 * prepareItemList on a pooled thread. That step builds the category list from the shelf items,
 * puts a main category first, and drops the one category when every selected book maps to it. It
 * then posts reloadView to the main thread, which binds the category titles to a single-choice
 * list. Tapping a row toggles a selection kept by title. Confirm passes that title to the callback
 * and closes the popup, or shows a tip if nothing is chosen. The create-new label closes the popup
 * and hands the selected ids to ShelfFeature.moveBookToCategory.
 */
package com.evlerio.home.bookshelf;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.home.R;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;
import com.evlerio.reader.ui.general.DkToast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShelfCategoryListController extends PopupsController {

    private ShelfFeature bookShelfFeature;
    /**
     * Filled by prepareItemList and read by reloadView and the row click handler; an index in this
     * list is used directly as the adapter position.
     */
    private List<ShelfCategoryItem> mCategoryList = new LinkedList<ShelfCategoryItem>();
    /**
     * Receives the chosen category title; when it is null, confirm neither reports nor closes.
     */
    private ParamRunnable<String> mSelectCategoryCallback;

    public ShelfCategoryListController(ManagedContextBase context, final List<ShelfBookId> selectBooks,
                                       List<ShelfBaseItem> selectItems, ParamRunnable<String> mSelectCategoryCallback) {
        super(context);
        setContentView(R.layout.shelf__category_list__view);
        bookShelfFeature = context.queryFeature(ShelfFeature.class);
        this.mSelectCategoryCallback = mSelectCategoryCallback;
        // reloadView runs only after the background preparation posts back, so the list view is
        // bound once the categories are known.
        prepareItemList(selectBooks, selectItems, new Runnable() {
            @Override
            public void run() {
                reloadView();
            }
        });

        ((RelativeLayout) findViewById(R.id.book_detail__detail_card__close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
            }
        });
        ((TextView) findViewById(R.id.shelf__category_list__create_new_category_label)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes this popup first, then hands the same selected ids to the feature.
                requestDetach();
                bookShelfFeature.moveBookToCategory(selectBooks);
            }
        });
    }

    private void prepareItemList(final List<ShelfBookId> selectBooks, final List<ShelfBaseItem> categoryList, final Runnable completeRunnable) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                mCategoryList.clear();
                // Main category with an empty book list and a title from resources; loose shelf
                // books are mapped to it below.
                ShelfCategoryItem mainCategory = new ShelfCategoryItem.Buider().shelfBookItems(new LinkedList<ShelfBookItem>())
                        .title(getResources().getString(R.string.home_shelf__main_category__title)).lastReadTime(0).build();
                HashMap<String, ShelfCategoryItem> selectBookHashMap = new HashMap<String, ShelfCategoryItem>();
                // Maps every book id to the category that holds it: loose books map to
                // mainCategory, books inside a category map to that category. Each category is
                // also collected in shelf order; if an id appears twice, the later entry wins.
                for (ShelfBaseItem shelfBaseItem : categoryList) {
                    if (shelfBaseItem instanceof ShelfBookItem) {
                        selectBookHashMap.put(((ShelfBookItem) shelfBaseItem).bookId.getValidBookId(), mainCategory);
                    }
                    if (shelfBaseItem instanceof ShelfCategoryItem) {
                        ShelfCategoryItem categoryItem = ((ShelfCategoryItem) shelfBaseItem);
                        for (ShelfBookItem book : categoryItem.mShelfBookItems) {
                            selectBookHashMap.put(book.bookId.getValidBookId(), categoryItem);
                        }
                        mCategoryList.add(categoryItem);
                    }
                }
                // The main category goes first so it is the top row, unless it is removed below.
                mCategoryList.add(0, mainCategory);

                // Collects the distinct categories of the selected books; a selected id with no
                // map entry contributes null.
                HashSet<ShelfCategoryItem> categoryItemHashSet = new HashSet<ShelfCategoryItem>();
                for (ShelfBookId selectBook : selectBooks) {
                    ShelfCategoryItem category = selectBookHashMap.get(selectBook.getValidBookId());
                    categoryItemHashSet.add(category);
                }
                // For example, two selected books both in category A give a set of size 1, so A is
                // removed from the choices. One book in A and one loose book give size 2, and
                // nothing is removed.
                if (categoryItemHashSet.size() == 1) {
                    ShelfCategoryItem shelfCategoryItem = categoryItemHashSet.iterator().next();
                    mCategoryList.remove(shelfCategoryItem);
                }
                // Completion is posted to the main thread because reloadView works on views.
                MainThread.run(completeRunnable);
            }
        });
    }

    private void reloadView() {
        List<Map<String, String>> dataList = new LinkedList<Map<String, String>>();
        // Holds the chosen title; an empty value means nothing is selected and confirm shows a
        // tip.
        final Optional<String> selectCategoryName = new Optional<String>();
        for (int i = 0; i < mCategoryList.size(); i++) {
            try {
                ShelfCategoryItem shelfCategoryItem = mCategoryList.get(i);
                Map<String, String> listItem = new HashMap<String, String>();
                listItem.put("title", shelfCategoryItem.title);
                dataList.add(listItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ListView listView = (ListView) findViewById(R.id.shelf__category_list__view);
        listView.setDividerHeight(0);
        // Single choice mode; the highlight itself is driven by setSelected in the click handler.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SimpleAdapter adapter = new SimpleAdapter(getContext(), dataList, R.layout.shelf__category_list__cell_view,
                new String[]{"title"}, new int[]{R.id.shelf__category_list_cell__title}
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShelfCategoryItem shelfCategoryItem = mCategoryList.get(position);
                // Tapping the currently selected title clears the selection. Tapping another row
                // clears the highlight on every child of the list, then selects the tapped row and
                // records its title.
                if (TextUtils.equals(shelfCategoryItem.title, selectCategoryName.getValue())) {
                    view.setSelected(false);
                    selectCategoryName.clear();
                } else {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        parent.getChildAt(i).setSelected(false);
                    }
                    view.setSelected(true);
                    selectCategoryName.setValue(shelfCategoryItem.title);
                }
            }
        });
        ((TextView) findViewById(R.id.shelf__category_list_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection, a tip toast is shown and the popup stays open.
                if (selectCategoryName.getValue() == null) {
                    DkToast.makeText(getContext(), getContext().getResources().getString(R.string.home_shelf__category_list__unselect_tip), Toast.LENGTH_SHORT).show();
                } else {
                    if (mSelectCategoryCallback != null) {
                        mSelectCategoryCallback.run(selectCategoryName.getValue());
                        requestDetach();
                    }
                }
            }
        });
    }
}
