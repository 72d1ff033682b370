package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.readercore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Browses the device's storage one directory at a time. Directories open on a tap; book files
 * (the formats {@link FileScanTask#isBookFile} accepts) can be checked and imported to the shelf.
 * Files already on the shelf are shown but cannot be checked. Above the storage roots there is a
 * list of the roots themselves; back goes up one level until that list.
 */
public class FileBrowserView extends FrameLayout {
    public interface SelectionListener {
        /**
         * @param selected true when every selectable file of the directory is checked
         * @param all true when the directory has nothing left to select (all imported or none)
         */
        void onSelectionChanged(boolean selected, boolean all);
    }

    private final Runnable mOnClose;
    private final TextView mPathView;
    private final ListView mListView;
    private final TextView mEmptyView;
    private final Button mImportButton;
    private final Adapter mAdapter = new Adapter();
    private final List<File> mRoots;
    private final Set<String> mChecked = new HashSet<>();
    private File mCurrentDir = null;
    private final List<File> mEntries = new ArrayList<>();
    private SelectionListener mSelectionListener = null;

    public FileBrowserView(Context context, Runnable onClose) {
        super(context);
        mOnClose = onClose;
        mRoots = FileUtils.scanStorages(context);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtils.dip2px(context, 12);

        mPathView = new TextView(context);
        mPathView.setPadding(pad, pad, pad, pad);
        mPathView.setSingleLine();
        column.addView(mPathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout listFrame = new FrameLayout(context);
        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(mEntries.get(position));
            }
        });
        listFrame.addView(mListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mEmptyView = new TextView(context);
        mEmptyView.setText(R.string.bookshelf__file_browser_empty_view_msg);
        mEmptyView.setGravity(Gravity.CENTER);
        listFrame.addView(mEmptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mListView.setEmptyView(mEmptyView);
        column.addView(listFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        mImportButton = new Button(context);
        mImportButton.setText(R.string.bookshelf__file_import_view__ensure_import);
        mImportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                importChecked();
            }
        });
        column.addView(mImportButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        openDir(mRoots.size() == 1 ? mRoots.get(0) : null);
    }

    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
        notifySelection();
    }

    /**
     * Checks every selectable file of the current directory, or clears the checks.
     */
    public void setSelectBrowserFiles(boolean selected) {
        for (File file : mEntries) {
            if (isSelectable(file)) {
                if (selected) {
                    mChecked.add(file.getAbsolutePath());
                } else {
                    mChecked.remove(file.getAbsolutePath());
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        notifySelection();
    }

    /**
     * Goes up one directory. At the top (the roots list, or the only root) it returns false.
     */
    public boolean onBack() {
        if (mCurrentDir == null) {
            return false;
        }
        for (File root : mRoots) {
            if (root.equals(mCurrentDir)) {
                if (mRoots.size() == 1) {
                    return false;
                }
                openDir(null);
                return true;
            }
        }
        openDir(mCurrentDir.getParentFile());
        return true;
    }

    private void onEntryClick(File file) {
        if (file.isDirectory()) {
            openDir(file);
        } else if (isSelectable(file)) {
            String path = file.getAbsolutePath();
            if (!mChecked.remove(path)) {
                mChecked.add(path);
            }
            mAdapter.notifyDataSetChanged();
            notifySelection();
        }
    }

    private void openDir(File dir) {
        mCurrentDir = dir;
        mChecked.clear();
        mEntries.clear();
        if (dir == null) {
            mEntries.addAll(mRoots);
            mPathView.setText("/");
        } else {
            mPathView.setText(dir.getAbsolutePath());
            File[] children = dir.listFiles();
            if (children != null) {
                List<File> dirs = new ArrayList<>();
                List<File> books = new ArrayList<>();
                for (File child : children) {
                    if (child.getName().startsWith(".")) {
                        continue;
                    }
                    if (child.isDirectory()) {
                        dirs.add(child);
                    } else if (FileScanTask.isBookFile(child.getName())) {
                        books.add(child);
                    }
                }
                Comparator<File> byName = new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return a.getName().toLowerCase(Locale.getDefault()).compareTo(b.getName().toLowerCase(Locale.getDefault()));
                    }
                };
                Collections.sort(dirs, byName);
                Collections.sort(books, byName);
                mEntries.addAll(dirs);
                mEntries.addAll(books);
            }
        }
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
        notifySelection();
    }

    private boolean isImported(File file) {
        return Bookshelf.get().getBookByPath(file.getAbsolutePath()) != null;
    }

    private boolean isSelectable(File file) {
        return file.isFile() && !isImported(file);
    }

    private void notifySelection() {
        int selectable = 0;
        int checked = 0;
        for (File file : mEntries) {
            if (isSelectable(file)) {
                selectable++;
                if (mChecked.contains(file.getAbsolutePath())) {
                    checked++;
                }
            }
        }
        mImportButton.setEnabled(checked > 0);
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged(selectable > 0 && checked == selectable, selectable == 0);
        }
    }

    private void importChecked() {
        final List<File> files = new ArrayList<>();
        for (String path : mChecked) {
            files.add(new File(path));
        }
        if (files.isEmpty()) {
            return;
        }
        mImportButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bookshelf.get().addLocalBooks(files, true);
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        mChecked.clear();
                        mAdapter.notifyDataSetChanged();
                        notifySelection();
                        if (mOnClose != null) {
                            mOnClose.run();
                        }
                    }
                });
            }
        }, "file-import").start();
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
            row.bind(mEntries.get(position));
            return row;
        }
    }

    private class Row extends LinearLayout {
        private final TextView mName;
        private final TextView mInfo;
        private final CheckBox mCheck;

        Row(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int pad = UiUtils.dip2px(context, 12);
            setPadding(pad, pad, pad, pad);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            mName = new TextView(context);
            mName.setSingleLine();
            mInfo = new TextView(context);
            mInfo.setSingleLine();
            mInfo.setTextColor(Color.GRAY);
            texts.addView(mName);
            texts.addView(mInfo);
            addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            mCheck = new CheckBox(context);
            mCheck.setClickable(false);
            mCheck.setFocusable(false);
            addView(mCheck, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        void bind(File file) {
            mName.setText(mCurrentDir == null ? file.getAbsolutePath() : file.getName());
            if (file.isDirectory()) {
                mInfo.setText("");
                mInfo.setVisibility(GONE);
                mCheck.setVisibility(GONE);
            } else {
                mInfo.setVisibility(VISIBLE);
                mInfo.setText(android.text.format.Formatter.formatShortFileSize(getContext(), file.length()));
                mCheck.setVisibility(VISIBLE);
                boolean imported = isImported(file);
                mCheck.setEnabled(!imported);
                mCheck.setChecked(imported || mChecked.contains(file.getAbsolutePath()));
            }
        }
    }
}
