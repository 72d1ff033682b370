/*
 * Curtain page shown over the reading view to repair a book's certificate or retry opening it. The
 * action button calls the listener's onOk and the back button calls onCancel, each with the same
 * OpenBookDialog, and both then detach the page. System back also calls onCancel. The reason text
 * and the action button's label depend on whether a reason string was given.
 */
package com.evlerio.reader.ui.reading;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.OpenBookDialog;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.readercore.R;

public class RepairCertPage extends CurtainPage {
    private final OpenBookDialog mDialog;
    private final OpenBookDialog.OnOkCancelListener mListener;
    private final TextView mReasonView;

    public RepairCertPage(ManagedContextBase managedContextBase, ReadingView readingView, DkStoreBookDetail dkStoreBookDetail, String str, OpenBookDialog openBookDialog, OpenBookDialog.OnOkCancelListener onOkCancelListener) {
        super(managedContextBase, readingView);
        this.mDialog = openBookDialog;
        this.mListener = onOkCancelListener;
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.reading__repair_cert_view, null);
        // -1 for both sizes is MATCH_PARENT, so the inflated layout fills the curtain's content
        // view.
        this.mContentView.addView(inflate, new FrameLayout.LayoutParams(-1, -1));
        TextView textView = (TextView) findViewById(R.id.reading__repair_cert_view__retry);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RepairCertPage.this.mListener.onOk(RepairCertPage.this.mDialog);
                RepairCertPage.this.requestDetach();
            }
        });
        findViewById(R.id.reading__repair_cert_view__back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RepairCertPage.this.mListener.onCancel(RepairCertPage.this.mDialog);
                RepairCertPage.this.requestDetach();
            }
        });
        this.mReasonView = (TextView) findViewById(R.id.reading__repair_cert_view__reason);
        this.mReasonView.setTextColor(this.mReadingFeature.getStatusColor());
        // A null or empty reason shows the default reason, and the button reads as repair; any
        // other text is shown as is, and the button reads as retry.
        if (TextUtils.isEmpty(str)) {
            this.mReasonView.setText(R.string.reading__repair_cert_view__default_reason);
            textView.setText(R.string.general__shared__repair);
            return;
        }
        this.mReasonView.setText(str);
        textView.setText(R.string.general__shared__retry);
    }

    @Override
    protected boolean onBack() {
        // System back reports cancel to the listener first, then leaves detaching to the base
        // class's back handling.
        this.mListener.onCancel(this.mDialog);
        return super.onBack();
    }
}
