/*
 * Keeps a stack of page controllers, each wrapped in a holder that carries a width weight and a
 * black shadow view, so partial pages can show over or beside the pages under them. Every push
 * refuses a controller already in the stack, pushes its holder with or without an entrance
 * animation, then calls dimBehind. dimBehind fades in the shadow of the page below; when that fade
 * ends, goneInvisible hides lower pages of the same holder class that the top page fully covers.
 * Detaching a page or bringing one to the top runs brightBehind, which shows covered pages again
 * and fades the shadow back out. Popup and floating holders change the animations, dragging, and
 * key handling.
 */
package com.evlerio.reader.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.ui.PagesController;
import com.evlerio.reader.common.ui.StackedPagesController;
import com.evlerio.reader.ui.general.ReaderUi;

public class ModalPagesController extends StackedPagesController {
    private static final float SHADOW_ALPHA = 0.7F;
    private static final float HOME_ALPHA = 0.3F;

    public ModalPagesController(ManagedContextBase context) {
        super(context);
        // Inactive pages stay shown so they can appear beside or behind a partial page.
        this.setDeactiveVisibility(View.VISIBLE);
    }

    /**
     * Wraps the page at weight 0.618 when ReaderEnv reports forHd, and at full weight 1.0
     * otherwise, then pushes it with no animation and zero duration. Returns false and changes
     * nothing if the controller already has a holder.
     */
    public boolean pushHalfPage(Controller controller) {
        if(this.getPageHolder(controller) != null) {
            return false;
        } else {
            PageHolder holderFragment = this.new PageHolder(this.getContext(), controller, ReaderEnv.get().forHd()?0.618F:1.0F);
            this.pushPageHolderSmoothly(holderFragment, null, 0, null);
            this.dimBehind(this.getTopPage());
            return true;
        }
    }

    /**
     * Same as pushHalfPage, but animated with newPageAnimation IN, and postAction is handed on to
     * pushPageHolderSmoothly.
     */
    public boolean pushHalfPageSmoothly(Controller controller, Runnable postAction) {
        if(this.getPageHolder(controller) != null) {
            return false;
        } else {
            PageHolder holder = this.new PageHolder(this.getContext(), controller, ReaderEnv.get().forHd()?0.618F:1.0F);
            this.pushPageHolderSmoothly(holder, this.newPageAnimation(PagesController.AnimationType.IN, holder), UiUtils.getScaledDuration(1), postAction);
            this.dimBehind(this.getTopPage());
            return true;
        }
    }

    /**
     * Floating pages take the full weight 1.0 and differ only by their holder class. That class
     * gives them no exit animation and no drag back, and goneInvisible hides only floating pages
     * beneath another floating page.
     */
    public boolean pushFloatingPage(Controller controller) {
        if(this.getPageHolder(controller) != null) {
            return false;
        } else {
            FloatingHolder holder = this.new FloatingHolder(this.getContext(), controller, 1.0F);
            this.pushPageHolderSmoothly(holder, null, 0, null);
            this.dimBehind(this.getTopPage());
            return true;
        }
    }

    public boolean pushFloatingPageSmoothly(Controller controller, Runnable postAction) {
        if(this.getPageHolder(controller) != null) {
            return false;
        } else {
            // The entrance animation comes from newPageAnimation. Dimming happens only if the
            // push succeeded.
            FloatingHolder holder = this.new FloatingHolder(this.getContext(), controller, 1.0F);
            this.pushPageHolderSmoothly(holder, this.newPageAnimation(PagesController.AnimationType.IN, holder), UiUtils.getScaledDuration(1), postAction);
            boolean result = true;
            if(result) {
                this.dimBehind(this.getTopPage());
            }

            return result;
        }
    }

    /**
     * The controller's content view must already exist. Its current layout params give the popup
     * its width and height; with none, the popup fills the frame.
     */
    public boolean pushPopupPage(Controller controller) {
        if(this.getPageHolder(controller) != null) {
            return false;
        } else {
            ViewGroup.LayoutParams lp = controller.getContentView().getLayoutParams();
            PopupHolder holder = this.new PopupHolder(this.getContext(), controller, 1.0F, lp);
            this.pushPageHolderSmoothly(holder, null, 0, null);
            this.dimBehind(this.getTopPage());
            return true;
        }
    }

    public boolean pushPopupPageSmoothly(Controller controller, Runnable postAction) {
        if(this.getPageHolder(controller) != null) {
            return false;
        }
        ViewGroup.LayoutParams lp = controller.getContentView().getLayoutParams();
        PopupHolder holder = this.new PopupHolder(this.getContext(), controller, 1.0F, lp);
        this.pushPageHolderSmoothly(holder, this.newPageAnimation(PagesController.AnimationType.IN, holder), UiUtils.getScaledDuration(1), postAction);
        this.dimBehind(this.getTopPage());
        return true;
    }

    /**
     * A plain full-width page; pushPageSmoothly is the same with the entrance animation added.
     */
    public boolean pushPage(Controller controller) {
        if(this.getPageHolder(controller) != null) {
            return false;
        }
        PageHolder holder = this.new PageHolder(this.getContext(), controller, 1.0F);
        this.pushPageHolderSmoothly(holder, null, 0, null);
        this.dimBehind(this.getTopPage());
        return true;
    }

    public boolean pushPageSmoothly(Controller controller, Runnable postAction) {
        if(this.getPageHolder(controller) != null) {
            return false;
        }
        PageHolder holder = this.new PageHolder(this.getContext(), controller, 1.0F);
        this.pushPageHolderSmoothly(holder, this.newPageAnimation(PagesController.AnimationType.IN, holder), UiUtils.getScaledDuration(1), postAction);
        this.dimBehind(this.getTopPage());
        return true;
    }

    /**
     * Only when the base class reports success are pages revealed again and a shadow faded,
     * starting from the page that getNextPage returns for this controller.
     */
    public boolean bringPageToTopSmoothly(final Controller controller, Runnable postAction) {
        if(super.bringPageToTopSmoothly(controller, postAction)) {
            brightBehind(this.getNextPage(controller));
            return true;
        }
        return false;
    }

    /**
     * Before the base class detaches a holder, the page it wraps goes through brightBehind, so the
     * pages below it reappear and the shadow of the page just below fades out.
     */
    protected boolean onRequestDetach(Controller controller) {
        if(controller instanceof ModalPagesController.PageHolder) {
            final Controller page = ((ModalPagesController.PageHolder)controller).getPage();
            this.brightBehind(page);
        }

        return super.onRequestDetach(controller);
    }

    /**
     * A floating page's OUT gets null, so it leaves with no exit animation. Any type other than IN
     * or OUT also yields null.
     */
    protected Animation newPageAnimation(PagesController.AnimationType type, PagesController.PageHolder what) {
        Animation animation = null;
        switch(type) {
            case IN:
                if(what instanceof ModalPagesController.PopupHolder) {
                    // The popup slides up from one own height below into place. OUT below
                    // reverses this.
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
                } else {
                    animation = super.newPageAnimation(type, what);
                }
                break;
            case OUT:
                if(what instanceof ModalPagesController.FloatingHolder) {
                    animation = null;
                } else if(what instanceof ModalPagesController.PopupHolder) {
                    // Slides the popup down from its place by its own full height.
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
                } else {
                    animation = super.newPageAnimation(type, what);
                }
        }

        return animation;
    }

    /**
     * UP fades home to full opacity from the alpha it has now, or from 0.3 when there is no home
     * view, so an interrupted fade carries on without a jump. DOWN fades home to 0.3. Fill after
     * keeps the end alpha once the animation stops instead of letting the view snap back.
     */
    protected Animation newHomeAnimation(PagesController.AnimationType type) {
        View home = this.getHomeView();
        AlphaAnimation anim = null;
        switch(type) {
            case UP:
                anim = new AlphaAnimation(home != null?home.getAlpha():0.3F, 1.0F);
                anim.setFillEnabled(true);
                anim.setFillAfter(true);
                break;
            case DOWN:
                anim = new AlphaAnimation(1.0F, 0.3F);
                anim.setFillEnabled(true);
                anim.setFillAfter(true);
        }

        return anim;
    }

    /**
     * While a page is dragged away and another page lies under it, the lower pages are revealed
     * for the current progress. When progress returns exactly to 0, they are hidden again as
     * goneInvisible decides.
     */
    protected void onDrag(PagesController.PageHolder what, float progress) {
        super.onDrag(what, progress);
        Controller prevPage = this.getPrevPage(what.getPage());
        if(prevPage == null) {
            this.getHomeView();
        } else {
            this.dragVisible(progress);
            prevPage.getContentView();
            if(Float.compare(progress, 0.0F) == 0) {
                this.goneInvisible();
            }

        }
    }

    /**
     * Floating and popup holders can never be dragged back; every other holder defers to the base
     * class.
     */
    protected boolean canDragBack(PagesController.PageHolder what) {
        return what instanceof ModalPagesController.FloatingHolder?false:(what instanceof ModalPagesController.PopupHolder?false:super.canDragBack(what));
    }

    // Reveals the pages below the top one that become visible while it is dragged away
    private void dragVisible(float progress) {
        PagesController.PageHolder holder = this.getTopPageHolder();
        if(holder == null) {
            return;
        }
        if(!(holder instanceof ModalPagesController.FloatingHolder) && !(holder instanceof ModalPagesController.PopupHolder)) {
            // The revealed width starts at the smaller of 1 - progress and the top page's weight;
            // the cast relies on the top holder being a PageHolder. Example: top weight 0.618 at
            // progress 0.2 gives min(0.8, 0.618) = 0.618.
            progress = Math.min(1.0F - progress, ((ModalPagesController.PageHolder) holder).getWeight());

            // Walks down from the page just under the top. Each PageHolder at least as wide as the
            // current width is shown and becomes the new width, and a full-width page ends the
            // walk. Example at 0.618: a 0.618 page is shown and the walk continues, a 1.0 page is
            // shown and the walk stops, and a 0.5 page is left as it was.
            for(int i = this.getPageCount() - 2; i >= 0; --i) {
                PagesController.PageHolder next = this.getPageHolder(i);
                if(next instanceof ModalPagesController.PageHolder) {
                    float weight = ((ModalPagesController.PageHolder) next).getWeight();
                    if(Float.compare(weight, progress) >= 0) {
                        next.getContentView().setVisibility(View.VISIBLE);
                        if(Float.compare(1.0F, weight) == 0) {
                            break;
                        }

                        progress = weight;
                    }
                }
            }

        }
    }

    /**
     * Only a previous page held in a PageHolder has its shadow shown and faded from alpha 0 to
     * 0.7. goneInvisible runs only once the fade ends, so covered pages stay drawn under the
     * fading shadow. With no page below, nothing happens.
     */
    private void dimBehind(Controller controller) {
        Controller prev = this.getPrevPage(controller);
        if(prev == null) {
            return;
        }

        PagesController.PageHolder holder = this.getPageHolder(prev);
        if(holder != null && holder instanceof ModalPagesController.PageHolder) {
            View behindView = ((ModalPagesController.PageHolder) holder).getShadow();
            behindView.setVisibility(View.VISIBLE);
            UiUtils.fadeView(behindView, 0.0F, 0.7F, UiUtils.getScaledDuration(1), true, new Runnable() {
                @Override
                public void run() {
                    ModalPagesController.this.goneInvisible();
                }
            });
        }
    }

    // Hides the lower pages of the same kind that are fully covered by the top page
    private void goneInvisible() {
        PagesController.PageHolder top = this.getTopPageHolder();
        if(top == null) {
            return;
        }

        // Assumes the top holder is a PageHolder. Only holders of exactly the top one's class are
        // compared, so a full page under a popup stays visible.
        float topW = ((ModalPagesController.PageHolder) top).getWeight();

        for(int i = 0; i < this.getPageCount() - 1; ++i) {
            PagesController.PageHolder next = this.getPageHolder(i);
            if(next instanceof ModalPagesController.PageHolder && next.getClass().equals(top.getClass())) {
                // Example: with a 0.618 half page on top, an earlier 0.618 half page is hidden,
                // but an earlier 1.0 page is not, since it still shows beside the top one.
                if(Float.compare(((ModalPagesController.PageHolder) next).getWeight(), topW) <= 0) {
                    next.getContentView().setVisibility(View.GONE);
                }
            }
        }
    }

    private void brightBehind(Controller controller) {
        float behindWeight = 0.0F;

        // Walks from the controller's own index down to the bottom and shows each PageHolder that
        // is wider than every one already passed. Example with weights 1.0, 0.618, 0.618 from
        // bottom to top: the top 0.618 is shown, the middle 0.618 is not wider and keeps its
        // visibility, and the bottom 1.0 is shown.
        for(int i = this.getPageIndex(controller); i >= 0; --i) {
            PagesController.PageHolder next = this.getPageHolder(this.getPage(i));
            if(next instanceof ModalPagesController.PageHolder) {
                float behind = ((ModalPagesController.PageHolder) next).getWeight();
                if(Float.compare(behind, behindWeight) > 0) {
                    next.getContentView().setVisibility(View.VISIBLE);
                    behindWeight = behind;
                }
            }
        }

        Controller prev = this.getPrevPage(controller);
        if(prev == null) {
            return;
        }

        // Fades the shadow of the page below from 0.7 back to 0, and only then sets it INVISIBLE,
        // which also stops it from taking touches.
        PagesController.PageHolder holder = this.getPageHolder(prev);
        if(holder != null && holder instanceof ModalPagesController.PageHolder) {
            final View behindView = ((ModalPagesController.PageHolder) holder).getShadow();
            UiUtils.fadeView(behindView, 0.7F, 0.0F, UiUtils.getScaledDuration(1), false, new Runnable() {
                @Override
                public void run() {
                    behindView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Behaves exactly as a PageHolder; only its class selects the floating rules in
     * newPageAnimation, canDragBack, dragVisible and goneInvisible.
     */
    private class FloatingHolder extends ModalPagesController.PageHolder {
        public FloatingHolder(ManagedContextBase context, Controller controller, float weight) {
            super(context, controller, weight);
        }

    }

    /**
     * Places the page at the bottom of a full-screen frame, derives its weight from the page's
     * measured height rather than from the given value, and consumes no key events.
     */
    private class PopupHolder extends ModalPagesController.PageHolder {
        public PopupHolder(ManagedContextBase context, Controller controller, float weight, ViewGroup.LayoutParams frontLp) {
            super(context, controller, weight);
            this.mWeight = weight;
            // The base constructor already put the page view and shadow into its own frame.
            // Emptying that frame frees both to be added to the new one, since a view can have
            // only one parent.
            this.mContentView.removeAllViews();
            this.mContentView = new FrameLayout(this.getContext()) {
                // Measures once to learn the page height, sets the weight to page height divided
                // by screen height capped at 1, and pushes the page down by the remaining screen
                // height. It then measures again with the new margins. Example: a 1920 px screen
                // and a 960 px page give weight 0.5 and a top margin of 960 px before the 8 dp
                // adjustment.
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
                    int frontHeight = PopupHolder.this.getPageView().getMeasuredHeight();
                    PopupHolder.this.mWeight = Math.min(1.0F, (float)frontHeight / (float)screenHeight);
                    LayoutParams lp = (LayoutParams)PopupHolder.this.getPageView().getLayoutParams();
                    // Clamped at 0 for a page taller than the screen.
                    int marginTop = Math.max(0, screenHeight - frontHeight);
                    int margin = 0;
                    // A popup shorter than the screen gets 8 dp margins at left, right and bottom.
                    // Its top margin shrinks by the same amount, so the page moves up and keeps
                    // its bottom margin.
                    if(PopupHolder.this.mWeight < 1.0F) {
                        margin = UiUtils.dip2px(this.getContext(), 8.0F);
                        marginTop -= margin;
                    }

                    // The margins are rewritten only when the top margin differs from the current
                    // one.
                    if(lp.topMargin != marginTop) {
                        lp.setMargins(margin, marginTop, margin, margin);
                    }

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    // When the width changes while this popup is on top, the page below is dimmed
                    // again.
                    if(w != oldw) {
                        PagesController.PageHolder top = ModalPagesController.this.getTopPageHolder();
                        if(top == PopupHolder.this) {
                            PopupHolder.this.getModalPagesController().dimBehind(PopupHolder.this.getPage());
                        }
                    }

                }
            };
            this.mContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if(frontLp != null) {
                // The popup sits at the bottom of the frame.
                this.mContentView.addView(this.getPageView(), new FrameLayout.LayoutParams(frontLp.width, frontLp.height, Gravity.BOTTOM));
            } else {
                this.mContentView.addView(this.getPageView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
            }

            this.mContentView.addView(this.getShadow(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.setContentView(this.mContentView);
            // Waits for layout, because the height comparison below needs measured sizes.
            UiUtils.runAfterLayout(this.mContentView, new Runnable() {
                public void run() {
                    // A tap on the area above the popup brings the first page of a different weight (or home) to top
                    if(PopupHolder.this.getPageView().getMeasuredHeight() < PopupHolder.this.mContentView.getMeasuredHeight()) {
                        PopupHolder.this.mContentView.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                // Searching from the top, the first page whose weight differs from
                                // this one is brought to top; if none exists, home is. Every event
                                // is consumed.
                                if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                                    for(int i = ModalPagesController.this.getPageCount() - 1; i >= 0; --i) {
                                        PagesController.PageHolder holder = ModalPagesController.this.getPageHolder(i);
                                        if(Float.compare(((ModalPagesController.PageHolder) holder).getWeight(), PopupHolder.this.mWeight) != 0) {
                                            ModalPagesController.this.bringPageToTopSmoothly(holder.getPage(), null);
                                            return true;
                                        }
                                    }

                                    ModalPagesController.this.bringHomeToTopSmoothly(null);
                                }

                                return true;
                            }
                        });
                    }

                }
            });
        }

        /**
         * Unlike PageHolder, a popup consumes no key events.
         */
        protected boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        protected boolean onKeyUp(int keyCode, KeyEvent event) {
            return false;
        }
    }

    private class PageHolder extends  PagesController.PageHolder {
        /**
         * Share of the screen the page takes: 1.0 for full pages, 0.618 for half pages on HD, and
         * for popups the share of screen height measured in onMeasure.
         */
        protected float mWeight;
        /**
         * Frame holding the page view with the shadow above it; PopupHolder replaces it with a
         * frame of its own.
         */
        protected FrameLayout mContentView;
        private final View mShadowView;

        public PageHolder(ManagedContextBase context, Controller controller, float weight) {
            super(context, controller);
            this.mWeight = weight;
            this.mContentView = new FrameLayout(this.getContext()) {
                // Indents the page from the left by ReaderUi.getHalfPagePadding for this weight
                // and the screen width. The page then sits to the right, and the area to its left
                // belongs to the frame itself.
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
                    int horizontalMargin = ReaderUi.getHalfPagePadding(this.getContext(), screenWidth, PageHolder.this.mWeight);
                    LayoutParams lp = (LayoutParams)PageHolder.this.getPageView().getLayoutParams();
                    if(lp.leftMargin != horizontalMargin) {
                        lp.setMargins(horizontalMargin, 0, 0, 0);
                    }

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    // Re-dims the page below when the width changes while this holder is on top.
                    if(w != oldw) {
                        PagesController.PageHolder top = ModalPagesController.this.getTopPageHolder();
                        if(top == PageHolder.this) {
                            PageHolder.this.getModalPagesController().dimBehind(PageHolder.this.getPage());
                        }
                    }

                }
            };
            this.mContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The page view is added before the shadow, so the shadow draws over it.
            this.mContentView.addView(this.getPageView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // A page lies over the one beneath: one whose layout gives no background gets an opaque one.
            if (this.getPageView().getBackground() == null) this.getPageView().setBackgroundColor(Color.WHITE);
            this.mShadowView = new View(this.getContext());
            this.mShadowView.setBackgroundColor(Color.BLACK);
            // Starts INVISIBLE. Clickable while disabled, so when shown it consumes touches
            // instead of passing them to the dimmed page beneath.
            this.mShadowView.setVisibility(View.INVISIBLE);
            this.mShadowView.setEnabled(false);
            this.mShadowView.setClickable(true);
            this.mContentView.addView(this.mShadowView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.setContentView(this.mContentView);
            // Only pages narrower than full width act on taps beside them.
            if(Float.compare(this.mWeight, 1.0F) < 0) {
                // A tap on the uncovered area brings the first page of a different weight (or home) to top
                this.mContentView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                            // Every holder is cast to PageHolder. The top holder, which has equal
                            // weight when it is this page, is passed over.
                            for(int i = ModalPagesController.this.getPageCount() - 1; i >= 0; --i) {
                                PagesController.PageHolder holder = ModalPagesController.this.getPageHolder(i);
                                if(Float.compare(((PageHolder) holder).getWeight(), PageHolder.this.mWeight) != 0) {
                                    ModalPagesController.this.bringPageToTopSmoothly(holder.getPage(), null);
                                    return true;
                                }
                            }

                            ModalPagesController.this.bringHomeToTopSmoothly(null);
                        }

                        return true;
                    }
                });
            } else {
                // A full page takes the touches its own views leave, as the shadow does, so none reaches what lies beneath.
                this.mContentView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }

        }

        public final float getWeight() {
            return this.mWeight;
        }

        public final View getShadow() {
            return this.mShadowView;
        }

        /**
         * Empties the frame, so the page view and shadow no longer have it as their parent once
         * the page is detached.
         */
        protected void onDetachFromStub() {
            super.onDetachFromStub();
            this.mContentView.removeAllViews();
        }

        protected boolean onKeyDown(int keyCode, KeyEvent event) {
            // Consumes every key except back and volume up/down, which pass on.
            return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
        }

        /**
         * Mirrors onKeyDown, so key down and key up are consumed alike.
         */
        protected boolean onKeyUp(int keyCode, KeyEvent event) {
            return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
        }

        /**
         * Gives the anonymous frames access to the outer controller's private dimBehind.
         */
        final ModalPagesController getModalPagesController() {
            return ModalPagesController.this;
        }
    }
}
