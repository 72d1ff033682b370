/*
 * Shows the result of a file scan as a grid grouped by directory and lets the user pick files to
 * import as local books. The same ImportedDirInfo and ImportedFileInfo objects are shared with the
 * caller, and their statuses are changed in place. Item taps, group-title taps and the header's
 * all/inverse button each change those statuses and mSelectedCount, then call refreshView to
 * redraw the grid and update the two buttons. The grid stays invisible until one of the
 * refreshViewByDataChanged overloads supplies data. The import button gathers every SELECTED file
 * and hands the list to the bookshelf feature, which closes the view once it is done.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.FileTypeRecognizer;
import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.ItemsViewAssistant;
import com.evlerio.readercore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileImportView extends FrameLayout {
    private final FileImportController.FileImportContext mFileImportContex;
    private HatGridView mDkListView;
    private HeaderView mHeaderView;
    private DkLabelView mSelectButton;
    private DkLabelView mImportButton;
    private FileImportAdapter mAdapter;
    /**
     * Directory groups in display order. Each group's files form one run in the adapter's flat
     * item positions, so the order here decides what a position means.
     */
    private List<ImportedDirInfo> mImportedDirInfos;
    /**
     * Number of files currently SELECTED. It is kept up to date incrementally by the click
     * handlers, and selectAll and unSelectAll recount it from scratch.
     */
    private int mSelectedCount;
    /**
     * Number of files that are not IMPORTED. Comparing it with mSelectedCount decides whether the
     * header button reads "all" or "inverse".
     */
    private int mCanSelectNum = 0;
    /**
     * Format template for the import button label; the selected count is substituted into it.
     */
    private String mCommitToImport;

    public FileImportView(Context context, FileImportController.FileImportContext fileImportContex, final Runnable onClose) {
        super(context);
        mFileImportContex = fileImportContex;
        init(onClose);
        mSelectedCount = 0;
    }

    /**
     * Takes a new scan result. The selected count restarts at zero and the selectable count is
     * recomputed from the statuses in the list. The header shows the number of directory groups in
     * parentheses.
     */
    public void refreshViewByDataChanged(List<ImportedDirInfo> importedDirInfos) {
        mSelectedCount = 0;
        mImportedDirInfos = importedDirInfos;
        mHeaderView.setLeftTitle(getContext().getString(R.string.scanresult) + "(" + mImportedDirInfos.size() + ")");
        mCanSelectNum = getCanSelectNum();

        mDkListView.setVisibility(View.VISIBLE);
        refreshView();
    }

    /**
     * Same as the other overload, but it reads the files and the count for the header from the
     * shared import context instead of a parameter.
     */
    public void refreshViewByDataChanged() {
        // 更新头部信息
        mSelectedCount = 0;
        mHeaderView.setLeftTitle(
                getContext().getString(R.string.scanresult) + "(" + mFileImportContex.getFilesCount() + ")");
        mImportedDirInfos = mFileImportContex.getFiles();
        mCanSelectNum = getCanSelectNum();

        mDkListView.setVisibility(View.VISIBLE);
        refreshView();
    }

    // 初始化UI
    private void init(final Runnable onClose) {
        // Inflated without a parent, so the layout's own root layout attributes are dropped.
        // addView at the end then gives it FrameLayout's default match-parent parameters.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__file_import_view, null);

        mHeaderView = (HeaderView) (rootView.findViewById(R.id.bookshelf__file_import_view__title_view));
        mHeaderView.setLeftTitle(getContext().getString(R.string.scanresult));
        mSelectButton = (DkLabelView) (mHeaderView.findViewById(R.id.bookshelf__file_import_view__title_select));
        mSelectButton.setText(getContext().getString(R.string.bookshelf__file_import_view__all));
        mSelectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button selects all when any selectable file is still unselected, and clears
                // all only when every selectable file is selected. The label set here overrides
                // the one refreshView just chose.
                if (mSelectedCount != mCanSelectNum) {
                    selectAll();
                    mSelectButton.setText(getContext().getString(R.string.bookshelf__file_import_view__inverse));
                } else {
                    unSelectAll();
                    mSelectButton.setText(getContext().getString(R.string.bookshelf__file_import_view__all));
                }
            }
        });

        mDkListView = (HatGridView) (rootView.findViewById(R.id.bookshelf__file_import_view__list));
        mAdapter = new FileImportAdapter();
        mDkListView.setAdapter(mAdapter);
        mDkListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView view, View itemView, int position) {
                notifyItemClicked(position);
            }
        });
        ItemsViewAssistant.setItemsViewBaseAttribute(mDkListView);

        mImportButton = (DkLabelView) (rootView.findViewById(R.id.bookshelf__file_add_view__text));
        mCommitToImport = getContext().getString(R.string.import_confirm);
        // The count is zero at this point, so the button starts as the template with 0.
        mImportButton.setText(String.format(mCommitToImport, mSelectedCount));
        mImportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the SELECTED files of every group in list order. IMPORTED and
                // UNSELECTED files are left out.
                if (mSelectedCount > 0) {
                    List<File> files = new ArrayList<File>();
                    for (ImportedDirInfo info : mImportedDirInfos) {
                        for (ImportedFileInfo fileInfo : info.getSubFileInfos()) {
                            if (fileInfo.getStatus() == ImportedFileInfo.FileStatus.SELECTED)
                                files.add(new File(fileInfo.getPath()));
                        }
                    }
                    ManagedContext.of(getContext()).queryFeature(BookshelfFeatureV4.class)
                            .importLocalBooks(files, new Runnable() {
                                @Override
                                public void run() {
                                    // The completion callback posts onClose to the main thread
                                    // rather than calling it directly, so closing does not depend
                                    // on which thread the import finishes on.
                                    MainThread.runLater(onClose);
                                }
                            }, null);
                } else {

                    DkToast.makeText(getContext(), R.string.bookshelf__shared__unselect_any_books, Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

        // Hidden until data arrives, so the empty view does not flash before the first scan
        // result.
        mDkListView.setVisibility(View.INVISIBLE);

        this.addView(rootView);
    }

    // 视图大小改变时更新列数
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The column count is recomputed only when the width changes. A height-only change keeps
        // the current columns.
        if (oldw != w && mDkListView != null) {
            int columns = ItemsViewAssistant.guessItemsViewColumns(getContext(), w);
            mDkListView.setNumColumns(columns);
        }
    }

    // 根据改变的数据更新UI
    private void refreshView() {
        mAdapter.notifyItemsChanged();

        // With nothing selectable, both buttons are disabled and put in the selected state
        // together.
        mImportButton.setEnabled(mCanSelectNum != 0);
        mImportButton.setSelected(mCanSelectNum == 0);
        // Clamped so a count that has dropped below zero still shows as 0.
        mImportButton.setText(String.format(mCommitToImport, Math.max(0, mSelectedCount)));

        int selectResource = R.string.bookshelf__file_import_view__all;
        if (mCanSelectNum == 0) {
            mSelectButton.setText(getContext().getString(R.string.bookshelf__file_import_view__all));
        } else {
            // "Inverse" is shown only when every selectable file is selected. For example, 3
            // selectable with 3 selected shows inverse, and 3 with 2 shows all.
            if (mSelectedCount == mCanSelectNum)
                selectResource = R.string.bookshelf__file_import_view__inverse;
            else
                selectResource = R.string.bookshelf__file_import_view__all;
            mSelectButton.setText(getContext().getString(selectResource));
        }

        mSelectButton.setEnabled(mCanSelectNum != 0);
        mSelectButton.setSelected(mCanSelectNum == 0);
    }

    // 设置点击项的状态
    private void notifyItemClicked(int position) {
        if (mImportedDirInfos == null) {
            return;
        }
        ImportedFileInfo item = null;
        ImportedDirInfo info = null;
        // 获取某一个item
        for (int i = 0; i < mImportedDirInfos.size(); i++) {
            info = mImportedDirInfos.get(i);
            int subFileCount = info.getSubFileCount();
            // Maps the flat grid position to a group by subtracting each group's size in turn.
            // With group sizes 3 and 2, position 4 skips the first group (4 - 3 = 1) and lands on
            // index 1 of the second.
            if (position >= 0 && position < subFileCount) {
                item = info.getSubFileInfos().get(position);
                break;
            }
            position -= subFileCount;
        }

        // info keeps the last group visited even when the position runs past every group, so item
        // is the value that shows whether a match was found.
        if (info == null || item == null) {
            return;
        }
        // 此文件是否已导入
        if (info.getStatus() == ImportedFileInfo.FileStatus.IMPORTED
                || item.getStatus() == ImportedFileInfo.FileStatus.IMPORTED) {
            return;
        }

        // 切换当前项的选中状态
        if (item.getStatus() == ImportedFileInfo.FileStatus.SELECTED) {
            item.setStatus(ImportedFileInfo.FileStatus.UNSELECTED);
            mSelectedCount--;
        } else {
            item.setStatus(ImportedFileInfo.FileStatus.SELECTED);
            mSelectedCount++;
        }

        // The directory is marked SELECTED unless at least one child is UNSELECTED. IMPORTED
        // children do not block it, so a group of selected and imported files counts as selected.
        info.setStatus(ImportedFileInfo.FileStatus.SELECTED);
        // 修改该item父目录的状态，如果父目录中至少有一个文件没有选中，则该父目录项不选中
        for (ImportedFileInfo f : info.getSubFileInfos()) {
            if (f.getStatus() == ImportedFileInfo.FileStatus.UNSELECTED) {
                info.setStatus(ImportedFileInfo.FileStatus.UNSELECTED);
                break;
            }
        }

        refreshView();
    }

    // 全选
    private void selectAll() {
        if (mImportedDirInfos == null) {
            return;
        }

        // Recounts from zero. Newly selected files and files that were already selected are both
        // counted, and IMPORTED files are skipped.
        mSelectedCount = 0;

        for (ImportedDirInfo info : mImportedDirInfos) {
            for (ImportedFileInfo f : info.getSubFileInfos()) {
                if (f.getStatus() == ImportedFileInfo.FileStatus.UNSELECTED) {
                    f.setStatus(ImportedFileInfo.FileStatus.SELECTED);
                    // Only groups that had at least one unselected file get their status set here.
                    // Other groups keep whatever status they already had.
                    info.setStatus(ImportedFileInfo.FileStatus.SELECTED);
                    mSelectedCount++;
                } else if (f.getStatus() == ImportedFileInfo.FileStatus.SELECTED) {
                    mSelectedCount++;
                }
            }
        }
        refreshView();
    }

    // 全不选
    private void unSelectAll() {
        if (mImportedDirInfos == null) {
            return;
        }

        // Every SELECTED file becomes UNSELECTED, and so does its group. IMPORTED files and their
        // groups are left as they are.
        mSelectedCount = 0;

        for (ImportedDirInfo info : mImportedDirInfos) {
            for (ImportedFileInfo f : info.getSubFileInfos()) {
                if (f.getStatus() == ImportedFileInfo.FileStatus.SELECTED) {
                    f.setStatus(ImportedFileInfo.FileStatus.UNSELECTED);
                    info.setStatus(ImportedFileInfo.FileStatus.UNSELECTED);
                }
            }
        }
        refreshView();
    }

    // 是否所有文件都已导入
    private boolean isAllFilesImported() {
        // Returns false when there is no data yet, but true for an empty list, since no file there
        // is un-imported.
        if (mImportedDirInfos == null) {
            return false;
        }

        for (ImportedDirInfo info : mImportedDirInfos) {
            for (ImportedFileInfo f : info.getSubFileInfos()) {
                if (f.getStatus() != ImportedFileInfo.FileStatus.IMPORTED) {
                    return false;
                }
            }
        }

        return true;
    }

    // 获取可被选择的个数
    private int getCanSelectNum() {
        // Counts files in every group that are not IMPORTED, whether they are selected or not.
        // Returns 0 before any data arrives.
        int sum = 0;
        if (mImportedDirInfos == null) {
            return 0;
        }
        for (ImportedDirInfo info : mImportedDirInfos) {
            for (ImportedFileInfo f : info.getSubFileInfos()) {
                if (f.getStatus() != ImportedFileInfo.FileStatus.IMPORTED) {
                    sum++;
                }
            }
        }

        return sum;
    }

    /**
     * Toggles a whole group to the opposite of its own status. Nothing happens when the group
     * itself is IMPORTED.
     */
    public void onGroupTitleViewClicked(ImportedDirInfo dirInfo) {
        ImportedFileInfo.FileStatus status = dirInfo.getStatus();
        if (status == ImportedFileInfo.FileStatus.IMPORTED)
            return;
        ImportedFileInfo.FileStatus target = status == ImportedFileInfo.FileStatus.SELECTED
                ? ImportedFileInfo.FileStatus.UNSELECTED : ImportedFileInfo.FileStatus.SELECTED;
        for (ImportedFileInfo f : dirInfo.getSubFileInfos()) {
            if (f.getStatus() != ImportedFileInfo.FileStatus.IMPORTED) {
                // 只统计状态真正改变的文件
                if (f.getStatus() != target) {
                    // Only files whose status actually changes move the count. For example, a
                    // group marked UNSELECTED with 2 of its 3 files selected adds just 1 when it
                    // is selected.
                    mSelectedCount += target == ImportedFileInfo.FileStatus.SELECTED ? 1 : -1;
                }
                f.setStatus(target);
            }
        }
        // The group flips to the opposite of its old status, no matter how many of its files
        // changed.
        dirInfo.setStatus(status == ImportedFileInfo.FileStatus.SELECTED ? ImportedFileInfo.FileStatus.UNSELECTED
                : ImportedFileInfo.FileStatus.SELECTED);
        refreshView();
    }

    /**
     * Serves the grid from mImportedDirInfos. Groups are directories and items are their files,
     * addressed by one flat position that runs across all groups.
     */
    private class FileImportAdapter extends HatGridView.GridAdapter {
        @Override
        public int getItemCount() {
            if (getGroupCount() == 0) {
                return 0;
            }

            int count = 0;
            // The total item count is the sum of all group sizes, which is the range that getItem
            // and notifyItemClicked map back to a group.
            for (ImportedDirInfo info : mImportedDirInfos) {
                count += info.getSubFileCount();
            }
            return count;
        }

        @Override
        public int getGroupCount() {
            if (mImportedDirInfos == null) {
                return 0;
            }
            return mImportedDirInfos.size();
        }

        @Override
        public int getGroupSize(int groupIndex) {
            if (getGroupCount() == 0) {
                return 0;
            }
            return mImportedDirInfos.get(groupIndex).getSubFileCount();
        }

        @Override
        public ImportedFileInfo getItem(int position) {
            ImportedFileInfo item = null;
            int start = 0;
            int end = 0;
            int index = 0;
            // Walks the groups keeping a running range [start, end). With sizes 3 and 2, position
            // 4 falls in [3, 5), giving index 4 - 3 = 1 in the second group. A position past the
            // last group returns null.
            for (int i = 0; i < mImportedDirInfos.size(); i++) {
                ImportedDirInfo info = mImportedDirInfos.get(i);
                start = index;
                end = index + info.getSubFileCount();
                if (position >= start && position < end) {
                    final ImportedFileInfo dirFile;
                    dirFile = info.getSubFileInfos().get(position - start);
                    item = dirFile;
                    break;
                }
                index = end;
            }
            return item;
        }

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            View view;

            // A new view is inflated on every call, with the action and text hidden so that only
            // the empty-folder message shows.
            view = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__shared__empty_view, parent, false);
            view.findViewById(R.id.bookshelf__shared__empty_view__action).setVisibility(View.GONE);
            view.findViewById(R.id.bookshelf__shared__empty_view__text).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.bookshelf__shared__empty_view__description))
                    .setText(R.string.bookshelf__file_browser_empty_view_msg);
            return view;
        }

        @Override
        public View getGroupTitleView(int groupIndex, View convertView, ViewGroup parent) {
            View view;
            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__file_import_dir_view, parent, false);
            }
            TextView pathView = (TextView) view.findViewById(R.id.bookshelf__file_import_dir_view__path);
            final CheckBox mSelectBox = (CheckBox) view.findViewById(R.id.bookshelf__file_import_dir_view__select);

            final ImportedDirInfo dirInfo = mImportedDirInfos.get(groupIndex);
            pathView.setText(dirInfo.getName());
            if (dirInfo.getStatus() == ImportedFileInfo.FileStatus.IMPORTED) {
                mSelectBox.setVisibility(View.INVISIBLE);
            } else {
                mSelectBox.setChecked(dirInfo.getStatus() == ImportedFileInfo.FileStatus.SELECTED);
                mSelectBox.setVisibility(View.VISIBLE);
            }
            // The checkbox is made non-clickable so a tap reaches the row's listener, which
            // changes the status. The box only mirrors the status.
            mSelectBox.setFocusableInTouchMode(false);
            mSelectBox.setClickable(false);

            // The listener is bound again on each call because a recycled row may now show a
            // different group. It captures the current dirInfo.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGroupTitleViewClicked(dirInfo);
                }
            });

            // The background is chosen from the group index.
            view.setBackgroundDrawable(ItemsViewAssistant.getGroupTitleBackground(getContext(), mDkListView, groupIndex));

            return view;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view;
            view = convertView;

            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__file_import_item_view, parent, false);
            }

            ImageView mFileIcon = (ImageView) view.findViewById(R.id.bookshelf__file_import_item_view__icon);
            TextView mFileNameView = (TextView) view.findViewById(R.id.bookshelf__file_import_item_view__first_line);
            TextView mFileInfoView = (TextView) view.findViewById(R.id.bookshelf__file_import_item_view__second_line);
            TextView mFileHasImportedMsg = (TextView) view.findViewById(R.id.bookshelf__file_import_item_view__msg);
            final CheckBox mSelect = (CheckBox) view.findViewById(R.id.bookshelf__file_import_item_view__check_box);

            final ImportedFileInfo dirFile = getItem(position);

            mFileNameView.setText(PublicFunc.getFileNameByPath(dirFile.getPath()));
            // The second line reads "type / size", with the extension taken from the file name and
            // the size turned into text by PublicFunc.
            mFileInfoView.setText(String.format(getContext().getString(R.string.file_type), PublicFunc.getFileExt(dirFile.getName())) + " / " +
                    String.format(getContext().getString(R.string.file_size),
                            PublicFunc.changeFileLengthToString(dirFile.getSize())));
            // An imported file shows the imported message in place of its checkbox. GONE lets the
            // message take the checkbox's space.
            if (dirFile.getStatus() == ImportedFileInfo.FileStatus.IMPORTED) {
                mSelect.setVisibility(View.GONE);
                mFileHasImportedMsg.setVisibility(View.VISIBLE);
            } else {
                mSelect.setVisibility(View.VISIBLE);
                mFileHasImportedMsg.setVisibility(View.GONE);
                mSelect.setChecked(dirFile.getStatus() == ImportedFileInfo.FileStatus.SELECTED);
                mSelect.setFocusableInTouchMode(false);
                mSelect.setClickable(false);
            }
            mFileIcon.setImageResource(
                    FileTypeIconResolver.getFileIconResourceId(FileTypeRecognizer.getFileType(dirFile.getPath())));

            return view;
        }
    }

}
