/*
 * A RecyclerView that compares each move event with the previous one. When the step is more
 * horizontal than vertical, it asks its parent to stop intercepting touches, so a horizontal
 * scroll is not taken over. Every non-move event lifts that request again.
 */
package com.evlerio.reader.ui.store.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 解决水平滑动冲突：横向滑动时禁止父容器拦截触摸事件
 */
public class HorizontalViewPager extends RecyclerView {

    /**
     * Coordinates of the previous event seen here, used to compute each move's step.
     */
    private float mLastX;
    private float mLastY;

    public HorizontalViewPager(@NonNull Context context) {
        super(context);
    }

    public HorizontalViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down, up and cancel events let the parent intercept again; a move with equal dx and dy
        // also leaves it free.
        if (ev.getAction() != MotionEvent.ACTION_MOVE) {
            this.getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            float dx = ev.getX() - mLastX;
            float dy = ev.getY() - mLastY;
            // 如果横向的移动位移大于纵向的移动位移
            if (Math.abs(dy) < Math.abs(dx)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        //每次进行onTouch事件都记录当前的坐标
        mLastX = ev.getX();
        mLastY = ev.getY();
        return super.onInterceptTouchEvent(ev);
    }
}
