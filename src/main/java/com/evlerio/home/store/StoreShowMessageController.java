/*
 * Cancelable dialog that shows a title and a body text, with no dimming of what lies behind it.
 * The body is a DkListTextView that fills the content frame, and the close button dismisses the
 * dialog.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;
import com.evlerio.home.common.DkListTextView;

public class StoreShowMessageController extends CancelableDialogBox {

    public StoreShowMessageController(Context context, String title, String content) {
        super(context);

        setContentView(R.layout.store__show_message_view);

        setDimAmount(0.0f);

        findViewById(R.id.store__show_message__close_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.store__show_message__title_view);
        titleView.setText(title);

        FrameLayout contentParent = (FrameLayout) findViewById(R.id.store__show_message__content_view);
        DkListTextView contentView = new DkListTextView(getContext());
        contentView.setText(content);
        // MATCH_PARENT in both directions makes the body fill the content frame.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Padding is 15dp on the sides, 10dp on top and 1dp at the bottom, converted to pixels.
        contentView.setPadding(UiUtils.dip2px(getContext(), 15), UiUtils.dip2px(getContext(), 10), UiUtils.dip2px(getContext(), 15), UiUtils.dip2px(getContext(), 1));

        contentParent.addView(contentView, layoutParams);
    }
}
