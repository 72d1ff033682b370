/*
 * Drives the pull-down bookmark gesture on the reading view. As the gesture detector reports a
 * start, drag steps and an end, it slides the page frame down and reveals a header with a hint and
 * a bookmark icon, then animates everything back on release. onMarkPageStart must run first: it
 * decides whether the gesture applies to the current page and resets the offsets and the toggle
 * flag that onMarkPage updates. When the return animation ends, a runnable posted to the main
 * looper removes the page's bookmarks or adds one, but only if the drag passed the threshold.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Bookmark;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.ui.reading.gestures.MarkPageGesture;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;
import com.evlerio.readercore.R;
import com.google.common.collect.Lists;

import java.util.LinkedList;

public class BookMarkAnimationHelper implements MarkPageGesture.OnMarkPageDetectorListener {

    /**
     * Return-animation length in milliseconds for a drag equal to the page frame's full height;
     * shorter drags get a proportionally shorter animation.
     */
    public static final int ANIM_DURATION = 1000;
    private final ReadingFeature mReadingFeature;
    private Context mContext;
    private final ReadingView mReadingView;

    private View mRootView;
    private View mLogoView;
    private View mDoMarkHeaderView;
    private TextView mDoMarkMsg;
    private ImageView mPageMarkIcon;
    private ImageView mDoMarkIcon;

    /**
     * Page frame's vertical translation, built up from drag deltas and never allowed below zero.
     */
    private float mPageViewAnimOffset;
    /**
     * Header's vertical translation; it starts at minus the header height, hidden above, and is
     * floored there.
     */
    private float mDoMarkHeaderViewAnimOffset;
    /**
     * True while the header has been pulled past the 4dp threshold, meaning release will toggle
     * the page's bookmark state.
     */
    private boolean mDoMarkWorked = false;

    private Animation mRotateUpAnimation;

    private Animation mRotateDownAnimation;

    /**
     * Result of isDoMarkPageReady taken at gesture start; onMarkPage and onMarkPageEnd do nothing
     * while it is false.
     */
    private boolean mIsDoMarkPageReady = false;

    /**
     * Bound to the main looper so mDoBookMarkRunnable runs on the UI thread after the animation
     * callback returns.
     */
    private final Handler mNotifier = new Handler(Looper.getMainLooper());

    public BookMarkAnimationHelper(Context context, ReadingFeature readingFeature, ReadingView readingView) {
        this.mReadingFeature = readingFeature;
        this.mReadingView = readingView;
        this.mContext = context;

        mRotateUpAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
        mRotateDownAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_down);

        mRotateUpAnimation.setDuration(200);
        mRotateUpAnimation.setFillAfter(true);
        mRotateUpAnimation.setFillEnabled(true);

        mRotateDownAnimation.setDuration(200);
        mRotateDownAnimation.setFillAfter(true);
        mRotateDownAnimation.setFillEnabled(true);

        mRootView = mReadingView.findViewById(R.id.reading__reading_view__pull_down_background);
        mLogoView = mReadingView.findViewById(R.id.reading__reading_background_view__logo);
        mPageMarkIcon = (ImageView) mReadingView.findViewById(R.id.reading__reading_view__bookmark);

        mDoMarkHeaderView = mReadingView.findViewById(R.id.reading__reading_background_view__header);
        mDoMarkMsg = (TextView) mDoMarkHeaderView.findViewById(R.id.reading__reading_background_view__bookmark_hint);

    }

    /**
     * Duration scales with how far the page was pulled: an offset of 300 on a 1500-pixel frame
     * gives 0.2 × 1000 = 200 ms. The header slides back to hidden, and the logo moves from the
     * header height to a quarter of it.
     */
    public void resetMarkViews() {
        if (mLogoView == null
                || mDoMarkHeaderView == null
                || mReadingView == null)
            return;

        float percent = mPageViewAnimOffset / mReadingView.getPagesFrameView().getHeight();
        int duration = (int) (percent * ANIM_DURATION);
        animateView(mLogoView, 0, 0, mDoMarkHeaderView.getHeight(), mDoMarkHeaderView.getHeight() / 4, duration, null);
        animateView(mDoMarkHeaderView, 0, 0, 0, -mDoMarkHeaderView.getHeight(), duration, null);
        animateView(mReadingView.getPagesFrameView(), 0, 0, mPageViewAnimOffset, 0, duration, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting instead of running directly defers the bookmark change and hiding the
                // background until after this callback returns.
                mNotifier.post(mDoBookMarkRunnable);
            }
        });
    }

    /**
     * Drag offsets are reset here, so each gesture starts from rest; a page that isn't ready
     * leaves the whole gesture inert.
     */
    @Override
    public void onMarkPageStart(MotionEvent down, MotionEvent first) {
        mReadingFeature.changeReadingMode(1, 0);
        mIsDoMarkPageReady = isDoMarkPageReady();
        if (!mIsDoMarkPageReady)
            return;
        mRootView.setVisibility(View.VISIBLE);
        mPageViewAnimOffset = 0;
        mDoMarkWorked = false;

        // The header starts fully hidden, so the drag must cover its height plus 4dp before the
        // toggle arms. For example, a 120px header with 4dp = 12px needs y/3 sums of 132, which is
        // 396px of raw drag.
        mDoMarkHeaderViewAnimOffset = -mDoMarkHeaderView.getHeight();
        mRotateDownAnimation.setDuration(0);
        updateDoMarkHeaderView();

        // Zero-duration translations snap the header above view and the logo down by the header
        // height at once.
        animateView(mDoMarkHeaderView, 0, 0, 0, mDoMarkHeaderViewAnimOffset, 0, null);
        animateView(mLogoView, 0, 0, mDoMarkHeaderView.getHeight(), mDoMarkHeaderView.getHeight(), 0, null);

        // The page's own mark icon is hidden while the overlay icon mirrors whether the page is
        // already marked.
        getCurrentPageView().setIsHideMarkIcon(true);
        if (!isPageMarked()) {
            mPageMarkIcon.setVisibility(View.INVISIBLE);
        } else {
            mPageMarkIcon.setVisibility(View.VISIBLE);
        }
        final UserInputFeature feature = ManagedContext.of(mContext).queryFeature(UserInputFeature.class);
        if (feature != null) {
            feature.userInput(mContext, DkTipManager.UserInput.DO_BOOK_MARK_GESTURE_START);
        }
    }

    /**
     * Each call adds a third of y to both offsets, so the views move at a third of the finger's
     * travel. The threshold checks use the offset from before this step.
     */
    @Override
    public void onMarkPage(MotionEvent down, MotionEvent first, float x, float y) {
        if (!mIsDoMarkPageReady)
            return;
        // Crossing the threshold in either direction flips the flag and refreshes the hint and the
        // overlay icon.
        if (!mDoMarkWorked && mDoMarkHeaderViewAnimOffset >= PublicFunc.dip2px(mContext, 4)) {
            mDoMarkWorked = true;
            updateDoMarkHeaderView();
        }
        if (mDoMarkWorked && mDoMarkHeaderViewAnimOffset < PublicFunc.dip2px(mContext, 4)) {
            mDoMarkWorked = false;
            mRotateDownAnimation.setDuration(200);
            updateDoMarkHeaderView();
        }

        mPageViewAnimOffset += y / 3;
        mDoMarkHeaderViewAnimOffset += y / 3;
        mPageViewAnimOffset = mPageViewAnimOffset < 0 ? 0 : mPageViewAnimOffset;
        mDoMarkHeaderViewAnimOffset = mDoMarkHeaderViewAnimOffset < -mDoMarkHeaderView.getHeight() ? -mDoMarkHeaderView.getHeight() : mDoMarkHeaderViewAnimOffset;

        // Once armed, the header stops following the drag; Math.min(0, …) keeps it from moving
        // below its resting position.
        if (!mDoMarkWorked) {
            animateView(mDoMarkHeaderView, 0, 0, Math.min(0, mDoMarkHeaderViewAnimOffset), Math.min(0, mDoMarkHeaderViewAnimOffset), 0, null);
        }
        animateView(mReadingView.getPagesFrameView(), 0, 0, mPageViewAnimOffset, mPageViewAnimOffset, 0, null);
    }

    @Override
    public void onMarkPageEnd() {
        if (!mIsDoMarkPageReady)
            return;
        resetMarkViews();
    }

    /**
     * Fill-after keeps the view at toYDelta once finished, and a zero duration jumps straight
     * there. Starting a new animation replaces any animation already running on that view.
     */
    private void animateView(View view, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, long durationMillis, Animation.AnimationListener listener) {
        TranslateAnimation tran = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        tran.setDuration(durationMillis);
        tran.setFillAfter(true);
        tran.setFillEnabled(true);
        tran.setAnimationListener(listener);
        view.startAnimation(tran);
    }

    private String getDoMarkMsgToast() {
        return isPageMarked() ? mContext.getString(R.string.remove_bookmark) : mContext.getString(R.string.add_bookmark);
    }

    /**
     * XOR gives the page's state after release. A marked page with the threshold passed shows the
     * plain icon; an unmarked page with the threshold passed shows the highlight.
     */
    private int getDoMarkIconResouce() {
        return ((mDoMarkWorked ^ isPageMarked())) ? R.drawable.reading__shared__bookmark_highlight : R.drawable.reading__shared__bookmark;
    }

    /**
     * The overlay icon is shown only when the page would end up marked; its image resource isn't
     * changed here.
     */
    private void updateDoMarkHeaderView() {
        mDoMarkMsg.setText(getDoMarkMsgToast());
        if (getDoMarkIconResouce() == R.drawable.reading__shared__bookmark_highlight) {
            mPageMarkIcon.setVisibility(View.VISIBLE);
        } else {
            mPageMarkIcon.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isPageMarked() {
        return getCurrentPageView().listBookmarks().size() > 0;
    }

    /**
     * Passes only when a current page exists, has a drawable, and has no empty anchor; a null
     * anchor still passes.
     */
    private boolean isDoMarkPageReady() {
        DocPagePresenter currentPage = mReadingFeature.getCurrentPage();
        DocPageView currentPageView = currentPage == null ? null : (DocPageView) currentPage.getPageView();
        if (currentPage == null || currentPageView.getPageDrawable() == null) {
            return false;
        }
        if (currentPage != null) {
            PageAnchor pageAnchor = currentPage.getPageAnchor();
            if (pageAnchor != null && pageAnchor.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dereferences the current page without a null check.
     */
    private DocPageView getCurrentPageView() {
        DocPagePresenter currentPage = mReadingFeature.getCurrentPage();
        return (DocPageView) currentPage.getPageView();
    }

    /**
     * Restores the page's own icon and hides the overlay. If armed, it removes every bookmark on
     * the page in one call, or adds a new one and reports the gesture input. It then hides the
     * pull-down background.
     */
    private final Runnable mDoBookMarkRunnable = new Runnable() {

        @Override
        public void run() {
            getCurrentPageView().setIsHideMarkIcon(false);
            mPageMarkIcon.setVisibility(View.INVISIBLE);

            if (mDoMarkWorked) {
                LinkedList bookmarks = getCurrentPageView().listBookmarks();
                if (bookmarks.size() > 0) {
                    mReadingFeature.getReadingBook().removeAnnotation(Lists.newArrayList((Annotation[]) bookmarks.toArray(new Bookmark[]{})), true);
                } else {
                    mReadingFeature.getReadingBook().addAnnotation(newBookmark());
                    final UserInputFeature feature = ManagedContext.of(mContext).queryFeature(UserInputFeature.class);
                    if (feature != null) {
                        feature.userInput(mContext, DkTipManager.UserInput.DO_BOOK_MARK_GESTURE);
                    }
                }
            }

            mRootView.setVisibility(View.INVISIBLE);
        }

    };

    /**
     * The bookmark spans the current page anchor's start to end, and a null sample becomes an
     * empty string.
     */
    private Bookmark newBookmark() {
        String text = getMarkText();
        String sample = TextUtils.isEmpty(text) ? "" : text;
        Bookmark bookmark = (Bookmark) Annotation.newBookmark(null);
        bookmark.setBookId(mReadingFeature.getReadingBook().getItemId());
        bookmark.setSample(sample);
        bookmark.setStartAnchor(mReadingFeature.getCurrentPageAnchor().getStartAnchor());
        bookmark.setEndAnchor(mReadingFeature.getCurrentPageAnchor().getEndAnchor());
        return bookmark;
    }

    private String getMarkText() {
        String text = mReadingFeature.getCurrentPageDrawable().getOriginalTextContent();
        if (text != null) {
            // Trims the page text to its first 100 characters; null is returned unchanged.
            if (text.length() > 100) {
                text = text.substring(0, 100);
            }
        }
        return text;
    }
}
