/*
 * Header bar for reader pages. At construction it takes its background from the ReaderFeature
 * found through the managed context, if there is one. It also offers a dark/light switch for the
 * back arrow, and a publish style with a centered title and colored cancel and confirm text
 * buttons.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.readercore.R;

public class PageHeaderView extends HeaderView {
    private boolean mDarkTitle = true;

    public PageHeaderView(Context context) {
        this(context, null);
    }

    public PageHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ReaderFeature readerFeature = ManagedContext.of(context)
                .queryFeature(ReaderFeature.class);
        // Without a ReaderFeature in the context, the header keeps the background it already has.
        if (readerFeature != null) {
            setBackgroundDrawable(readerFeature.getHeaderBackground());
        }
    }

    public boolean getDarkTitle() {
        return mDarkTitle;
    }

    /**
     * Swaps the back arrow only when the value actually changes: true picks the normal arrow,
     * false the light one.
     */
    public void setDarkTitle(boolean darkTitle) {
        if (mDarkTitle != darkTitle) {
            mDarkTitle = darkTitle;
            if (mDarkTitle) {
                setBackDrawable(getResources().getDrawable(R.drawable.general__shared__back));
            } else {
                setBackDrawable(getResources().getDrawable(R.drawable.general__shared__back_light));
            }
        }
    }

    /**
     * Resolves both button labels from string resources and delegates to the text overload; both
     * ids must be valid string resources.
     */
    public void setPublishStyle(String title, int rightId, View.OnClickListener rightListener, int leftId, View.OnClickListener leftListener) {
        setPublishStyle(title, getContext().getString(rightId), rightListener, getContext().getString(leftId), leftListener);
    }

    public void setPublishStyle(String title, String rightText, View.OnClickListener rightListener, String leftText, View.OnClickListener leftListener) {
        // Publish style hides the back button so that the left slot holds the cancel-colored text
        // button instead.
        setHasBackButton(false);

        setCenterTitle(title);
        setTitleTextColor(getResources().getColor(R.color.general__shared__publish_title));

        TextView rightTextView = addRightButtonView(rightText);
        rightTextView.setTextColor(getResources().getColor(R.color.general__shared__publish_button_confirm));
        rightTextView.setOnClickListener(rightListener);

        TextView leftTextView = addLeftButtonView(leftText);
        leftTextView.setTextColor(getResources().getColor(R.color.general__shared__publish_button_cancel));
        leftTextView.setOnClickListener(leftListener);
    }
}
