/*
 * Layout cell that forwards taps on its StoreCellDetectView items to one
 * StoreCellItemClickListener, reporting the book bound to the tapped view.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evlerio.home.domain.store.StoreBookBaseInfo;

public class StoreCommentCell extends LinearLayout {

    private StoreCellItemClickListener mItemClickListener;

    public StoreCommentCell(Context context) {
        super(context);
    }

    public StoreCommentCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemClickListener(StoreCellItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Binds bookBaseInfo to the view's tap; mItemClickListener is read when the tap happens, so a
     * listener set later, or cleared to null, is honored.
     */
    private void setItemViewClick(StoreCellDetectView view, final StoreBookBaseInfo bookBaseInfo) {
        view.setTouchUpListener(new StoreCellDetectView.OnTouchUpListener() {
            @Override
            public void onUpClick(View view) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClick(bookBaseInfo);
                }
            }
        });
    }
}
