/*
 * Shows a full-size page over the reading view with a reason message and two buttons, and forwards
 * the user's choice to a listener passed in by the caller. Retry calls the listener's onOk and
 * back calls onCancel, each with the given dialog, and each button then asks the page to detach.
 * The system back action also calls onCancel before the superclass handles it. The reason text
 * takes its colour from the reading feature's status colour.
 */
package com.evlerio.reader.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.OpenBookDialog;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.readercore.R;

public class RequeryCertPage extends CurtainPage {
    private final TextView mReasonView;

    private final OpenBookDialog mDialog;

    private final OpenBookDialog.OnOkCancelListener mListener;

    public RequeryCertPage(ManagedContextBase context, ReadingView view, DkStoreBookDetail detail, String reason, OpenBookDialog dialog, OpenBookDialog.OnOkCancelListener listener) {
        super(context, view);
        mDialog = dialog;
        mListener = listener;
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__requery_cert_view, null);
        // Both -1 values are MATCH_PARENT, so the inflated layout fills the curtain's content
        // container.
        mContentView.addView(contentView, new FrameLayout.LayoutParams(-1, -1));
        findViewById(R.id.reading__requery_cert_view__retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the detach request, so it runs while the page is
                // still attached.
                RequeryCertPage.this.mListener.onOk(RequeryCertPage.this.mDialog);
                RequeryCertPage.this.requestDetach();
            }
        });
        findViewById(R.id.reading__requery_cert_view__back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequeryCertPage.this.mListener.onCancel(RequeryCertPage.this.mDialog);
                RequeryCertPage.this.requestDetach();
            }
        });
        mReasonView = (TextView) findViewById(R.id.reading__requery_cert_view__reason);
        mReasonView.setText(reason);
        mReasonView.setTextColor(this.mReadingFeature.getStatusColor());
    }

    @Override
    protected boolean onBack() {
        // Only the cancel notice is added here; whether back is consumed still comes from the
        // superclass result.
        this.mListener.onCancel(this.mDialog);
        return super.onBack();
    }
}
