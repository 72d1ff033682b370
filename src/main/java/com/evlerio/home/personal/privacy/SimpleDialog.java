/*
 * A cancelable dialog that shows a title and body given as string resource ids, with a back view
 * that dismisses it.
 */
package com.evlerio.home.personal.privacy;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.home.R;

public class SimpleDialog extends CancelableDialogBox {

    public SimpleDialog(Context context, int titleId, int contentId) {
        super(context);
        setContentView(R.layout.home_simple_content_dialog_view);
        findViewById(R.id.general_view__back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView title = (TextView) findViewById(R.id.general__view__title);
        TextView content = (TextView) findViewById(R.id.general__view__content);
        // setText with an int treats the value as a resource id, so both constructor arguments
        // must be valid string resources.
        title.setText(titleId);
        content.setText(contentId);
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
    }
}
