/*
 * Builds a 20-dip avatar view on top of DkUserFaceView, using the small avatar art for the mask,
 * the default picture and both default-face overrides, and the small VIP badge for the flag. The
 * constructor only adjusts drawables and margins of views the superclass constructor has already
 * created.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlerio.readercore.R;

public class DkTinyFaceView extends DkUserFaceView {
    public DkTinyFaceView(Context context, AttributeSet attrs) {
        super(context, attrs, ReaderUi.dip2px(context, 20f), ReaderUi.dip2px(context, 20f));

        // These members are used straight after super, so the superclass constructor must already
        // have set mMaskDrawable, mIconView, mPicDrawable and mVipFlagView.
        mMaskDrawable.setMask(getResources().getDrawable(R.drawable.personal__shared__avatar_small));

        // The cast needs the icon's params to be FrameLayout params; any other type throws
        // ClassCastException.
        FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) mIconView
                .getLayoutParams();
        iconLp.setMargins(ReaderUi.dip2px(context, 2f), ReaderUi.dip2px(context, 2f),
                ReaderUi.dip2px(context, 2f), ReaderUi.dip2px(context, 2f));
        mIconView.setLayoutParams(iconLp);
        mPicDrawable.setDefaultPic(R.drawable.personal__shared__avatar_small);

        FrameLayout.LayoutParams flagLp = (FrameLayout.LayoutParams) mVipFlagView
                .getLayoutParams();
        flagLp.bottomMargin = ReaderUi.dip2px(context, 2f);
        flagLp.rightMargin = ReaderUi.dip2px(context, 3f);
        mVipFlagView.setLayoutParams(flagLp);
    }

    @Override
    protected ImageView createVipFlagView(Context context) {
        ImageView vipFlag = new ImageView(context);
        vipFlag.setImageResource(R.drawable.general__shared__vip_icon_small);

        return vipFlag;
    }

    @Override
    protected int getMiAccountDefaultFaceRes() {
        return R.drawable.personal__shared__avatar_small;
    }

    @Override
    protected int getAnonymousAccountDefaultFaceRes() {
        return R.drawable.personal__shared__avatar_small;
    }
}
