/*
 * Hosts a MessageCenterView as a page and forwards the Selectable edit-mode operations to it. This
 * lets the shared edit bar select, delete and lock rows of the message list. The view loads its
 * data only on the first activation, and it gets the first chance at back presses before the
 * page's default handling.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.readercore.R;

public class MessageCenterController extends Controller implements Selectable {
    private final MessageCenterView mMessageCenterView;

    public MessageCenterController(ManagedContextBase context) {
        super(context);

        mMessageCenterView = new MessageCenterView(getContext(), this);
        setContentView(mMessageCenterView);
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        if (first) {
            mMessageCenterView.refreshData(true);
        }
    }

    @Override
    protected boolean onBack() {
        // If the view consumes back, the page stays open; otherwise the default back handling
        // applies.
        if (mMessageCenterView != null && mMessageCenterView.onBack()) {
            return true;
        }

        return super.onBack();
    }

    @Override
    public void gotoEdit(int groupPositionIndex, int childPositionIndex) {
        mMessageCenterView.gotoEdit(groupPositionIndex, childPositionIndex);
    }

    @Override
    public void exitEdit() {
        mMessageCenterView.exitEdit();
    }

    @Override
    public void selectAll() {
        mMessageCenterView.selectAll();
    }

    @Override
    public void unSelectAll() {
        mMessageCenterView.unSelectAll();
    }

    @Override
    public void deleteSelected(Runnable done) {
        mMessageCenterView.deleteSelected(done);
    }

    @Override
    public int getSelectedCount() {
        return mMessageCenterView.getSelectedCount();
    }

    /**
     * The lock on the view below maps to the view's cloud-view lock, and unLockBelowView undoes it
     * the same way.
     */
    @Override
    public void lockBelowView() {
        mMessageCenterView.lockCloudView();
    }

    @Override
    public boolean isSelectedAll() {
        return mMessageCenterView.isSelectedAll();
    }

    @Override
    public void unLockBelowView() {
        mMessageCenterView.unLockCloudView();
    }

    @Override
    public void onListItemClick(int group, int item) {
        mMessageCenterView.onListItemClick(group, item);
    }

    @Override
    public String getBottomText() {
        return null;
    }

    /**
     * The top bar text comes from string resources, one text for when rows are selected and one
     * for when none are.
     */
    @Override
    public String getTopSelectedText() {
        return getString(R.string.personal__message_center_view__edit_selected);
    }

    @Override
    public String getTopUnSelectText() {
        return getString(R.string.personal__message_center_view__edit_title);
    }

    /**
     * True only while the view's selection is in edit mode.
     */
    public boolean inEdit() {
        return mMessageCenterView.getViewMode() == ViewMode.Edit;
    }
}
