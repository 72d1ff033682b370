/*
 * Builds the book-collection screen: a tab bar sits above a frame container, and the container
 * shows one of three child controllers at a time (recent reads, purchased books or cloud books).
 * At construction only the recent-read child is attached and activated. The purchased and cloud
 * children just start loading their data. Tab taps reach onClickTab, which detaches the current
 * child and attaches the chosen one. The header's back button pops this scene and its search
 * button pushes a search scene. As the collection feature, queryBook merges matches from all three
 * children, whether or not they are shown.
 */
package com.evlerio.reader.ui.personal.book.collection;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.ui.personal.cloud.MiCloudBooksControllerForEink;
import com.evlerio.reader.ui.personal.purchased.PurchasedScene;

import java.util.LinkedList;
import java.util.List;

public class BookCollectionController extends Scene<BookCollectionHeader> implements BookCollectionFeature, BookCollectionTabbarView.BookCollectionTabbarViewListener {

    private BookCollectionTabbarView mTabbarView;

    private FrameLayout mListContentView;

    private RecentReadController mRecentReadController;
    private PurchasedScene mPurchasedController;
    private MiCloudBooksControllerForEink mCloudBooksController;

    /**
     * The child whose view is in mListContentView right now. onClickTab reads it to know what to
     * detach, so it must always point at the child most recently added.
     */
    private Controller mSelectedController;

    public BookCollectionController(ManagedContextBase context, SceneContext sceneContext) {
        super(context, sceneContext);

        this.setContentView(R.layout.personal__book_collection__view);

        LinearLayout contentview = (LinearLayout) this.getContentView();

        // The tab bar is built in code with the base context, and this controller is its click
        // listener.
        mTabbarView = new BookCollectionTabbarView(this.getContext().getBaseContext());
        mTabbarView.setClickListener(this);
        // Index 0 places the tab bar above the layout's own children.
        contentview.addView(mTabbarView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Holds the view of the selected child only; onClickTab removes one view and adds another.
        mListContentView = (FrameLayout) this.findViewById(R.id.book__collection__container_view);

        //recent view
        mRecentReadController = new RecentReadController(context);
        FrameLayout.LayoutParams recentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mListContentView.addView(mRecentReadController.getContentView(), recentParams);
        // Registering and then activating the child gives it lifecycle calls from this scene;
        // onClickTab repeats the same three steps for whichever tab is chosen.
        addSubController(mRecentReadController);
        activate(mRecentReadController);

        mSelectedController = mRecentReadController;

        //purchased
        mPurchasedController = new PurchasedScene(context);
        // The purchased and cloud children get no view slot yet. Their data is loaded now so
        // queryBook and a later tab switch can use them.
        mPurchasedController.loadData();


        //cloud view
        mCloudBooksController = new MiCloudBooksControllerForEink(context);
        mCloudBooksController.loadData();
    }

    @Override
    protected void onActive(boolean inherent) {
        super.onActive(inherent);
    }

    @Override
    public void updateHeader(BookCollectionHeader header) {
        header.mTitleContent.setVisibility(View.VISIBLE);
        header.mSearchContent.setVisibility(View.GONE);

        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });

        header.mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new scene gets the same scene context and later looks up a
                // BookCollectionFeature from its own context to run queries.
                BookCollectionSearchController controller = new BookCollectionSearchController(getContext(), mSceneContext);
                push(controller);
            }
        });
    }

    @Override
    public void onClickTab(int tab) {
        Controller removeController = mSelectedController;
        deactivate(removeController);
        mListContentView.removeView(removeController.getContentView());

        // Each branch uses these full-size parameters, whichever child it attaches.
        FrameLayout.LayoutParams recentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (tab == BookCollectionTabbarView.TAB_RECENT_READ) {
            mListContentView.addView(mRecentReadController.getContentView(), recentParams);
            addSubController(mRecentReadController);
            activate(mRecentReadController);
            mSelectedController = mRecentReadController;

        } else if (tab == BookCollectionTabbarView.TAB_PURCHASED_BOOK) {
            mListContentView.addView(mPurchasedController.getContentView(), recentParams);
            addSubController(mPurchasedController);
            activate(mPurchasedController);
            mSelectedController = mPurchasedController;

        } else if (tab == BookCollectionTabbarView.TAB_CLOUD_BOOK) {
            mListContentView.addView(mCloudBooksController.getContentView(), recentParams);
            addSubController(mCloudBooksController);
            activate(mCloudBooksController);
            mSelectedController = mCloudBooksController;
        }
    }

    @Override
    public List<com.evlerio.reader.ui.personal.book.collection.BookCollectionRender> queryBook(String query) {
        //recent || purchased || cloud
        List<com.evlerio.reader.ui.personal.book.collection.BookCollectionRender> recentBooks = mRecentReadController.queryBook(query);
        List<com.evlerio.reader.ui.personal.book.collection.BookCollectionRender> purchasedBooks = mPurchasedController.queryBook(query);
        List<com.evlerio.reader.ui.personal.book.collection.BookCollectionRender> cloudBooks = mCloudBooksController.queryBook(query);

        LinkedList<com.evlerio.reader.ui.personal.book.collection.BookCollectionRender> result = new LinkedList<>();
        result.addAll(recentBooks);
        result.addAll(purchasedBooks);
        result.addAll(cloudBooks);

        return result;
    }
}
