/*
 * Shows a vertical stack of floating banners pinned to the bottom-right of a parent, one for each
 * FloatItem that is marked to show and not closed. The static show() builds a view only when at
 * least one item qualifies. The instance show() rebuilds the children and hands this view to its
 * own FloatLayerView, which attaches it. Each banner loads its image with Glide and runs the
 * item's banner behavior when tapped. Its close button removes it, stores the close time under the
 * item's sign code, and hides the overlay once no banner is left.
 */
package com.evlerio.reader.ui.store.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.data.FloatItem;
import com.evlerio.reader.ui.store.utils.FormatUtils;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.store.R;

import java.util.List;

public class StoreFloatView extends LinearLayout {
  /**
   * Overlay host bound to the given parent; every show and hide goes through it.
   */
  private FloatLayerView mFloatLayerView;

  private StoreFloatView(Context context, ViewGroup parentView) {
    this(context, null, parentView);
  }

  private StoreFloatView(Context context, AttributeSet attrs, ViewGroup parentView) {
    this(context, attrs, 0, parentView);
  }

  private StoreFloatView(Context context, AttributeSet attrs, int defStyleAttr,
      ViewGroup parentView) {
    super(context, attrs, defStyleAttr);
    this.mFloatLayerView = new FloatLayerView(parentView);
    init();
  }

  protected void init() {
    this.setOrientation(LinearLayout.VERTICAL);
  }

  /**
   * Returns null when no item has isShow true and isClosed false, for example an empty or
   * all-closed list, so callers must handle null. datas itself must not be null, because the loop
   * iterates it.
   */
  public static StoreFloatView show(Context context, ViewGroup parent, List<FloatItem> datas) {
    boolean isShow = false;
    for (FloatItem data : datas) {
      if (data.isShow() && !data.isClosed()) {
        isShow = true;
        break;
      }
    }
    if (!isShow) {
      return null;
    }
    StoreFloatView floatLayerView = new StoreFloatView(context, parent);
    floatLayerView.show(datas);
    return floatLayerView;
  }

  public void show(List<FloatItem> datas) {
    // Drops banners from an earlier call, so showing a new list does not stack duplicates.
    this.removeAllViews();
    setData(datas);
    // setData may add nothing if items changed since the static check; the overlay is then hidden
    // rather than shown empty.
    if (this.getChildCount() > 0) {
      // Queued with wrap_content bottom-right params. If the host is already attached, its show
      // returns early, but this view is still its child, so the rebuilt banners appear anyway.
      this.mFloatLayerView.addFloatView(this);
      this.mFloatLayerView.show();
    } else {
      this.mFloatLayerView.hide();
    }
  }

  public void hide() {
    this.mFloatLayerView.hide();
  }


  private void setData(List<FloatItem> datas) {
    for (FloatItem item : datas) {
      if (item.isShow() && !item.isClosed()) {
        // Inflated without a root, so the XML root's layout params are dropped; addView below
        // supplies wrap_content params instead.
        RelativeLayout floatImage = (RelativeLayout) LayoutInflater.from(getContext())
            .inflate(R.layout.store__feed_float, null);
        ImageView imageView = floatImage.findViewById(R.id.store_feed_layer_image);
        ImageView closeView = floatImage.findViewById(R.id.store_feed_layer_close);
        Glide.with(getContext())
            .load(FormatUtils.getOpacityUrl(item.bannerUrl))
            .into(imageView);
        closeView.setVisibility(VISIBLE);
        closeView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            StoreFloatView.this.removeView(floatImage);
            // The last banner closed hides the whole overlay instead of leaving an empty host.
            if (StoreFloatView.this.getChildCount() < 1) {
              mFloatLayerView.hide();
            }
            // Stores the close time in milliseconds under the item's sign code; commitPrefs then
            // persists it.
            BaseEnv.get().setPrefLong(BaseEnv.PrivatePref.STORE, item.signCode(),
                System.currentTimeMillis());
            BaseEnv.get().commitPrefs();
          }
        });
        imageView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            String url = StoreUtils.get().doBannerBehavior(ManagedContext.of(getContext()), item.type,
                item.id, item.getClickTrack(), item.title);
            // Navigation and click tracking are recorded only when doBannerBehavior returns a
            // non-empty target URL.
            if (!TextUtils.isEmpty(url)) {
              TrackUtils.trackGoto(item, url);
              TrackUtils.trackClick(item);
            }
          }
        });
        if (item.isAnimation()) {
          // The banner swings between 23 and -23 degrees. Each sweep takes 500 ms and reverses
          // forever, so one full back-and-forth lasts 1000 ms.
          ObjectAnimator mObjAnim = ObjectAnimator.ofFloat(imageView,
              "rotation", 23.0F, -23.0F);
          mObjAnim.setDuration(500);
          mObjAnim.setRepeatCount(ValueAnimator.INFINITE);
          mObjAnim.setRepeatMode(ValueAnimator.REVERSE);
          mObjAnim.start();
          // The swing runs only while the banner is in a window, so a closed or replaced banner
          // stops it.
          imageView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
              // Restarts the swing when the banner is attached again, for example when the overlay
              // is re-shown.
              mObjAnim.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
              mObjAnim.cancel();
            }
          });
        }
        // Banners stack vertically in list order, each sized to its content.
        addView(floatImage, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }
  }
}
