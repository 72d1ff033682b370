/*
 * Hosts overlay views on top of a parent container. Callers queue child views with their layout
 * params, then show() attaches this full-size RelativeLayout to the parent and moves the queued
 * children into it in insertion order. show() and hide() both empty the queue, so views must be
 * queued again before each show. The isAdded flag stops show() from attaching twice, and hide()
 * detaches the overlay and resets the flag.
 */
package com.evlerio.reader.ui.store.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class FloatLayerView extends RelativeLayout {
  /**
   * Pending children, keyed by view. Insertion order is kept, so later-queued views are added
   * later and draw on top. Queuing the same view again only replaces its params.
   */
  private LinkedHashMap<View, LayoutParams> mFloatViewMap = new LinkedHashMap<>();
  private ViewGroup mParentView;
  private boolean isAdded;
  private boolean isLayer;

  public FloatLayerView(Activity mActivity) {
    this((Context) mActivity);
    // The decor view is used as the parent, so the overlay covers the whole window.
    mParentView = (ViewGroup) mActivity.getWindow().getDecorView();
  }

  public FloatLayerView(ViewGroup parentView) {
    this(parentView.getContext());
    mParentView = parentView;
  }

  private FloatLayerView(Context context) {
    this(context, null);
  }

  private FloatLayerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private FloatLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  public void addFloatOrLayerView(View floatView, LayoutParams layoutParams) {
    mFloatViewMap.put(floatView, layoutParams);
  }

  public void addFloatView(View view) {
    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    mFloatViewMap.put(view, layoutParams);
  }

  public void addLayerView(View view) {
    // Never reset, so once a layer view is queued, every later touch on this host blocks parent
    // interception.
    isLayer = true;
    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    mFloatViewMap.put(view, layoutParams);
  }

  public void show() {
    // When already attached, views queued since the last show are not added by this call.
    if (isAdded) {
      return;
    }
    isAdded = true;
    mParentView.addView(this, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // Clears children left from an earlier show; re-adding a view that still has a parent would
    // throw.
    this.removeAllViews();
    if (!mFloatViewMap.isEmpty()) {
      for (Map.Entry<View, LayoutParams> entry : mFloatViewMap.entrySet()) {
        LayoutParams layoutParams = entry.getValue();
        addView(entry.getKey(), layoutParams);
      }
      mFloatViewMap.clear();
    } else {
      mFloatViewMap.clear();
      isAdded = false;
      mParentView.removeView(this);
    }
  }

  public void hide() {
    mFloatViewMap.clear();
    isAdded = false;
    mParentView.removeView(this);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (isLayer) {
      getParent().requestDisallowInterceptTouchEvent(true);
    }
    return super.onInterceptTouchEvent(ev);
  }
}
