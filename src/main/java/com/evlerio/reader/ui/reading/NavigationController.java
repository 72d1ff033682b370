/*
 * Runs the slide-in navigation panel that sits beside the reading pages. A horizontal gesture or
 * the show and back calls move through the same three steps: gesture start sets the initial
 * offsets, each repeat moves both layers, and gesture end animates to fully open or closed. The
 * shared mPageOffset links these steps and is the width in pixels already revealed, from 0 to the
 * panel width. flyView moves the navigation frame and the pages frame in opposite directions and
 * draws a dimming mask over the pages. The navigation view's commands open dialogs for jumping to
 * and deleting bookmarks and annotations, and open an export popup for comments.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Bookmark;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.ui.account.OutputEntranceController;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.reader.ui.reading.gestures.NavigationGesture;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationController extends Controller implements NavigationGesture.NavigationListener {
    private final ReadingView mReadingView;
    private final ReadingFeature mReadingFeature;
    private final NavigationFrameView mNavigationFrameView;
    private final FrameLayout navigationRightDividerLine;
    private final FrameLayout mNavigationContentView;
    private final NavigationView mNavigationView;
    private final ViewGestureDetector mDetector = new ViewGestureDetector();
    private boolean mShowing = false;
    /**
     * Cleared only when a cloud refresh of purchased fictions succeeds, so a failed or cancelled
     * refresh is tried again the next time the panel opens.
     */
    private boolean mRefreshPurchaseInfo = true;
    /**
     * Pixels of the panel revealed by the current gesture: 0 means fully closed and the panel
     * width means fully open.
     */
    private int mPageOffset = 0;
    /**
     * Index 0 is the mask alpha when the panel is fully open, and index 1 is the alpha when it is
     * closed.
     */
    private float[] mMask = new float[] { 0.5f, 0.1f };

    public NavigationController(ManagedContextBase context, ReadingView readingView) {
        super(context);
        mReadingView = readingView;
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);

        mNavigationFrameView = (NavigationFrameView) mReadingView.findViewById(R.id.reading__reading_view__navigation_frame);
        navigationRightDividerLine = (FrameLayout) mReadingView.findViewById(R.id.navigation_right_divider_line);
        mNavigationContentView = mReadingView.findViewById(R.id.reading__reading_view__navigation_content);
        // The detector stays off until the panel has finished opening; the post-animation step of
        // onNavigationGestureEnd turns it on and off.
        mDetector.setIsEnabled(false);
        mDetector.pushGesture(new NavigationGesture(this));
        mNavigationFrameView.setViewGestureDetector(mDetector);
        mNavigationFrameView.setSizeChangedListener(new NavigationFrameView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged() {
            }
        });
        mNavigationView = new NavigationView(getContext(), mReadingFeature, new NavigationView.OnCommandListener() {
            public void onExportComments(List<? extends Annotation> annotations, List<ContentEntry> entries) {
                // The divider is hidden while exporting; onWindowFocusChanged makes it visible
                // again when the window gets focus back.
                navigationRightDividerLine.setVisibility(View.GONE);
                HashMap<Annotation, ContentEntry> map = new HashMap<>();
                // Maps each annotation to its entry. It skips null entries and any entry that is
                // the same object as the previous index's entry, so only the first annotation in
                // each consecutive run under one entry is keyed. The entries list must be at least
                // as long as the annotations list.
                for (int i = 0; i < annotations.size(); i++) {
                    if (entries.get(i) == null) {
                        continue;
                    }
                    if (i >= 1 && entries.get(i) == entries.get(i - 1)) {
                        continue;
                    }
                    map.put(annotations.get(i), entries.get(i));
                }

                PrivacyManager.get().checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                    @Override
                    public void onOk() {
                        Window window = getActivity().getWindow();
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        OutputEntranceController outputEntranceController = new OutputEntranceController(getContext(),
                                mReadingFeature.getReadingBook(),
                                map,
                                new ArrayList<Annotation>(annotations));
                        // The popup gets a copy of the annotations list, together with the
                        // deduplicated map.
                        getContext().queryFeature(ReaderFeature.class).showPopup(outputEntranceController);
                    }

                    @Override
                    public void onNo() {
                    }
                }, "comment_export");

            }

            public void onBookmarkLongClick(List<? extends Annotation> entries, Bookmark bookmark) {
                SpirtDialogBox dialogBox = new SpirtDialogBox(getContext());
                dialogBox.addItem(R.string.reading__navigation_view__jump);
                dialogBox.addItem(R.string.reading__navigation_view__delete_bookmark);
                dialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                    @Override
                    public void onItemClick(int selectedId) {
                        // Item 0 jumps to the bookmark and closes the panel; any other item
                        // deletes it and reloads the annotation list.
                        if (selectedId == 0) {
                            mReadingFeature.gotoPage(bookmark.getStartAnchor());
                            backToReadingView();
                        } else {
                            mReadingFeature.getReadingBook().removeAnnotation(bookmark);
                            refreshAnnotations();
                        }
                    }
                });
                dialogBox.show();
            }

            public void onCommentLongClick(List<? extends Annotation> entries, final Annotation annotation) {
                if ((annotation instanceof Comment) || (annotation instanceof Idea)) {
                    boolean isComment = annotation instanceof Comment;
                    SpirtDialogBox dialogBox = new SpirtDialogBox(getContext());
                    dialogBox.addItem(R.string.reading__navigation_view__jump);
                    // The second item reads "delete annotation" when the note text is empty and
                    // "delete note" otherwise, but both run the same removal.
                    if (TextUtils.isEmpty(isComment ? ((Comment) annotation).getNoteText() : ((Idea) annotation).getNoteText())) {
                        dialogBox.addItem(R.string.reading__navigation_view__delete_annotation);
                    } else {
                        dialogBox.addItem(R.string.reading__navigation_view__delete_note);
                    }
                    dialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                        @Override
                        public void onItemClick(int selectedId) {
                            if (selectedId == 0) {
                                mReadingFeature.gotoPage(annotation.getStartAnchor());
                                backToReadingView();
                            } else if (selectedId == 1) {
                                if (annotation instanceof Comment) {
                                    // The list is reloaded in the completion callback, so it
                                    // refreshes only after the removal has finished.
                                    mReadingFeature.removeComment((Comment) annotation, new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshAnnotations();
                                        }
                                    });
                                } else {
                                    mReadingFeature.removeIdea((Idea) annotation, new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshAnnotations();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    dialogBox.show();
                }
            }
        }
        );
        // Index 0 puts the navigation view beneath any other children of the content container.
        mNavigationContentView.addView(mNavigationView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(mNavigationFrameView);
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            navigationRightDividerLine.setVisibility(View.VISIBLE);
        }
    }

    public boolean isNavigationShowing() {
        return mShowing;
    }

    public void showNavigationView() {
        if (mShowing) {
            return;
        }
        // Opening from code replays a zero-length gesture: start places the panel off screen, and
        // end(true) animates it fully open over the whole scaled duration.
        onNavigationGestureStart();
        onNavigationGestureEnd(true);
        getContext().queryFeature(UserInputFeature.class). userInput(getContext(), DkTipManager.UserInput.SHOW_BOOK_NAVIGATION);
    }

    public void backToReadingView() {
        if (!mShowing) {
            return;
        }
        onNavigationGestureStart();
        onNavigationGestureEnd(false);
    }

    public void refreshAnnotations() {
        mNavigationView.refreshAnnotations();
    }

    public void refreshChapter() {
        mNavigationView.refreshChapter();
    }

    @Override
    protected boolean onBack() {
        if (isNavigationShowing()) {
            backToReadingView();
            return true;
        }
        return super.onBack();
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    @Override
    public void onNavigationGestureStart() {
        // When neither reading mode flag 1 nor flag 2 is set, the mode is changed with (1, 0)
        // before the panel moves.
        if (!mReadingFeature.checkReadingModeFlags(1)
                && !mReadingFeature.checkReadingModeFlags(2)) {
            mReadingFeature.changeReadingMode(1, 0);
        }
        if (!mShowing) {
            mNavigationView.init();
            mNavigationFrameView.setVisibility(View.VISIBLE);
            mPageOffset = 0;
            // With a duration of 0 the animation reaches its target on the first frame, so the
            // panel jumps off screen to the left at once and the pages stay at rest.
            flyView(mPageOffset, mPageOffset,
                    mNavigationView.getWidth(),
                    mNavigationView.getWidth(), 0, null);
        } else {
            mReadingFeature.refreshPages();
            // A gesture that starts while the panel is open begins from fully open: the pages are
            // shifted right by the panel width and the panel is at scroll 0.
            mPageOffset = mNavigationView.getWidth();
            flyView(-mPageOffset, -mPageOffset,
                    0, 0, 0, null);
        }
    }

    @Override
    public void onNavigationGestureRepeat(float distanceX, float distanceY) {
        getContext().queryFeature(UserInputFeature.class).userInput(getContext(), DkTipManager.UserInput.SHOW_BOOK_NAVIGATION_GESTURE);
        mPageOffset += (int) distanceX;
        // Clamped to [0, width]. With a width of 600 and a revealed 200, the pages scroll to -200
        // and the panel to 400.
        mPageOffset = Math.min(mNavigationView.getWidth(), Math.max(0, mPageOffset));
        flyView(-mPageOffset, -mPageOffset,
                mNavigationView.getWidth() - mPageOffset, mNavigationView.getWidth() - mPageOffset, 0, null);
    }

    @Override
    public void onNavigationGestureEnd(boolean show) {
        Runnable post = new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    mDetector.setIsEnabled(true);
                    mNavigationFrameView.setVisibility(View.VISIBLE);
                    mReadingFeature.changeReadingMode(0, 128);
                    if (mRefreshPurchaseInfo && mReadingFeature.getReadingBook().isDkStoreBook() && mReadingFeature.getReadingBook().isSerial()) {
                        DkUserPurchasedFictionsManager.get().refreshFictionsFromCloud(false, new AsyncOperationCallback<Void>() {
                            @Override
                            public void onSucceeded(Void data) {
                                mRefreshPurchaseInfo = false;
                            }

                            public void onCanceled() {
                            }

                            public void onFailed(int errorCode, String errorMessage) {
                            }
                        });
                    }
                } else {
                    mDetector.setIsEnabled(false);
                    mReadingView.setForeground(null);
                    mNavigationFrameView.setVisibility(View.INVISIBLE);
                    mReadingFeature.changeReadingMode(128, 0);
                }
            }
        };

        // Set before animating, so the post step reads the final state through isShowing.
        mShowing = show;
        if (show) {
            mReadingFeature.lockVisible();
            // The duration scales with the distance left to travel. With a width of 600 and an
            // offset of 150, opening takes 450/600 = 0.75 of the scaled duration.
            int duration = Math.round(UiUtils.getScaledDuration(1) * ((mNavigationView.getWidth() - mPageOffset) * 1.0f / mNavigationView.getWidth()));
            flyView(-mPageOffset, -mNavigationView.getWidth(),
                    mNavigationView.getWidth() - mPageOffset, 0, duration, post);
        } else {
            mReadingFeature.unlockVisible();
            // Closing scales with the distance already revealed, so an offset of 0 gives a
            // zero-length animation.
            int duration = Math.round(UiUtils.getScaledDuration(1) * (mPageOffset * 1.0f / mNavigationView.getWidth()));
            flyView(-mPageOffset, 0,
                    mNavigationView.getWidth() - mPageOffset, mNavigationView.getWidth(), duration, post);
        }
    }

    @Override
    public void onTap(ViewGesture gesture, View view, PointF pos) {
        if (isShowing()) {
            // A tap to the right of the panel's content area, past the frame's right padding,
            // closes the panel.
            if (pos.x > getPageOffset()) {
                backToReadingView();
            }
        }
    }

    private int getPageOffset() {
        return mNavigationFrameView.getWidth() - mNavigationFrameView.getPaddingRight();
    }

    private void alphaView(int offset) {
        float minAlpha = mMask[1];
        float maxAlpha = mMask[0];
        // Linear between the closed and open alphas. At half the page offset, alpha = 0.1 + 0.4 *
        // 0.5 = 0.3, which gives an ARGB alpha of 76.
        float alpha = minAlpha + (maxAlpha - minAlpha) * (Math.abs(offset) * 1.0f / getPageOffset());
        int color = Color.argb((int) (alpha * 255), 0, 0, 0);

        MaskDrawable mask;
        // Reuses the mask that is already set as the foreground, so repeated frames do not
        // allocate new drawables. Closing sets the foreground to null.
        if (mReadingView.getForeground() instanceof MaskDrawable) {
            mask = (MaskDrawable) mReadingView.getForeground();
        } else {
            mask = new MaskDrawable();
            mReadingView.setForeground(mask);
        }
        mask.setColor(offset, color);
    }

    private void flyView(final int bookOffset, final int targetBookOffset, final int navOffset, final int targetNavOffset, int duration, final Runnable post) {
        // The alpha animation serves only as a 0 to 1 time fraction for moving the offsets;
        // initialize must be called before getTransformation is used by hand.
        final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.initialize(0, 0, 0, 0);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MainThread.runLater(post);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Runnable layout = new Runnable() {
            @Override
            public void run() {
                long time = AnimationUtils.currentAnimationTimeMillis();
                Transformation trans = new Transformation();
                anim.getTransformation(time, trans);
                float alpha = trans.getAlpha();
                // Both offsets move linearly by the same fraction, from their start values to
                // their targets.
                int bookOff = (int) (bookOffset + (targetBookOffset - bookOffset) * alpha);
                int navOff = (int) (navOffset + (targetNavOffset - navOffset) * alpha);

                mNavigationFrameView.scrollTo(navOff, 0);
                // On e-ink builds only the panel moves; the pages and the dimming mask are left as
                // they are.
                if (!DkApp.get().forEInk()) {
                    mReadingView.getPagesFrameView().scrollTo(bookOff, 0);
                    alphaView(mReadingView.getPagesFrameView().getScrollX());
                }

                if (!anim.hasEnded()) {
                    // Re-posts itself on every frame until the animation has ended. The end
                    // listener then runs post.
                    mNavigationFrameView.post(this);
                }
            }
        };
        // When a layout is pending, the first frame waits for it so that the widths used for the
        // offsets are current.
        if (mNavigationFrameView.isLayoutRequested()) {
            UiUtils.runAfterLayout(mNavigationFrameView, layout);
        } else {
            layout.run();
        }
    }

    /**
     * Foreground drawable that dims the reading view to the right of the shifted pages.
     */
    private class MaskDrawable extends Drawable {

        int mLeft = 0;
        int mColor = 0;

        MaskDrawable() {
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public void draw(Canvas canvas) {
            Paint paint = UiUtils.tempPaints.acquire();
            paint.setColor(mColor);
            // mLeft is the pages frame's scrollX, which is negative while the pages are pushed
            // right. With a scroll of -200 and no padding, the rectangle starts at x = 200 and
            // covers only the visible part of the pages.
            canvas.drawRect(-mLeft + mReadingView.getPaddingLeft(), 0, mReadingView.getWidth(), mReadingView.getHeight(), paint);
            UiUtils.tempPaints.release(paint);
        }

        public void setColor(int left, int color) {
            mLeft = left;
            mColor = color;
            // invalidateSelf requests a redraw so that every animation frame shows the new mask
            // position and colour.
            invalidateSelf();
        }
    }
}
