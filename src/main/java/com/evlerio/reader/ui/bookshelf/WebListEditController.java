/*
 * Drives an edit overlay for a selectable list: a header with Cancel and Select all buttons and a
 * footer delete button, all of which forward to a Selectable. Every change in selection must be
 * followed by refreshUi, either directly or through onSelect and onUnselect, which enables delete
 * and sets the header title and select-all label from the Selectable's current state. On
 * activation the header and footer slide in; hideMenu slides them out and detaches the controller
 * when the header animation ends. While the controller is attached, the list below it is locked.
 */
package com.evlerio.reader.ui.bookshelf;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.drag.AnimationHelper;
import com.evlerio.readercore.R;

public class WebListEditController extends Controller{

    private final Selectable mSelectable;
    private final HeaderView mHeaderView;
    private final ViewGroup mFooterView;
    private final TextView mDeleteView;
    private final TextView mSelectAllView;
    private boolean mMenuShowing = false;

    public WebListEditController(ManagedContextBase context, final Selectable s) {
        super(context);

        mSelectable = s;

        setContentView(R.layout.bookshelf__web_list_edit_manager_view);

        // Adjust header view.
        mHeaderView = (HeaderView) findViewById(R.id.bookshelf__web_list_edit_manager_view__header);
        mHeaderView.setHasBackButton(false);
        mHeaderView.addLeftButtonView(getString(R.string.general__shared__cancel)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel leaves edit mode through the Selectable rather than detaching
                        // this controller itself.
                        mSelectable.exitEdit();
                    }
                });
        mSelectAllView = mHeaderView.addRightButtonView(getString(R.string.general__shared__select_all));
        mSelectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: when everything is selected it clears all; otherwise it
                // selects all, even if some items are already selected.
                if (mSelectable.isSelectedAll()) {
                    mSelectable.unSelectAll();
                    refreshUi();
                } else {
                    mSelectable.selectAll();
                    refreshUi();
                }
            }
        });

        mFooterView = (ViewGroup) findViewById(R.id.bookshelf__web_list_edit_manager_view__footer);
        mDeleteView = (TextView) findViewById(R.id.bookshelf__web_list_edit_manager_view__delete);
        mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteSelected();
            }
        });

        // Display header view in edit mode.
        mHeaderView.setCenterTitle(getEditHeaderText());

        String bottomText = s.getBottomText();
        // An empty bottom text keeps the label that the layout already gives the delete view.
        if(!TextUtils.isEmpty(bottomText)){
            mDeleteView.setText(bottomText);
        }
        // Sets the initial enabled state, title and select-all label, overriding the header title
        // set just above when items are already selected.
        refreshUi();
    }

    /**
     * 内部有改变，更新
     * */
    public void onSelect() {
        refreshUi();
    }

    public void onUnselect() {
        refreshUi();
    }

    @Override
    protected void onActive(boolean quiet) {
        showMenu();
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();

        mSelectable.lockBelowView();
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();

        mSelectable.unLockBelowView();
    }

    @Override
    protected boolean onBack() {
        // While the menu is showing, back leaves edit mode instead of closing the screen; once
        // hideMenu has cleared the flag, back falls through to the default handling.
        if (mMenuShowing) {
            mSelectable.exitEdit();
            return true;
        }

        return super.onBack();
    }

    /**
     * 进行重新刷新所有view
     * */
    public void refreshUi(){

        // Delete starts disabled and is enabled only when at least one item is selected.
        mDeleteView.setEnabled(false);

        boolean anySelected = mSelectable.getSelectedCount() > 0;
        if (anySelected) {
            mDeleteView.setEnabled(true);
            // The selected-state text is used as a format pattern that takes the count; e.g. with
            // 3 items selected, its placeholder is filled with 3.
            mHeaderView.setCenterTitle(String.format(getEditSelectedText(), mSelectable.getSelectedCount()));
        } else {
            mHeaderView.setCenterTitle(getEditHeaderText());
        }

        // Runs in both branches, so the select-all label always matches the current isSelectedAll.
        updateSelectAllView();
    }

    private void updateSelectAllView() {
        boolean selectedAll = mSelectable.isSelectedAll();
        if(selectedAll){
            mSelectAllView.setText(R.string.general__shared__select_none);
        }else{
            mSelectAllView.setText(R.string.general__shared__select_all);
        }
    }

    /**
     * Falls back to the built-in string when the Selectable returns null or an empty text, since
     * TextUtils.isEmpty treats both as empty.
     */
    private String getEditHeaderText() {
        String s = mSelectable.getTopUnSelectText();
        if(!TextUtils.isEmpty(s)){
            return s;
        }
        return getString(R.string.bookshelf__shared__select_books);
    }

    private String getEditSelectedText() {
        String s = mSelectable.getTopSelectedText();
        if(!TextUtils.isEmpty(s)){
            return s;
        }
       return getString(R.string.bookshelf__shared__d_books_selected);
    }

    private void onDeleteSelected() {
        mSelectable.deleteSelected(new Runnable() {
            @Override
            public void run() {
                // Edit mode ends only when the Selectable invokes this callback after its delete,
                // so the overlay stays open until then.
                mSelectable.exitEdit();
            }
        });
    }

    private void showMenu() {
        mMenuShowing = true;

        // The header and footer move in opposite directions, one starting at -1 and the other at
        // 1; hideMenu reverses both.
        AnimationHelper.translateView(mHeaderView,
                1, 0, 0, -1, 0, UiUtils.getDuration(1), true, null);
        AnimationHelper.translateView(mFooterView,
                1, 0, 0, 1, 0, UiUtils.getDuration(1), true, null);
    }

    public void hideMenu() {
        // The flag is cleared before the slide-out, so a back press during the animation no longer
        // calls exitEdit.
        mMenuShowing = false;

        AnimationHelper.translateView(mHeaderView,
                1, 0, 0, 0, -1, UiUtils.getDuration(1), true, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Detaching waits for the header animation to end, so the overlay stays
                        // visible while it slides out; detaching then unlocks the list below.
                        requestDetach();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        AnimationHelper.translateView(mFooterView,
                1, 0, 0, 0, 1, UiUtils.getDuration(1), true, null);
    }
}
