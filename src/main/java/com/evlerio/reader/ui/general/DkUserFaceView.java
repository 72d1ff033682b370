package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.User;
import com.evlerio.readercore.R;

/**
 * A user's avatar: the user's picture (or a default face) in a mask of the face's shape, with a
 * VIP mark for VIP users.
 */
public class DkUserFaceView extends FrameLayout {
    protected final MaskingDrawable mMaskDrawable;
    protected final PicDrawable mPicDrawable;
    protected final ImageView mIconView;
    protected final ImageView mVipFlagView;

    public DkUserFaceView(Context context, AttributeSet attrs, int faceWidth, int faceHeight) {
        super(context, attrs);
        mPicDrawable = new PicDrawable(context);
        mPicDrawable.setPicStretch(PicStretch.SCALE_FILL);
        mPicDrawable.setDefaultPic(getMiAccountDefaultFaceRes());
        mMaskDrawable = new MaskingDrawable(mPicDrawable);
        mMaskDrawable.setMask(new ColorDrawable(0xff000000));

        mIconView = new ImageView(context);
        mIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        mIconView.setImageDrawable(mMaskDrawable);
        addView(mIconView, new LayoutParams(faceWidth, faceHeight, Gravity.CENTER));

        mVipFlagView = createVipFlagView(context);
        mVipFlagView.setVisibility(View.GONE);
        addView(mVipFlagView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.BOTTOM));
    }

    protected ImageView createVipFlagView(Context context) {
        final ImageView vipFlag = new ImageView(context);
        vipFlag.setImageResource(R.drawable.general__shared__vip_icon_small);
        return vipFlag;
    }

    protected int getMiAccountDefaultFaceRes() {
        return R.drawable.personal__shared__avatar_small;
    }

    protected int getAnonymousAccountDefaultFaceRes() {
        return R.drawable.personal__shared__avatar_small;
    }

    /**
     * Shows the user's picture and VIP mark.
     */
    public void setUser(User user) {
        if (user == null) {
            clearUser();
            return;
        }
        mPicDrawable.setDefaultPic(getMiAccountDefaultFaceRes());
        mPicDrawable.setPicUri(user.mIconUrl);
        mVipFlagView.setVisibility(user.mIsVip ? View.VISIBLE : View.GONE);
        mIconView.invalidate();
    }

    /**
     * Shows the default face of the signed-in account's kind.
     */
    public void setMiAccount(BaseAccount account) {
        if (account == null || account.isEmpty()) {
            clearUser();
            return;
        }
        mPicDrawable.setDefaultPic(account.getAccountType() == AccountType.ANONYMOUS
                ? getAnonymousAccountDefaultFaceRes() : getMiAccountDefaultFaceRes());
        mPicDrawable.setPicUri(null);
        mVipFlagView.setVisibility(View.GONE);
        mIconView.invalidate();
    }

    /** Shows the drawable (e.g. a grey placeholder) in place of a user's picture. */
    public void setDefaultPic(android.graphics.drawable.Drawable drawable) {
        mPicDrawable.setDefaultPic(drawable);
        mPicDrawable.setPicUri(null);
        mVipFlagView.setVisibility(View.GONE);
        mIconView.invalidate();
    }

    public void clearUser() {
        mPicDrawable.setDefaultPic(getAnonymousAccountDefaultFaceRes());
        mPicDrawable.setPicUri(null);
        mVipFlagView.setVisibility(View.GONE);
        mIconView.invalidate();
    }
}
