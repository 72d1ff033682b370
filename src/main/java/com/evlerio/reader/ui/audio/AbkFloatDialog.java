/*
 * Shows a floating round cover badge for the audiobook that the player is on, spinning while it is
 * shown. The constructor inflates the layout and loads the current book's cover through Glide, or
 * the placeholder when there is no book. It combines the cover with a round drawable and prepares
 * an endless rotation. show starts the rotation and an entry animation. A tap while showing opens
 * that book and calls dismiss, which stops the spin and detaches the view. pause and resume let
 * the host halt and restart the spin.
 */
package com.evlerio.reader.ui.audio;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.audio.AbkPlayer;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.ui.general.MaskingDrawable;
import com.evlerio.readercore.R;

public class AbkFloatDialog extends FrameLayout {
    private final ImageView mRotateView;
    private final ObjectAnimator mAnimator;
    private boolean mShowing = false;

    public AbkFloatDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.audio__audio_float_view, null, false);
        addView(view);
        mRotateView = (ImageView) findViewById(R.id.audio__audio_float_view__pic);

        final SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                Drawable resource = getResources().getDrawable(R.drawable.general__shared__round_btn_4_normal);
                MaskingDrawable drawable = new MaskingDrawable(resource, new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                drawable.setMask(bitmapDrawable);
                mRotateView.setImageDrawable(drawable);
            }
        };
        // The book is read once, here, so the cover stays that of the book playing when the view
        // was built.
        final AbkBook book = AbkPlayer.get().getBook();
        if (book != null) {
            Glide.with(getContext().getApplicationContext())
                    .load(book.getOnlineCoverUri())
                    .asBitmap()
                    .placeholder(R.drawable.audio__audio_float_view__placeholder)
                    .into(target);
        } else {
            Glide.with(getContext().getApplicationContext())
                    .load(R.drawable.audio__audio_float_view__placeholder)
                    .asBitmap()
                    .into(target);
        }

        mRotateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before show or after dismiss do nothing, because mShowing is false then.
                if (!isShowing()) return;
                ManagedContext mc = ManagedContext.of(getContext());
                // Opens the player's book as it is at tap time, which can differ from the book
                // whose cover was loaded.
                mc.queryFeature(ReaderFeature.class).openBook(AbkPlayer.get().getBook());
                dismiss();
            }
        });

        // Turns 0° to 360° in 5000 ms, linear and repeated without end: one full turn every 5
        // seconds at constant speed.
        mAnimator = ObjectAnimator.ofPropertyValuesHolder(mRotateView,
                PropertyValuesHolder.ofFloat("rotation", 0f, 360f)).setDuration(5000L);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    public void show() {
        mShowing = true;
        mAnimator.start();
        // The entry animation from UiUtils runs on the same image view while it rotates.
        UiUtils.flyView(mRotateView, 0.7f, 0f, 0f, 0f, UiUtils.getScaledDuration(3), false, null);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void dismiss() {
        mShowing = false;
        mAnimator.end();
        // The parent is null if the view was never added, so removal is skipped then.
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * ObjectAnimator.resume exists from API 19 and continues from the paused angle; older versions
     * restart the spin from 0°.
     */
    public void resume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAnimator.resume();
        } else {
            mAnimator.start();
        }
    }

    /**
     * Before API 19 there is no pause, so the animator is ended instead, and resume then starts it
     * over.
     */
    public void pause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAnimator.pause();
        } else {
            mAnimator.end();
        }
    }
}
