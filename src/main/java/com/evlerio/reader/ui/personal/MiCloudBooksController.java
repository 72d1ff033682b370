package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.expandable.ViewMode;

/**
 * The phone page of the user's cloud files; it selects and deletes through its list view.
 */
public class MiCloudBooksController extends Controller implements Selectable {
    private final MiCloudBooksView mView;

    public MiCloudBooksController(ManagedContextBase context) {
        super(context);
        mView = new MiCloudBooksView(getContext(), this);
        setContentView(mView);
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        mView.refreshViewFromCache();
    }

    /**
     * Switching pages by dragging is off while the list is being edited.
     */
    public boolean canDragToSwitch() {
        return mView.getViewMode() != ViewMode.Edit;
    }

    @Override
    protected boolean onBack() {
        return mView.onBack() || super.onBack();
    }

    @Override
    public void selectAll() {
        mView.selectAll();
    }

    @Override
    public void unSelectAll() {
        mView.unSelectAll();
    }

    @Override
    public int getSelectedCount() {
        return mView.getSelectedCount();
    }

    @Override
    public boolean isSelectedAll() {
        return mView.isSelectedAll();
    }

    @Override
    public void onListItemClick(int type, int pos) {
    }

    @Override
    public String getBottomText() {
        return getString(com.evlerio.readercore.R.string.general__shared__remove);
    }

    @Override
    public String getTopUnSelectText() {
        return "";
    }

    @Override
    public String getTopSelectedText() {
        return String.valueOf(getSelectedCount());
    }

    @Override
    public void exitEdit() {
        mView.unSelectAll();
    }

    @Override
    public void gotoEdit(int type, int pos) {
    }

    @Override
    public void deleteSelected(Runnable after) {
        mView.deleteSelected(after);
    }

    @Override
    public void lockBelowView() {
        mView.lockCloudView();
    }

    @Override
    public void unLockBelowView() {
        mView.unLockCloudView();
    }
}
