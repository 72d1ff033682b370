package com.evlerio.home.personal;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.home.R;

/**
 * A titled list of choices at the bottom of the screen, the current one marked. Tapping a choice
 * runs its callback and closes the dialog; tapping outside closes it.
 */
public class SettingDialog extends CancelableDialogBox {
    private final LinearLayout mContentLayout;
    private final TextView mTitleView;

    public SettingDialog(Context context) {
        super(context);
        setCancelOnBack(true);
        setCancelOnTouchOutside(true);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.BOTTOM);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mContentLayout = new LinearLayout(context);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        mContentLayout.setBackgroundColor(0xFFFFFFFF);
        mTitleView = (TextView) LayoutInflater.from(context).inflate(R.layout.personal__setting_dialog__title_view, mContentLayout, false);
        mTitleView.setVisibility(View.GONE);
        mContentLayout.addView(mTitleView);
        root.addView(mContentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(View.VISIBLE);
    }

    public void addItemView(String title, boolean selected, final ParamRunnable<View> clickCallback) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.setting__dialog__item_view, mContentLayout, false);
        ((TextView) item.findViewById(R.id.setting__dialog__item_text)).setText(title);
        item.findViewById(R.id.setting__dialog__item_select_icon).setVisibility(selected ? View.VISIBLE : View.GONE);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback != null) {
                    clickCallback.run(v);
                }
                dismiss();
            }
        });
        mContentLayout.addView(item);
    }
}
