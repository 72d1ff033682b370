/*
 * A cancelable dialog whose text entries stack at the bottom of a full-screen vertical layout.
 * Clicking an entry runs its callback with the clicked view and then closes the dialog.
 */
package com.evlerio.home.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.home.R;

public class CommonSelectDialog extends CancelableDialogBox {
    private LinearLayout mContentLayout;

    public CommonSelectDialog(Context context) {
        super(context);
        setCancelOnBack(true);
        setCancelOnTouchOutside(true);
        /* Background */
        mContentLayout = new LinearLayout(context);
        // The full-screen layout takes clicks itself, so a tap on the empty area above the entries
        // also closes the dialog.
        mContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        mContentLayout.setGravity(Gravity.BOTTOM);
        mContentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(mContentLayout);
    }

    public void addItemView(String title, ParamRunnable<View> clickCallback) {
        // Inflated without attaching, so the item layout's params are resolved against the content
        // layout; the view is then added explicitly.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.setting__dialog__item_view, mContentLayout, false);

        TextView titleView = item.findViewById(R.id.setting__dialog__item_text);
        ImageView selectView = item.findViewById(R.id.setting__dialog__item_select_icon);
        titleView.setText(title);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, and it must be non-null by the time the entry
                // is clicked.
                clickCallback.run(v);
                CommonSelectDialog.this.dismiss();
            }
        });
        mContentLayout.addView(item);
        // The selection icon is hidden for every entry, so entries show only their title.
        selectView.setVisibility(View.GONE);
    }
}
