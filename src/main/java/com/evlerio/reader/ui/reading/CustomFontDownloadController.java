package com.evlerio.reader.ui.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.downloadcenter.DownloadCenter;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterListener;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterTask;
import com.evlerio.reader.domain.downloadcenter.FontDownloadInfo;
import com.evlerio.reader.domain.font.FontInfoListener;
import com.evlerio.reader.domain.font.FontsManager;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.readercore.R;

/**
 * The font list shown for store books: the fonts on the device, and while fonts of the server are missing an entry that
 * has the fonts manager download them; each font is added to the list when the fonts manager has found it.
 */
public class CustomFontDownloadController extends CustomFontListController implements DownloadCenterListener,
        FontInfoListener {
    private final TextView mDownloadView;

    public CustomFontDownloadController(ManagedContextBase context, boolean fromSettings) {
        super(context, fromSettings);
        mDownloadView = new TextView(getContext());
        mDownloadView.setText(R.string.reading__reading_menu_bottom_view_epub__confirm_download_font_title);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        mDownloadView.setPadding(pad, pad / 2, pad, pad / 2);
        mDownloadView.setVisibility(FontsManager.get().isLackDkBookFont() ? View.VISIBLE : View.GONE);
        mDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontsManager.get().downloadAllFonts(FileTransferPrompter.FlowChargingTransferChoice.NoTransfer);
                mDownloadView.setVisibility(View.GONE);
            }
        });
        mRootView.addView(mDownloadView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        if (!firstTime) {
            loadFonts();
            ((android.widget.BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        DownloadCenter.get().addDownloadCenterListener(this);
        FontsManager.get().addFontInfoListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        DownloadCenter.get().removeDownloadCenterListener(this);
        FontsManager.get().removeFontInfoListener(this);
        super.onDetachFromStub();
    }

    @Override
    public void onTaskStatusChanged(DownloadCenterTask task) {
        if (task.getDownloadInfo() instanceof FontDownloadInfo && task.getIsTaskSucceeded()) {
            FontsManager.get().updateFont(true);
        }
    }

    @Override
    public void onFontInfoChanged() {
        loadFonts();
        ((android.widget.BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onTaskRunning(DownloadCenterTask task) {
    }
}
