/*
 * Builds a rounded dialog panel with a bold title, a scrollable grid of share platforms and a bold
 * cancel button. The grid's adapter reads the list passed to setSharePlatforms, so calling that
 * method replaces the shown items and refreshes the grid. Tapping a grid cell reports that
 * platform's mName to the callback, and tapping cancel reports null, so a null key means the user
 * chose nothing. If the callback is null, both taps are ignored.
 */
package com.evlerio.reader.ui.account;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.RoundDrawable;
import com.evlerio.readercore.R;

import java.util.List;

public class ShareChoiceView extends FrameLayout {
    private final GridItemsView mGridItemsView;

    private List<ShareChoiceDialog.SharePlatform> mPlatforms;
    private ShareChoiceAdapter mAdapter;

    public ShareChoiceView(Context context, final ShareChoiceDialog.ShareChoiceCallback callback) {
        super(context);

        // Inflated without attaching so the rounded background can be set first; it is then
        // attached by addView below.
        View containerView = LayoutInflater.from(getContext()).inflate(R.layout.account__share_choice_view, this, false);
        int radius = UiUtils.dip2px(getContext(), 6);
        int color = getContext().getResources().getColor(R.color.general__shared__dialog);
        containerView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(color), radius));
        addView(containerView);

        // The lookups by id go through this view and only find children after containerView has
        // been added above, so they must stay after addView.
        TextView tvTitle = (TextView) findViewById(R.id.account__share_choice_view__title);
        tvTitle.getPaint().setFakeBoldText(true);

        mGridItemsView = (GridItemsView) findViewById(R.id.account__share_choice_view__grid);
        // The grid fits as many columns of about 80dp as the width allows.
        mGridItemsView.setDesiredColumnWidth(UiUtils.dip2px(getContext(), 80));

        mAdapter = new ShareChoiceAdapter();
        mGridItemsView.setAdapter(mAdapter);
        mGridItemsView.setThumbEnabled(true);
        mGridItemsView.setMaxOverScrollHeight(UiUtils.getScaledOverScrollLength(getContext()));
        mGridItemsView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemsView view, View itemView, int position) {
                if (callback == null) return;
                // The platform's mName, not its shown title, is the key handed to the callback.
                String key = mAdapter.getItem(position).mName;
                callback.onChoiced(key);
            }
        });

        TextView tvCancel = (TextView) findViewById(R.id.account__share_choice_view__cancel);
        tvCancel.getPaint().setFakeBoldText(true);
        Drawable fgDrawable = getContext().getResources().getDrawable(R.drawable.general__shared__dialog_button_background);
        // The cancel button's pressed-state background is wrapped so its corners match the rounded
        // panel.
        tvCancel.setBackgroundDrawable(new RoundDrawable(fgDrawable, UiUtils.dip2px(getContext(), 8), 12));

        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null) return;
                callback.onChoiced(null);
            }
        });
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to it show up
     * only after this method is called again or the grid is otherwise refreshed.
     */
    public void setSharePlatforms(List<ShareChoiceDialog.SharePlatform> platforms) {
        mPlatforms = platforms;
        mAdapter.notifyItemsChanged();
    }

    private class ShareChoiceAdapter extends ItemsAdapterBase {
        @Override
        public int getItemCount() {
            // A list that was never set counts as zero items, so the grid stays empty until
            // setSharePlatforms runs.
            return mPlatforms == null ? 0 : mPlatforms.size();
        }

        @Override
        public ShareChoiceDialog.SharePlatform getItem(int position) {
            return mPlatforms == null ? null : mPlatforms.get(position);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused and only new cells are inflated, so every field must be
            // rebound below for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(ShareChoiceView.this.getContext()).inflate(R.layout.account__share_choice_item_view,
                        parent, false);
            }

            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.account__share_choice_item_view__icon);
            TextView tvText = (TextView) convertView.findViewById(R.id.account__share_choice_item_view__text);

            ShareChoiceDialog.SharePlatform item = getItem(position);
            imgIcon.setImageResource(item.mIconId);
            tvText.setText(item.mTitle);
            // The title doubles as the icon's accessibility description.
            imgIcon.setContentDescription(item.mTitle);

            return convertView;
        }
    }
}
