/*
 * Shows one shelf category as its own scene. The constructor inflates a layout with a back button,
 * embeds a fresh ShelfMainView with its own header hidden, and wires a select-all label that
 * follows the view's selection. setupCategoryInfo must then be called to load the category's books
 * into that view and apply the shelf state given at construction. While attached, the scene
 * listens for the home key. The back button, gesture back, the home key and any key press all
 * detach it, and it returns false for every navigation request.
 */
package com.evlerio.home.bookshelf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.HomeKeyEventManager;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfCategoryItem;

import java.util.LinkedList;
import java.util.List;

public class ShelfBookGroupContorller extends SceneController implements HomeKeyEventManager.HomeKeyEventListener {

    private LinearLayout mContaintView;
    public ShelfMainView mMainView = null;
    public ShelfCategoryItem mCategoryItem = null;
    /**
     * Shelf state given at construction; it decides whether select-all is visible and is applied
     * to the main view again in setupCategoryInfo.
     */
    private ShelfMainView.ShelfState mState;

    public ShelfBookGroupContorller(ManagedContextBase context, ShelfMainView.ShelfState state) {
        super(context);
        mState = state;
        setContentView(R.layout.shelf__category__main_view);
        findViewById(R.id.shelf__group_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestDetach();
            }
        });

        mContaintView = (LinearLayout) getContentView();
        final TextView groupSelectedAll = (TextView) findViewById(R.id.shelf_group__header__selected_All);
        // The select-all label is hidden in the normal state and visible in any other state.
        if (state == ShelfMainView.ShelfState.normal) {
            groupSelectedAll.setVisibility(View.GONE);
        } else {
            groupSelectedAll.setVisibility(View.VISIBLE);
        }
        // Anonymous subclass so that when the main view refreshes its header selection button,
        // this scene's select-all label is updated instead, switching between the select-all and
        // unselect-all text by checkSelectedAll.
        mMainView = new ShelfMainView(getContext()) {
            @Override
            protected void setupHeadSeletedBtn() {
                if (checkSelectedAll()) {
                    groupSelectedAll.setText(getContext().getString(R.string.home_shelf__unselect__all_string));
                } else {
                    groupSelectedAll.setText(getContext().getString(R.string.home_shelf__select__all_string));
                }
            }
        };
        groupSelectedAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainView.selectedAll();
                // The label is recomputed from checkSelectedAll after selectedAll runs, so it
                // follows the view's actual result rather than the tap.
                boolean isAllChecked = mMainView.checkSelectedAll();
                if (isAllChecked) {
                    groupSelectedAll.setText(getContext().getString(R.string.home_shelf__unselect__all_string));
                } else {
                    groupSelectedAll.setText(getContext().getString(R.string.home_shelf__select__all_string));
                }
            }
        });
        // The main view's own header is hidden because this scene supplies its own title and back
        // button.
        mMainView.findViewById(R.id.shelf__main_view__header_id).setVisibility(View.GONE);
        mContaintView.addView(mMainView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setupCategoryInfo(ShelfCategoryItem categoryItem) {
        // The check fails only for null, so a null category leaves the scene unchanged.
        if (categoryItem instanceof ShelfCategoryItem) {
            mCategoryItem = categoryItem;
            // The category's books are copied into a new list typed as ShelfBaseItem before being
            // passed to refreshData.
            List<ShelfBaseItem> showItemList = new LinkedList<>();
            showItemList.addAll(mCategoryItem.mShelfBookItems);
            mMainView.refreshData(showItemList);
            mMainView.setShelfState(mState);
            final View shelfNormalHeader = mMainView.findViewById(R.id.shelf__main_view__header_id);
            final View selectedHeader = findViewById(R.id.shelf__main_view__selected_header_id);
            // Both the main view's normal header and this scene's selected header are hidden again
            // after the data refresh and the state change.
            shelfNormalHeader.setVisibility(View.GONE);
            selectedHeader.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.shelf__group_title)).setText(categoryItem.title);
        }
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key code, not only back, detaches the scene, and the key is reported as consumed.
        requestDetach();
        return true;
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Registered here and removed in onDetachFromStub, so home-key presses detach the scene
        // only while it is attached.
        HomeKeyEventManager.get().addHomeLeyListener(this);

        //手势返回键
        final View back = this.findViewById(R.id.shelf__group_back);
        if (back != null) {
            // Gesture back reuses the back button's click handler, so it detaches the scene the
            // same way.
            this.setOnBackEvent(back::callOnClick);
        }
    }

    @Override
    public void triggerHomeKey() {
        requestDetach();
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        HomeKeyEventManager.get().removeHomeLeyListener(this);
    }

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        // Navigation is not handled by this scene: every destination returns false.
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done) {
        return false;
    }
}
