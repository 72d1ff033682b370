/*
 * Shows an image loaded from a URL above an editable text field prefilled with a share reason, on
 * a fixed light background. Callers read the edited reason through getReasonEditView.
 */
package com.evlerio.reader.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evlerio.readercore.R;

public class ShareEventToWeiboDialogView extends FrameLayout {
    private final ImageView mShareImageView;
    private final EditText mShareReasonView;

    public ShareEventToWeiboDialogView(Context context, String imageUrl, String shareReason) {
        super(context);

        setBackgroundColor(Color.rgb(0xFE, 0xFA, 0xF8));
        LayoutInflater.from(context).inflate(R.layout.share__share_event_to_weibo_dialog_view, this, true);

        mShareImageView = (ImageView) findViewById(R.id.share__share_book_to_weibo_dialog_view__image);
        mShareReasonView = (EditText) findViewById(R.id.share__share_book_to_weibo_dialog_view__share_reason_edit);

        // Glide loads with the application context, so the load is not tied to an activity's
        // lifecycle.
        Glide.with(getContext().getApplicationContext()).load(imageUrl).into(mShareImageView);

        mShareReasonView.setText(shareReason);
    }

    /**
     * Returns the live field, so its text reflects any edits the user has made.
     */
    public EditText getReasonEditView() {
        return mShareReasonView;
    }
}
