/*
 * Shows the user's reading history as a popup screen and handles deletion of read books chosen in
 * edit mode. It builds one PersonalExperienceView and forwards the Selectable calls (edit mode,
 * selection, locking) to it. The first page of 30 books is loaded each time the controller becomes
 * active. Deletion asks for confirmation, then removes each selected book through
 * DkUserReadBookManager. Once the removal callback for the last book fires, it tells the view
 * which books went away, reports the count in a toast and runs the caller's runnable.
 */
package com.evlerio.reader.ui.personal;

import android.widget.Toast;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

public class PersonalExperienceController extends PopupsController implements Selectable {
    private static final int SUGGESTED_COUNT = 30;
    /**
     * Statistics source shared with the view, which reads the header totals and the footer's
     * remaining-book count from it.
     */
    private final ReadingStatisticsContext mReadingStatisticsContext = new MyReadingStatisticsContext();
    /**
     * Built at field-initialisation time, so the view exists before the constructor sets it as the
     * content view.
     */
    private final PersonalExperienceView mExperienceView = new PersonalExperienceView(getContext(), mReadingStatisticsContext, this);

    public PersonalExperienceController(ManagedContextBase context) {
        super(context);
        setContentView(mExperienceView);
    }

    @Override
    protected void onActive(boolean active) {
        // Reloads from the first book each time the screen becomes active, so returning to it
        // shows current data rather than a stale page.
        super.onActive(active);
        if (active) {
            this.mExperienceView.refreshView(0, 30);
        }
    }

    @Override
    protected boolean onBack() {
        PersonalExperienceView personalExperienceView = this.mExperienceView;
        // The view gets the back press first (for example to leave edit mode); only if it declines
        // does the popup controller handle it.
        return (personalExperienceView != null && personalExperienceView.onBack()) || super.onBack();
    }

    @Override
    public void gotoEdit(int groupIndex, int childIndex) {
        this.mExperienceView.gotoEdit(groupIndex, childIndex);
    }

    @Override
    public void exitEdit() {
        this.mExperienceView.exitEdit();
    }

    /**
     * The three text getters return null, so no custom top or bottom labels are supplied for
     * selection mode.
     */
    @Override
    public String getTopUnSelectText() {
        return null;
    }

    @Override
    public String getTopSelectedText() {
        return null;
    }

    @Override
    public String getBottomText() {
        return null;
    }

    @Override
    public void selectAll() {
        this.mExperienceView.selectAll();
    }

    @Override
    public void unSelectAll() {
        this.mExperienceView.unSelectAll();
    }

    @Override
    public void deleteSelected(final Runnable runnable) {
        // Returns without action while another popup is open, so a second confirmation cannot
        // stack on top of one already showing.
        if (getPopupCount() > 0) {
            return;
        }
        ConfirmDialogBox confirmDialogBox = new ConfirmDialogBox(getContext());
        confirmDialogBox.setPrompt(R.string.personal__statistics_view__delete);
        confirmDialogBox.setCancelLabel(R.string.general__shared__cancel);
        confirmDialogBox.setOkLabel(R.string.general__shared__remove);
        // Back dismisses the prompt, but a tap outside does not, so a stray touch cannot cancel
        // the decision.
        confirmDialogBox.setCancelOnBack(true);
        confirmDialogBox.setCancelOnTouchOutside(false);
        confirmDialogBox.open(new OkCancelDialog.OnOkCancelListener() {
            @Override
            public void onCancel(OkCancelDialog okCancelDialog) {
            }

            @Override
            public void onOk(OkCancelDialog okCancelDialog) {
                // Only ReadBook entries are kept from the selection; any other selected object is
                // ignored.
                final ArrayList items = new ArrayList();
                List<Object> selectedItems = PersonalExperienceController.this.mExperienceView.getSelectedItems();
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (selectedItems.get(i) instanceof DkUserReadBookManager.ReadBook) {
                        items.add((DkUserReadBookManager.ReadBook) selectedItems.get(i));
                    }
                }
                // With nothing deletable, a toast is shown and the runnable is not run, so the
                // caller stays in its current state.
                if (items.size() == 0) {
                    DkToast.makeText(PersonalExperienceController.this.getContext(), R.string.bookshelf__shared__unselect_any_books, Toast.LENGTH_SHORT).show();
                    return;
                }
                final DialogBox dialog = WaitingDialogBox.show(PersonalExperienceController.this.getContext(), "", PersonalExperienceController.this.getString(R.string.personal__readed_books_view__removing), true, true);
                final ArrayList deleteItems = new ArrayList();
                for (int i = 0; i < items.size(); i++) {
                    final DkUserReadBookManager.ReadBook readBook = (DkUserReadBookManager.ReadBook) items.get(i);
                    final int finalIndex = i;
                    // Each book is removed by its own asynchronous request. Successes collect in
                    // deleteItems, which the final callback passes to the view.
                    DkUserReadBookManager.get().removeBook(readBook.getBookUuid(), new DkUserReadBookManager.RemoveBookHandler() {
                        @Override
                        public void onRemoveBookStarted() {
                        }

                        @Override
                        public void onRemoveBookError(String error) {
                            // The wrap-up runs only in the callback whose index is the last
                            // item's. With 3 books where one fails, the toast reports however many
                            // successes deleteItems holds when that callback arrives.
                            if (finalIndex == items.size() - 1) {
                                if (deleteItems.size() > 0) {
                                    PersonalExperienceController.this.mExperienceView.refreshAfterDelete(deleteItems);
                                }
                                dialog.dismiss();
                                DkToast.makeText(PersonalExperienceController.this.getContext(), String.format(PersonalExperienceController.this.getString(R.string.bookshelf__shared__delete_files_num), Integer.valueOf(deleteItems.size())), Toast.LENGTH_LONG).show();
                                runnable.run();
                            }
                        }

                        @Override
                        public void onRemoveBookOk() {
                            // The book is recorded before the last-index check, so the last book's
                            // own success is included in the count.
                            deleteItems.add(readBook);
                            if (finalIndex == items.size() - 1) {
                                if (deleteItems.size() > 0) {
                                    PersonalExperienceController.this.mExperienceView.refreshAfterDelete(deleteItems);
                                }
                                dialog.dismiss();
                                DkToast.makeText(PersonalExperienceController.this.getContext(), String.format(PersonalExperienceController.this.getString(R.string.bookshelf__shared__delete_files_num), Integer.valueOf(deleteItems.size())), Toast.LENGTH_LONG).show();
                                runnable.run();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getSelectedCount() {
        return this.mExperienceView.getSelectedCount();
    }

    @Override
    public void onListItemClick(int groupIndex, int childIndex) {
    }

    @Override
    public void lockBelowView() {
        this.mExperienceView.lockCloudView();
    }

    @Override
    public boolean isSelectedAll() {
        return this.mExperienceView.isSelectedAll();
    }

    @Override
    public void unLockBelowView() {
        this.mExperienceView.unLockCloudView();
    }
}
