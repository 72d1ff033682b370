/*
 * Shows a book's table of contents as a paged single-column list. The constructor wires the back,
 * page up and page down controls, then asks the store for the book detail behind a loading dialog.
 * When the detail arrives, loadListView builds either a plain list of lines from the detail's TOC
 * text or a chapter list whose rows open the book at the chosen chapter. A failed query passes
 * null and leaves the list empty. Every navigation request is declined.
 */
package com.evlerio.home.store;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.shelf.BookDetail;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.ui.general.ListPager;

import java.util.LinkedList;

public class BookCatalogController extends SceneController {

    private GridItemsView mListView;
    private Runnable mBackRunnable;
    private ShelfFeature mShelfFeature;

    public BookCatalogController(final ManagedContextBase context, final ShelfBookId bookId) {
        super(context);
        mShelfFeature = context.queryFeature(ShelfFeature.class);
        setHomeView(R.layout.book_catalog__view);

        View backView = findViewById(R.id.general__page_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing back does nothing until setBackRunnable has supplied a runnable.
                if (mBackRunnable != null) {
                    mBackRunnable.run();
                }
            }
        });
        TextView title = (TextView) findViewById(R.id.general__page_title);
        title.setText("目录");
        final ListPager listPager = (ListPager) findViewById(R.id.book_catalog__list_pager);

        TextView pageUp = (TextView) listPager.findViewById(R.id.general__list_view__goto_head);
        pageUp.setText(R.string.reading__shared__page_up);
        pageUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listPager.pageUp();
            }
        });

        TextView pageDown = (TextView) listPager.findViewById(R.id.general__list_view__goto_end);
        pageDown.setText(R.string.reading__shared__page_down);
        pageDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listPager.pageDown();
            }
        });

        final TextView pageNum = (TextView) listPager.findViewById(R.id.general__list_view__page_num);
        // When the page count is reported, the label shows the current page number, not the count.
        listPager.setOnPageListener(new ListPager.OnPageListener() {
            @Override
            public void onGetPageCount(int pageCount) {
                pageNum.setText(listPager.getCurrentPageNum() + "");
            }
        });
        mListView = new GridItemsView(getContext());
        mListView.setVerticalScrollBarEnabled(false);
        // A single column makes the grid behave as a list, which the pager then pages through.
        mListView.setNumColumns(1);
        listPager.setListView(mListView);

        // The list is filled asynchronously, so it stays empty until the detail arrives.
        queryDetail(bookId, new ParamRunnable<BookDetail>() {
            @Override
            public void run(BookDetail detail) {
                loadListView(bookId, detail);
            }
        });

        if (EInkUtils.supportNavigationBar())
            ViewUtils.initNavigationBar(this.getContentView());
    }

    public void setBackRunnable(Runnable runnable) {
        // A null is ignored, so a runnable cannot be cleared once it is set.
        if (runnable != null) {
            this.mBackRunnable = runnable;
        }
    }

    private void loadListView(ShelfBookId bookId, BookDetail detail) {
        // the detail query failed
        if (detail == null) {
            return;
        }
        // Books whose id passes BookUiUtils.checkBookId get the text catalog built from
        // mTocString; all other books get the chapter adapter built from the detail.
        if (BookUiUtils.checkBookId(bookId.getValidBookId()))
        {
            String cataStr = detail.mTocString;
            // Each line break is split on its own, so a blank line yields an empty token.
            // "A\n\nB" splits to ["A", "", "B"], and the loop below keeps only "A" and "B".
            String[] caterArray = getCategoryInfoString(cataStr).split("\r\n|\r|\n"); //兼容3种换行符
            LinkedList<String> autherCataList = new LinkedList<>();
            for(int i=0;i<caterArray.length;++i)
            {
                if(!TextUtils.isEmpty(caterArray[i]))
                    autherCataList.add(caterArray[i]);
            }
            BookCatalogListAdapter bookAutherCataListAdapter = new BookCatalogListAdapter(getContext(),autherCataList);
            // Only the text catalog gets a 10dp top padding, converted to pixels.
            mListView.setPadding(0,UiUtils.dip2px(getContext(),10f),0,0);
            mListView.setAdapter(bookAutherCataListAdapter);
            bookAutherCataListAdapter.notifyItemsChanged();
        }
        else {
            final FictionCatalogListAdapter adapter = new FictionCatalogListAdapter(getContext(), detail);
            mListView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
                @Override
                public void onItemClick(ItemsView view, View item, int position) {
                    // The flat row position maps to a group and child pair, and the adapter turns
                    // that pair into the index of the chapter to open.
                    int[] idx = adapter.getGroupPosition(position);
                    long chapterIdx = adapter.getChapterIndex(idx[0], idx[1]);
                    try {
                        RouteUtils.openBook(bookId, chapterIdx);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mListView.setAdapter(adapter);
            adapter.notifyItemsChanged();
        }
    }

    /**
     * Turns the star markers in the TOC text into line breaks. Longer markers are replaced first
     * so that each becomes a single break: "A***B" gives "A\nB", while replacing "*" first would
     * give "A\n\n\nB". Likewise "*_" is replaced before "*", so "A*_B" gives "A\nB" rather than
     * "A\n_B". The caller drops any blank lines that remain.
     */
    private String getCategoryInfoString(String tocStr){
        String withoutTriple = tocStr.replace("***","\n");
        String withoutDouble = withoutTriple.replace("**","\n");
        String withoutUnderscore = withoutDouble.replace("*_","\n");
        String newTocStr = withoutUnderscore.replace("*","\n");
        return newTocStr;
    }

    /**
     * Shows a loading dialog and dismisses it after the callback runs, on success and on error
     * alike. An error passes null, which loadListView treats as nothing to show.
     */
    private void queryDetail(final ShelfBookId bookId, final ParamRunnable<BookDetail> callBack) {
        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();
        StoreService storeService = new StoreService();
        storeService.queryBookDetail(bookId.getValidBookId(), true, new StoreService.FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(BookDetail bookDetail) {
                callBack.run(bookDetail);
                loadingDialog.dismiss();
            }

            @Override
            public void onFetchBookDetailError(int errorCode, String error) {
                callBack.run(null);
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done) {
        return false;
    }
}
