/*
 * Turns swipes into page jumps for a store list on an e-ink screen instead of continuous
 * scrolling. Events from both the intercept and touch paths feed an inner detector. ACTION_MOVE is
 * kept from RecyclerView's own touch handling, and the constructor taking attributes swallows
 * flings. A finished swipe past the slop calls nextPage (left or up) or prePage (right or down).
 * Both read group start positions from the data factory and end in moveToPosition, which pins the
 * target item to the top.
 */
package com.evlerio.home.store.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.home.store.StoreUIDataFactory;
import com.evlerio.reader.ui.store.view.DkRecyclerView;

import java.util.List;

public class EInkRecyclerView extends DkRecyclerView {
    /**
     * Source of group start positions; until setDataFactory is called, both paging methods return
     * without moving.
     */
    private StoreUIDataFactory mDataFactory;
    private GestureDetector mDetector = new GestureDetector();

    public EInkRecyclerView(@NonNull Context context) {
        super(context);
    }

    public EInkRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Returning true marks every fling as handled, so the list never coasts after a release
        // and moves only by page jumps.
        setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                return true;
            }
        });
    }

    public void setDataFactory(StoreUIDataFactory dataFactory) {
        this.mDataFactory = dataFactory;
    }

    /**
     * Picks the last group start at or before the last visible item and below the first. Example:
     * with starts 0, 5, 12 and items 2 to 9 visible, the target is 5. If no start qualifies, the
     * target is the last visible item when it is cut, else the list does not move.
     */
    private void nextPage() {
        if (mDataFactory == null) {
            return;
        }

        List<Integer> indexList = mDataFactory.getGroupItemIndexList();
        if (indexList.size() <= 0) {
            return;
        }

        // Requires a LinearLayoutManager on this view, since the position queries come from that
        // class.
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        int lastVisibleIndex = manager.findLastVisibleItemPosition();

        // A group taller than the page goes on from its item cut at the page's foot (not the footer).
        int moveIndex = manager.findLastCompletelyVisibleItemPosition() < lastVisibleIndex
                && lastVisibleIndex < getAdapter().getItemCount() - 1 ? lastVisibleIndex : -1;
        // Walking backward and stopping at the first start within view relies on the factory's
        // list being ascending.
        for (int i = indexList.size() - 1; i >= 0; i--) {
            int index = indexList.get(i);
            if (index <= lastVisibleIndex) {
                if (index > manager.findFirstVisibleItemPosition()) {
                    moveIndex = index;
                }
                break;
            }
        }

        moveToPosition(moveIndex);
    }

    private void prePage() {
        if (mDataFactory == null) {
            return;
        }

        List<Integer> indexList = mDataFactory.getGroupItemIndexList();
        if (indexList.size() <= 0) {
            return;
        }

        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        int firstVisibleIndex = manager.findFirstVisibleItemPosition();

        // -1 stays when no group start lies above the first visible item, and the max below turns
        // it into 0, the top. Example: with starts 0, 5, 12, first visible 12 gives 5 and first
        // visible 3 gives 0.
        int moveIndex = -1;
        for (int i = indexList.size() - 1; i >= 0; i--) {
            int index = indexList.get(i);
            if (index < firstVisibleIndex) {
                moveIndex = index;
                break;
            }
        }

        moveToPosition(Math.max(moveIndex, 0));
    }

    /**
     * -1 is the no-move value that nextPage passes when nothing qualifies.
     */
    private void moveToPosition(int moveIndex) {
        if (moveIndex != -1) {
            // 在目标位置可见
            scrollToPosition(moveIndex);

            // 置顶显示
            LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
            manager.scrollToPositionWithOffset(moveIndex, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mDetector.DetectMotion(ev);
        // Moves are kept from RecyclerView so the content never follows the finger; the detector
        // has already recorded the position.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Also fed here so a swipe is tracked when a child view takes the touch stream and
        // onTouchEvent is not called.
        mDetector.DetectMotion(e);
        return super.onInterceptTouchEvent(e);
    }

    private class GestureDetector {
        /**
         * Minimum travel in pixels, along the dominant axis, before a release counts as a page
         * swipe.
         */
        private static final int TOUCH_SLOP = 8;

        private int mInitialTouchX;
        private int mInitialTouchY;
        private int mLastTouchX;
        private int mLastTouchY;

        public void DetectMotion(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Adding 0.5 before the cast rounds positive coordinates to the nearest pixel.
                    mInitialTouchX = mLastTouchX = (int) (e.getX() + 0.5f);
                    mInitialTouchY = mLastTouchY = (int) (e.getY() + 0.5f);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mLastTouchX = (int) (e.getX() + 0.5f);
                    mLastTouchY = (int) (e.getY() + 0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                    mLastTouchX = (int) (e.getX() + 0.5f);
                    mLastTouchY = (int) (e.getY() + 0.5f);
                    int x = mLastTouchX - mInitialTouchX;
                    int y = mLastTouchY - mInitialTouchY;
                    // The axis with more travel decides, and ties go to y. Example: down at (100,
                    // 500), up at (110, 300) gives x = 10, y = -200, so dis = -200 and nextPage
                    // runs.
                    float dis = (Math.abs(y) < Math.abs(x)) ? x : y;
                    if (Float.compare(dis, -TOUCH_SLOP) < 0) {
                        nextPage();
                    } else if (Float.compare(dis, TOUCH_SLOP) > 0) {
                        prePage();
                    }
                    break;
            }
        }
    }
}
