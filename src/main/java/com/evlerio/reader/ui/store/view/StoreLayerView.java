/*
 * Presents a LayerItem as a full-screen popup over a parent. The banner sits in a wrapper that
 * scales in from zero while the background fades in, and a tap on the popup's own area animates it
 * away. show() stores the item and prepares the entry animation only when the popup is not already
 * attached. It then attaches through a private FloatLayerView as a layer view. The animation runs
 * once the banner image has loaded, or at once when there is no banner URL. Subclasses can inflate
 * extra content into the content frame and override onLayerShow and onLayerClick.
 */
package com.evlerio.reader.ui.store.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.data.LayerItem;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.store.R;

public class StoreLayerView extends RelativeLayout {
  private final ImageView mImageView;
  private final RelativeLayout mLayerViewWrapper;
  private final FrameLayout mLayerViewContent;
  private LayerItem mLayerItem;
  /**
   * Entry animation prepared by show(). doShowAnimation runs it once and clears it, so it never
   * replays while the popup stays up.
   */
  private Runnable mShowRunnable;
  private FloatLayerView mFloatLayerView;

  public StoreLayerView(Context context, ViewGroup parentView) {
    this(context, null, parentView);
  }

  private StoreLayerView(Context context, AttributeSet attrs, ViewGroup parentView) {
    this(context, attrs, 0, parentView);
  }

  protected LayerItem getLayerItem() {
    return mLayerItem;
  }


  private StoreLayerView(Context context, AttributeSet attrs, int defStyleAttr,
      ViewGroup parentView) {
    super(context, attrs, defStyleAttr);
    this.mFloatLayerView = new FloatLayerView(parentView);
    // init() must run before the lookups below, because the views only exist after
    // store__feed_layer is inflated into this view.
    init();
    mImageView = findViewById(R.id.store_feed_layer_img);
    mLayerViewWrapper = findViewById(R.id.store_feed_layer_wrapper);
    mLayerViewContent = findViewById(R.id.store_feed_layer_content);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        animationHide();
      }
    });
  }

  public boolean isHide() {
    // The popup counts as shown while its host is attached. Because hide detaches it, this is true
    // after construction and after every hide.
    return mFloatLayerView.getParent() == null;
  }

  public void addContentView(@LayoutRes int contentViewId) {
    LayoutInflater.from(getContext()).inflate(contentViewId, mLayerViewContent, true);
  }

  protected void init() {
    LayoutInflater.from(this.getContext()).inflate(R.layout.store__feed_layer, this, true);
  }

  public boolean sameLayerType(LayerItem data) {
    // Returns false when either item is null.
    return this.mLayerItem != null && data != null && this.mLayerItem.layerType == data.layerType;
  }

  public void show(LayerItem data) {
    if (data == null) {
      return;
    }
    this.mLayerItem = data;
    this.mLayerItem.checkAndClose();
    // When the popup is already up, the item and image are swapped without replaying the entrance.
    if (isHide()) {
      mShowRunnable = new Runnable() {
        @Override
        public void run() {
          // Over 300 ms with deceleration, background alpha rises from 0 to 255 while the wrapper
          // scales from 0 to full size; onLayerShow fires at the end.
          ObjectAnimator alphaAnimation = ObjectAnimator.ofInt(getBackground(), "alpha", 0, 255);
          ObjectAnimator scaleXAnimation = ObjectAnimator
              .ofFloat(mLayerViewWrapper, "scaleX", 0.0f, 1f);
          ObjectAnimator scaleYAnimation = ObjectAnimator
              .ofFloat(mLayerViewWrapper, "scaleY", 0.0f, 1f);
          AnimatorSet animatorSet = new AnimatorSet();
          animatorSet.playTogether(alphaAnimation, scaleXAnimation, scaleYAnimation);
          animatorSet.setInterpolator(new DecelerateInterpolator());
          animatorSet.setDuration(300);
          animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              StoreLayerView.this.onLayerShow();
            }
          });
          animatorSet.start();
        }
      };
    }
    initViewData();
  }

  protected void initViewData() {
    // Queued as a full-screen layer, which also makes the host block parent touch interception.
    this.mFloatLayerView.addLayerView(this);
    this.mFloatLayerView.show();
    // With no banner URL, the animation runs at once and the image gets no click listener, so any
    // tap reaches the popup's own hide listener.
    if (TextUtils.isEmpty(mLayerItem.bannerUrl)) {
      doShowAnimation();
    } else {
      Glide.with(getContext()).load(mLayerItem.bannerUrl).listener(new RequestListener() {
        @Override
        public boolean onResourceReady(Object resource, Object model, Target target,
            boolean isFromMemoryCache, boolean isFirstResource) {
          doShowAnimation();
          // Returning false lets Glide still set the image into the view.
          return false;
        }

        @Override
        public boolean onException(Exception e, Object model, Target target,
            boolean isFirstResource) {
          // On a failed load no entry animation runs, and the prepared runnable stays pending.
          return false;
        }
      }).into(mImageView);
      mImageView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          StoreLayerView.this.onLayerClick();
        }
      });
    }
  }


  private void doShowAnimation() {
    if (mShowRunnable != null) {
      mShowRunnable.run();
      mShowRunnable = null;
    }
  }

  public void hide() {
    // Does nothing when already detached, so no fade-out runs on a popup that is not shown.
    if (isHide()) {
      return;
    }
    animationHide();
  }

  protected void onLayerClick() {
    String url = StoreUtils.get()
        .doBannerBehavior(ManagedContext.of(getContext()), mLayerItem.type, mLayerItem.id,
            mLayerItem.getClickTrack(), mLayerItem.title);
    if (!TextUtils.isEmpty(url)) {
      TrackUtils.trackGoto(mLayerItem, url);
      TrackUtils.trackClick(mLayerItem);
    }
    animationHide();
  }

  protected void animationHide() {
    RelativeLayout layout = findViewById(R.id.store_feed_layer_wrapper);
    // Reverses the entry animation: alpha goes from 255 to 0 and the wrapper scales to 0 over 300
    // ms.
    ObjectAnimator alphaAnimation = ObjectAnimator.ofInt(this.getBackground(), "alpha", 255, 0);
    ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0.0f);
    ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0.0f);
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(alphaAnimation, scaleXAnimation, scaleYAnimation);
    animatorSet.setInterpolator(new DecelerateInterpolator());
    animatorSet.setDuration(300);
    animatorSet.start();
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // The host is detached only after the fade-and-shrink finishes, so the exit stays visible.
        mFloatLayerView.hide();
      }
    });
  }

  /**
   * Detaches immediately, with no exit animation.
   */
  public void hideDirectly() {
    this.mFloatLayerView.hide();
  }

  /**
   * Called when the entry animation ends; empty here, for subclasses to override.
   */
  protected void onLayerShow() {

  }
}
