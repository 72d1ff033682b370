/*
 * Presents a single-group list of cloud entries, each either a remote cloud file or a local upload
 * task, and fills each row with its name, cover, size or progress text and an action button.
 * setData swaps in the whole list at once; getItemView inflates or reuses a row for the current
 * view mode, and bindItemViewData fills it and tags the row with its item. refreshViewForUploading
 * later finds a bound row through that tag and updates its upload progress in place. The action
 * button's click listener starts reading, downloading, pausing or resuming uploads through
 * MiCloudBooksFeature, ReaderFeature and MiCloudBooksManager. In edit mode, rows show a selection
 * mark instead of transfer actions.
 */
package com.evlerio.reader.ui.personal;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evlerio.common.AsyncTaskUtils;
import com.evlerio.common.FileTypeRecognizer;
import com.evlerio.common.FileTypeRecognizer.FileType;
import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.bookshelf.BookActionAssistant;
import com.evlerio.reader.ui.bookshelf.BookActionAssistant.BookAction;
import com.evlerio.reader.ui.bookshelf.BookActionAssistant.BookActionHolder;
import com.evlerio.reader.ui.bookshelf.BookActionView;
import com.evlerio.reader.ui.bookshelf.BookTransferPrompter;
import com.evlerio.reader.ui.bookshelf.FileTypeIconResolver;
import com.evlerio.reader.ui.bookshelf.ListSelectionAdapter;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.reader.ui.general.ItemsPresenter;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.readercore.R;

import java.util.LinkedList;
import java.util.List;

public class CustomCloudAdapter extends ListSelectionAdapter {
    private Context mContext;
    /**
     * Backing list for the single group. setData replaces it by reference, so the adapter reads
     * whatever list the caller last passed.
     */
    private List<CustomCloudItem> mCloudItems = new LinkedList<CustomCloudItem>();
    /**
     * Word highlighted in item names. It is null after the one-argument setData and is passed
     * straight to ReaderUi.highlightString.
     */
    private String mHighlightWord;

    /**
     * Looked up once from the managed context in the constructor; the click handlers use it to
     * read or download cloud books.
     */
    private final MiCloudBooksFeature mCloudFeature;

    public CustomCloudAdapter(Context context) {
        mContext = context;
        mCloudFeature = ManagedContext.of(mContext).queryFeature(MiCloudBooksFeature.class);

    }

    public void setData(List<CustomCloudItem> cloudItems) {
        setData(cloudItems,null);
    }

    /**
     * The previous list object is cleared before the reference swap, so a caller still holding the
     * list from getData sees it emptied. Passing the same list keeps its contents.
     * notifyLoadingDone(false) then tells the base adapter that loading has finished.
     */
    public void setData(List<CustomCloudItem> items, String highlightWord) {
        if(items != mCloudItems) {
            mCloudItems.clear();
        }
        mCloudItems = items;
        mHighlightWord = highlightWord;
        this.notifyLoadingDone(false);
    }

    public List<CustomCloudItem> getData(){
        return mCloudItems;
    }

    public String getHighLightWord() {
        return mHighlightWord;
    }

    @Override
    public int getItemCount() {
        return mCloudItems.size();
    }

    @Override
    public CustomCloudItem getItem(int index) {
        return mCloudItems.get(index);
    }

    @Override
    protected void onClearAllItems() {
        mCloudItems.clear();
    }

    /**
     * Nothing is fetched here; items arrive only through setData.
     */
    @Override
    protected void onLoadMoreItems(int itemIndex) {
    }

    /**
     * groupIndex is ignored because getGroupNum reports one group, so every item is a child of
     * group 0.
     */
    @Override
    protected int getChildNum(int groupIndex) {
        return getItemCount();
    }

    @Override
    protected boolean onLoadItemUpdates() {
        return true;
    }

    @Override
    protected int getGroupNum() {
        return 1;
    }

    @Override
    public View getItemView(int index, View convertView, ViewGroup parent) {
        // The instanceof checks decide reuse. In edit mode a recycled CustomCloudItemView is never
        // reused and the simple layout is inflated instead; outside edit mode, only a
        // CustomCloudItemView is reused. Switching modes therefore forces fresh rows rather than
        // binding into the other layout.
        if(this.getViewMode() == ViewMode.Edit) {
            if(convertView == null || convertView instanceof CustomCloudItemView) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.bookshelf__custom_cloud_item_simple_view, null);
            }
        }else {
            if(convertView == null || !(convertView instanceof CustomCloudItemView)) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.bookshelf__custom_cloud_item_view, null);
            }
        }
        bindItemViewData(convertView, this.getItem(index), index);
        return convertView;
    }

    @Override
    public View getEmptyView(View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(R.layout.personal__custom_cloud_empty_view, parent, false);
        return convertView;
    }

    /**
     * Walks the presenter's current row views, matches a row to the upload task by local id
     * through the tag set in bindItemViewData, and updates only that row. Nothing happens for a
     * null task or in edit mode, where rows show the EDIT action rather than progress.
     */
    public void refreshViewForUploading(ItemsPresenter itemsPresenter, final CreateFileTaskItem item, boolean isChangeStatus) {
        if (item == null) {
            return;
        }
        if(getViewMode() == ViewMode.Edit) {
            return;
        }
        for (int index = 0; index < itemsPresenter.getItemCount(); ++index) {
            final View view = itemsPresenter.getItemView(index);
            if (view == null) {
                continue;
            }
            Object tag = view.getTag();
            // Rows are recognised only through their tag, so views not bound by bindItemViewData
            // are skipped.
            if(tag == null || !(tag instanceof CustomCloudItem)) {
                continue;
            }
            CustomCloudItem cloudItem = (CustomCloudItem) tag;
            // Remote items carry no upload task, so they can never match.
            if (cloudItem.isRemoteCloudItem()) {
                continue;
            }
            // Non-remote items carry their CreateFileTaskItem as data. The passed item's local id
            // must be non-null for the equals call.
            CreateFileTaskItem taskItem = (CreateFileTaskItem) cloudItem.getData();
            if (!item.getLocalId().equals(taskItem.getLocalId())) {
                continue;
            }


            // When the status has changed, the whole list is rebound through notifyItemsChanged.
            // This reruns refreshDecorativeViews for every row instead of patching only the
            // progress fields below.
            if (isChangeStatus) {
                notifyItemsChanged();
                return;
            }
            BookActionHolder holder = BookActionAssistant.getActionHolder(mContext, taskItem);

            BookActionView actionView = (BookActionView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__action);
            actionView.setAction(holder.action, holder.transferProgress);
            // Progress is a fraction: 0.456 becomes Math.round(45.6) = 46, and the string 46% is
            // inserted into the schedule format. The speed is formatted by
            // changeFileLengthToString.
            if (holder.action == BookAction.UPLOADING) {
                DkLabelView split = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__split);
                DkLabelView left_attr = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__left_attr);
                DkLabelView right_attr = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__right_attr);
                right_attr.setVisibility(View.VISIBLE);
                split.setVisibility(View.VISIBLE);
                right_attr.setText(PublicFunc.changeFileLengthToString(taskItem.getUploadSpeed()));
                left_attr.setText(String.format(mContext.getString(R.string.bookshelf__cloud_books_view__uploading_schedule), Math.round(holder.transferProgress * 100) + "%"));
            } else if (holder.action == BookAction.UPLOAD_FAILED || holder.action == BookAction.UPLOAD_PAUSED) {
                DkLabelView split = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__split);
                DkLabelView left_attr = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__left_attr);
                DkLabelView right_attr = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__right_attr);
                right_attr.setVisibility(View.INVISIBLE);
                split.setVisibility(View.INVISIBLE);
                left_attr.setText(holder.description);
            }
            // Only the first matching row is updated.
            break;
        }

    }

    private void bindItemViewData(View view, CustomCloudItem item, int index) {
        BookCoverView cover = (BookCoverView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__cover);
        DkLabelView name = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__name);

        // The name shown is the short file name of the item, with mHighlightWord coloured in this
        // colour.
        int colorHigh = mContext.getResources().getColor(R.color.general__shared__ed6c00);
        CharSequence text = ReaderUi.highlightString(PublicFunc.getFileNameByShortPath(item.getItemName()), mHighlightWord, colorHigh);
        name.setText(text);

        // bind cover
        boolean setDefaultCover = true;
        // The book's own cover is drawn only when a local book exists and its action is READ.
        // Every other case, including no local book, falls back to a file-type icon chosen from
        // the item name.
        Book book = item.getLocalBook();
        if (book != null) {
            BookActionHolder holder = BookActionAssistant.getActionHolder(mContext, book);
            if (holder.action == BookAction.READ) {
                setDefaultCover = false;
                cover.setCover(book, false);
                cover.setCoverFrameStyle();
            }
        }
        if (setDefaultCover) {
            FileType fileType = FileTypeRecognizer.getFileType(item.getItemName());
            int resource = FileTypeIconResolver.getFileCoverIconResourceId(fileType);
            cover.setCoverForegroundDrawable(mContext.getResources().getDrawable(resource));
        }

        // The tag is set last and is what refreshViewForUploading uses to find this row's item.
        refreshDecorativeViews(view, item, index);
        view.setTag(item);
    }

    /**
     * Toggles an upload task: an UPLOADING task is paused at once, and any other action goes first
     * through the size prompt. When the user proceeds, a non-cancellable waiting dialog covers the
     * background start and is dismissed in onPostExecute on the UI thread.
     */
    private void refreshUploadBookStatus(final Activity activity, final CreateFileTaskItem item, final BookAction action) {
        if (action == BookAction.UPLOADING) {
            MiCloudBooksManager.get().pauseCreateFileTask(item);
        } else {
            // The prompt is given the file's local size. If the user declines, nothing else runs.
            BookTransferPrompter.promptBookSizeForUpload(activity, item.getLocalFileSize(), new FileTransferPrompter.IFileTransferChoiceListener() {
                @Override
                public void onChoice(boolean proceed, final FileTransferPrompter.FlowChargingTransferChoice choiceAtDataPlan) {
                    if (proceed) {
                        final WaitingDialogBox dlg = new WaitingDialogBox(activity);
                        dlg.setMessage(activity.getResources().getString(R.string.bookshelf__upload_books_view__prepair_uploading));
                        dlg.setCancelOnBack(false);
                        dlg.setCancelOnTouchOutside(false);
                        dlg.show();

                        // Records an upload-attempt statistic each time the user proceeds.
                        UmengManager.get().onEvent("V3_SHELF_BOOK_ACTION", "UploadAttempt");

                        AsyncTaskUtils.exe(new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Failed and paused tasks are restarted with the user's data-plan
                                // choice from the prompt.
                                if (action == BookAction.UPLOAD_FAILED) {
                                    MiCloudBooksManager.get().startCreateFileTask(item, choiceAtDataPlan);
                                } else if (action == BookAction.UPLOAD_PAUSED) {
                                    MiCloudBooksManager.get().startCreateFileTask(item, choiceAtDataPlan);
                                } else if (action == BookAction.CAN_UPLOAD) {
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                dlg.dismiss();
                            }
                        }, new Void[]{});

                    }
                }
            });
        }
    }

    /**
     * Fills the size or progress labels and the action button for a row, and wires the button's
     * click behaviour.
     */
    private void refreshDecorativeViews(View view, final CustomCloudItem cloudItem, final int index) {
        final DkLabelView split = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__split);
        final DkLabelView left_attr = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__left_attr);
        final DkLabelView right_attr = (DkLabelView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__right_attr);
        final BookActionView actionView = (BookActionView) view.findViewById(R.id.bookshelf__custom_cloud_item_view__action);

        final CustomCloudItem.CloudItemStatus status = cloudItem.getCloudItemStatus();

        // These views are reset to visible first because a recycled row may still have them hidden
        // from an earlier failed or paused state.
        left_attr.setVisibility(View.VISIBLE);
        right_attr.setVisibility(View.VISIBLE);
        split.setVisibility(View.VISIBLE);

        BookActionHolder holder = null;
        // Remote items take their action from the local book and show size and creation date.
        // Local items take it from the upload task and show progress and speed. Failed or paused
        // transfers of either kind show only the holder's description.
        if (cloudItem.isRemoteCloudItem()) {
            holder = BookActionAssistant.getActionHolder(mContext, cloudItem.getLocalBook());
            if (holder.action == BookAction.DOWNLOAD_FAILED || holder.action == BookAction.DOWNLOAD_PAUSED) {
                right_attr.setVisibility(View.INVISIBLE);
                split.setVisibility(View.INVISIBLE);
                left_attr.setText(holder.description);
            } else {
                left_attr.setText(PublicFunc.changeFileLengthToString(cloudItem.getItemSize()));
                right_attr.setText(ReaderUi.formatDate(mContext, cloudItem.getItemCreateTime(), false));
            }
        } else {
            CreateFileTaskItem item = (CreateFileTaskItem) (cloudItem.getData());
            holder = BookActionAssistant.getActionHolder(mContext, item);
            if (holder.action == BookAction.UPLOAD_FAILED || holder.action == BookAction.UPLOAD_PAUSED) {
                right_attr.setVisibility(View.INVISIBLE);
                split.setVisibility(View.INVISIBLE);
                left_attr.setText(holder.description);
            } else {
                right_attr.setText(PublicFunc.changeFileLengthToString(item.getUploadSpeed()));
                // Uses the same percent rendering as refreshViewForUploading, but reads the item's
                // schedule, so 0.5 becomes 50%.
                left_attr.setText(String.format(mContext.getString(R.string.bookshelf__cloud_books_view__uploading_schedule), Math.round(cloudItem.getSchedule() * 100) + "%"));
            }
        }
        if(getViewMode() == ViewMode.Edit) {
            // Edit mode replaces transfer actions with a selection mark. Group 0 is the only
            // group, so index is the child position.
            actionView.setAction(BookAction.EDIT, isChildItemSelected(0, index));
        }else {
            // Transfer states take their action and progress from the holder, while downloaded,
            // cloud-only and connecting states map to fixed actions. A status outside these
            // branches leaves the recycled button's previous action in place.
            if (status == CustomCloudItem.CloudItemStatus.LOCAL_UPLOADING) {
                if (holder != null) {
                    actionView.setAction(holder.action, holder.transferProgress);
                }
            } else if (status == CustomCloudItem.CloudItemStatus.CLOUD_DOWNLOADED) {
                actionView.setAction(BookAction.READ);
            } else if (status == CustomCloudItem.CloudItemStatus.CLOUD_DOWNLOADING) {
                if (holder != null) {
                    actionView.setAction(holder.action, holder.transferProgress);
                }
            } else if (status == CustomCloudItem.CloudItemStatus.CLOUD_ONLY || status == CustomCloudItem.CloudItemStatus.CLOUD_BOOKSHELF) {
                actionView.setAction(BookAction.DOWNLOAD);
            } else if (status == CustomCloudItem.CloudItemStatus.CONNECTING_SERVER) {
                actionView.setAction(BookAction.CONNECTING);
            }

            // status is captured when the row is bound, so a click acts on the state shown at bind
            // time until the row is rebound.
            actionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A downloading book is handed to the reader. A failed download is shown as
                    // CONNECTING before the book is opened.
                    if (status == CustomCloudItem.CloudItemStatus.CLOUD_DOWNLOADING) {
                        Book localBook = cloudItem.getLocalBook();
                        if (localBook != null) {
                            if (localBook.isDownloadFailed()) {
                                actionView.setAction(BookAction.CONNECTING);
                            }
                            ManagedContext.of(mContext).queryFeature(ReaderFeature.class).openBook(localBook);
                        }
                    } else if (status == CustomCloudItem.CloudItemStatus.LOCAL_UPLOADING) {
                        CreateFileTaskItem item = (CreateFileTaskItem) (cloudItem.getData());
                        if (item != null) {
                            // The action is re-read at click time rather than taken from binding,
                            // so pause versus resume follows the task's current state. The prompt
                            // and dialog attach to the app's top activity.
                            BookActionHolder holder = BookActionAssistant.getActionHolder(mContext, item);
                            refreshUploadBookStatus(DkApp.get().getTopActivity(), item, holder.action);
                        }
                    } else if (status == CustomCloudItem.CloudItemStatus.CLOUD_DOWNLOADED) {
                        mCloudFeature.readCloudBook(cloudItem);
                    } else if (status == CustomCloudItem.CloudItemStatus.CLOUD_ONLY
                            || status == CustomCloudItem.CloudItemStatus.CLOUD_BOOKSHELF){
                        // Shows CONNECTING and flags the item while the download is added; both
                        // callbacks clear the flag. On success the new local book is stored and
                        // every row is rebound. On failure the DOWNLOAD button is restored and the
                        // error is toasted unless it equals the empty string.
                        actionView.setAction(BookAction.CONNECTING);
                        cloudItem.setPrepareForDownload(true);
                        mCloudFeature.downloadCloudBook(cloudItem, new LocalBookshelf.OnAddBookListener() {
                            @Override
                            public void onSucceeded(Book book) {
                                cloudItem.setPrepareForDownload(false);
                                cloudItem.setLocalBook(book);
                                notifyItemsChanged();
                            }

                            @Override
                            public void onFailed(String error) {
                                cloudItem.setPrepareForDownload(false);
                                actionView.setAction(BookAction.DOWNLOAD);
                                if (!TextUtils.equals(error, "")) {
                                    DkToast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
