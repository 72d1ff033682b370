/*
 * Shows one row per storage entry under a header, marking the selected entry and its total and
 * free space. setStorages must run before any row exists, because refreshView reads mStorages. A
 * click on an unselected row moves the selection to that entry, saves its path as the secondary
 * storage directory in ReaderEnv, and rebuilds every row from the same array.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.readercore.R;

import java.io.File;

public class BookStorageView
extends FrameLayout {
    private BookStorageController.DkStorage[] mStorages;

    public BookStorageView(Context context) {
        super(context);
        ((HeaderView)LayoutInflater.from(context).inflate(R.layout.personal__book_storage_view, this).findViewById(R.id.personal__book_storage_view__header)).setLeftTitle(R.string.personal__book_storage_view__book_storage);
    }

    /**
     * Compares entries by identity, so exactly one entry of the array ends up selected, provided
     * the argument came from this array. The new path is saved before the rows are redrawn.
     */
    private void onSelectedStorageChanged(BookStorageController.DkStorage dkStorage) {
        for (BookStorageController.DkStorage storage : this.mStorages) {
            storage.mSelected = storage == dkStorage;
        }
        ReaderEnv.get().setSecondaryStorageDirectory(new File(dkStorage.mPath));
        this.refreshView();
    }

    /**
     * Throws away all rows and builds them again from mStorages. Each selection change therefore
     * redraws the whole list rather than updating single rows.
     */
    private void refreshView() {
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.personal__book_storage_view__content);
        linearLayout.removeAllViews();
        for (final BookStorageController.DkStorage dkStorage : this.mStorages) {
            View view = LayoutInflater.from(this.getContext()).inflate(R.layout.personal__storage_item_view, null);
            view.findViewById(R.id.personal__storage_item_view__select).setVisibility(dkStorage.mSelected ? View.VISIBLE : View.INVISIBLE);
            DkLabelView labelView = (DkLabelView)view.findViewById(R.id.personal__storage_item_view__lable);
            DkLabelView spaceView = (DkLabelView)view.findViewById(R.id.personal__storage_item_view__space);
            DkLabelView freeSpaceView = (DkLabelView)view.findViewById(R.id.personal__storage_item_view__free_space);
            labelView.setText(dkStorage.mLable);
            spaceView.setText(PublicFunc.changeFileLengthToString(dkStorage.mSpace));
            freeSpaceView.setText(String.format(this.getResources().getString(R.string.personal__storage_item_view__free_space), PublicFunc.changeFileLengthToString(dkStorage.mFreeSpace)));
            // The tag carries the entry, so the click handler reads the entry from the clicked
            // view rather than from the loop variable.
            view.setTag(dkStorage);
            linearLayout.addView(view);
            view.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    final BookStorageController.DkStorage storage = (BookStorageController.DkStorage)v.getTag();
                    // A click on the row that is already selected does nothing. The change is
                    // posted so the rows are rebuilt after this click handler returns, not while
                    // the clicked row is still being dispatched.
                    if (storage != null && !storage.mSelected) {
                        BookStorageView.this.post(new Runnable(){

                            @Override
                            public void run() {
                                BookStorageView.this.onSelectedStorageChanged(storage);
                            }
                        });
                    }
                }
            });
            // Less than 512 MB free: highlight in red
            if (dkStorage.mFreeSpace < 536870912) {
                freeSpaceView.setTextColor(Color.RED);
            }
            // This check runs after the red check, so a row with 0 bytes free is first made red
            // and then greyed and disabled. The grey colour wins, for example at 0 < 536870912.
            if (dkStorage.mFreeSpace <= 0) {
                view.setEnabled(false);
                freeSpaceView.setTextColor(this.getResources().getColor(R.color.general__shared__888888));
                labelView.setTextColor(this.getResources().getColor(R.color.general__shared__888888));
            }
        }
    }

    /**
     * The view keeps this array and changes its mSelected flags, so the caller's entries change as
     * well.
     */
    public void setStorages(BookStorageController.DkStorage[] storages) {
        this.mStorages = storages;
        this.refreshView();
    }

}
