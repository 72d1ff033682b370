/*
 * Lists every purchased book and fiction, newest purchase first, and answers title searches over
 * the same items. A load goes through the PurchasedDataLoader on a background thread, drops audio
 * items, sorts the rest and builds one BookRender per book. The new rows are then posted to the
 * main thread, where they replace both the adapter's rows and mRenderList, the list used for
 * clicks and searches. A volatile flag lets only one load run at a time and is cleared when the
 * loader reports completion.
 */
package com.evlerio.reader.ui.personal.purchased;

import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionRender;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionSearchInterface;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;
import com.evlerio.reader.ui.personal.purchased.render.BookRender;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchasedScene extends Controller implements BookCollectionSearchInterface {
    /**
     * Set before a load starts and cleared only in onComplete, so the loader must call onComplete
     * after onLoaded or onFail, or no later load will run.
     */
    private volatile boolean isLoading;
    /**
     * onLoaded refills this list on the main thread while searches may read it from elsewhere,
     * so it is copy-on-write.
     */
    private List<BookCollectionRender> mRenderList = new CopyOnWriteArrayList<>();
    private final PurchasedDataLoader mLoader = new PurchasedDataLoaderImpl();
    private final DkWebListView mListView = new DkWebListView(getContext());
    private final RenderListAdapter mAdapter;

    public PurchasedScene(ManagedContextBase context) {
        super(context);

        mListView.setBackgroundColor(Color.WHITE);
        // Each row divider is a horizontal line inset by 25 dp from the left and right edges.
        mListView.setRowDivider(new InsetDrawable(new HorzLineDrawable(getResources().getColor(R.color.eink_general__grey__c7)), UiUtils.dip2px(getContext(), 25), 0, UiUtils.dip2px(getContext(), 25), 0));
        mListView.setNumColumns(1);

        mAdapter = new RenderListAdapter(getContext()) {
            @Override
            protected void onRefresh() {
                mListView.refresh(true);
            }

            @Override
            protected void onLoadMoreItems(int nextLoadingIndex) {
                // Asking for more items starts a full reload from the cloud rather than fetching a
                // further page; the isLoading check drops it if a load is already running.
                loadPurchasedData(true, true);
            }
        };
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView adapter, View view, int index) {
                ((Render) mRenderList.get(index)).onItemClick();
            }
        });

        ListPager listPager = new ListPager(getContext());
        listPager.setListView(mListView);
        listPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = -1;
        relativeLayout.addView(listPager, params);
        setContentView(relativeLayout);
    }

    public void loadData() {
        loadPurchasedData(true, true);
    }

    private void loadPurchasedData(final boolean essential, final boolean fromCloud) {
        // A request that arrives during a running load is dropped, not queued.
        if (isLoading) return;

        isLoading = true;
        mLoader.onLoadPurchasedData(essential, fromCloud, new PurchasedDataLoader.Callback() {
            @Override
            public void onLoaded(List<DkCloudStoreBook> list) {

                // This runs on the loader's thread; the render list and adapter update are posted
                // to the main thread.
                final List<BookCollectionRender> newRenders = new LinkedList<>();
                List<Render> renderItems = new LinkedList<>();

                // Audio items are removed from the loader's list in place, so that list must be
                // mutable; PurchasedDataLoaderImpl supplies an ArrayList.
                Iterator<DkCloudStoreBook> iterator = list.iterator();
                while (iterator.hasNext()) {
                    String bookId = iterator.next().getBookUuid();
                    if (Book.checkAudioId(bookId)) {
                        iterator.remove();
                    }
                }

                // Negating the result reverses the order that comparePurchaseTimeTo defines, so
                // the list ends up newest purchase first.
                Collections.sort(list, new Comparator<DkCloudStoreBook>() {
                    @Override
                    public int compare(DkCloudStoreBook left, DkCloudStoreBook right) {
                        return -left.comparePurchaseTimeTo(right);
                    }
                });

                // The same BookRender object goes into both lists, so position i means the same
                // book in search results, click handling and the adapter.
                for (DkCloudStoreBook book : list) {
                    BookRender bookRender = new BookRender(getContext(), book);
                    newRenders.add(bookRender);
                    renderItems.add(bookRender);
                }

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // mRenderList is cleared and then refilled, so a search that runs between
                        // these two calls can see an empty list.
                        mRenderList.clear();
                        mRenderList.addAll(newRenders);
                        mAdapter.setRenders(renderItems);
                    }
                });
            }

            @Override
            public void onFail() {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyLoadingError();
                    }
                });
            }

            @Override
            public void onComplete() {
                // Runs on the loader's thread; because isLoading is volatile, the main thread sees
                // it cleared.
                isLoading = false;
            }
        });
    }

    @Override
    public List<BookCollectionRender> queryBook(String searchFor) {
        List<BookCollectionRender> matchRenders = new LinkedList<>();
        if (TextUtils.isEmpty(searchFor)) {
            return matchRenders;
        }

        for (BookCollectionRender render : mRenderList) {
            if (render.matchingString(searchFor)) {
                matchRenders.add(render);
            }
        }
        return matchRenders;
    }

    public interface PurchasedDataLoader {
        /**
         * Implementations deliver results through the callback, on any thread they choose.
         */
        void onLoadPurchasedData(boolean essential, boolean fromCloud, Callback callback);

        interface Callback {
            void onLoaded(List<DkCloudStoreBook> books);

            void onFail();

            void onComplete();
        }
    }

    public interface RenderFactory {
        /**
         * Turns store books into rows grouped for display, for example by category.
         */
        RenderGroups process(List<DkCloudStoreBook> storeBooks);
    }
}
