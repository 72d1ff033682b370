package com.evlerio.reader.common.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A controller whose content can be covered by popups: each popup is a sub-controller whose
 * view is shown in a frame over the content (the latest on top). Back and detach requests of the
 * top popup dismiss it.
 */
public class PopupsController extends Controller {
    private static final int DIM_COLOR = Color.argb(0x66, 0, 0, 0);

    private final FrameLayout mRootView;
    private final DkDecorView mPopupWindow;
    private final LinkedList<PopupFrame> mPopups = new LinkedList<>();
    private View mBodyView = null;

    private static class PopupFrame {
        final Controller mController;
        final FrameLayout mFrame;

        PopupFrame(Controller controller, FrameLayout frame) {
            mController = controller;
            mFrame = frame;
        }
    }

    public PopupsController(ManagedContextBase context) {
        super(context);
        mRootView = new FrameLayout(getContext());
        mPopupWindow = new DkDecorView(getContext());
        mPopupWindow.setVisibility(View.GONE);
        mRootView.addView(mPopupWindow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(mRootView);
    }

    /**
     * The given view becomes the body under the popups.
     */
    @Override
    public void setContentView(View view) {
        if (mBodyView != null) {
            mRootView.removeView(mBodyView);
        }
        mBodyView = view;
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            mRootView.addView(view, 0, lp);
        }
    }

    /**
     * The layer the popups are shown in.
     */
    public DkDecorView getPopupWindow() {
        return mPopupWindow;
    }

    public boolean showPopup(Controller controller) {
        return showPopup(controller, Gravity.FILL, 0);
    }

    /**
     * Shows the controller as a popup placed by the gravity in the popup layer; a non-zero dim
     * darkens what lies under it. Touches outside the popup don't reach the views under it.
     */
    public boolean showPopup(Controller controller, int gravity, int dim) {
        if (controller == null || isPopup(controller) || controller.getContentView() == null) {
            return false;
        }
        final FrameLayout frame = new FrameLayout(getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        frame.setClickable(true);
        if (dim != 0) {
            frame.setBackgroundColor(DIM_COLOR);
        }
        final View view = controller.getContentView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        final ViewGroup.LayoutParams viewLp = view.getLayoutParams();
        final FrameLayout.LayoutParams lp;
        if (gravity == Gravity.FILL || viewLp == null) {
            lp = new FrameLayout.LayoutParams(
                    viewLp == null ? ViewGroup.LayoutParams.MATCH_PARENT : viewLp.width,
                    viewLp == null ? ViewGroup.LayoutParams.MATCH_PARENT : viewLp.height, gravity);
        } else {
            lp = new FrameLayout.LayoutParams(viewLp.width, viewLp.height, gravity);
        }
        frame.addView(view, lp);
        mPopupWindow.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPopupWindow.setVisibility(View.VISIBLE);
        mPopups.add(new PopupFrame(controller, frame));
        addSubController(controller);
        activate(controller);
        return true;
    }

    public boolean showPopupSmoothly(Controller controller, final Runnable done) {
        final boolean shown = showPopup(controller);
        if (done != null) {
            mRootView.post(done);
        }
        return shown;
    }

    public boolean dismissPopup(Controller controller) {
        PopupFrame found = null;
        for (PopupFrame popup : mPopups) {
            if (popup.mController == controller) {
                found = popup;
                break;
            }
        }
        if (found == null) {
            return false;
        }
        mPopups.remove(found);
        deactivate(controller);
        removeSubController(controller);
        found.mFrame.removeAllViews();
        mPopupWindow.removeView(found.mFrame);
        if (mPopups.isEmpty()) {
            mPopupWindow.setVisibility(View.GONE);
        }
        return true;
    }

    public void dismissAllPopups() {
        while (!mPopups.isEmpty()) {
            dismissPopup(mPopups.getLast().mController);
        }
    }

    public int getPopupCount() {
        return mPopups.size();
    }

    public Controller getTopPopup() {
        return mPopups.isEmpty() ? null : mPopups.getLast().mController;
    }

    public boolean isPopup(Controller controller) {
        for (PopupFrame popup : mPopups) {
            if (popup.mController == controller) {
                return true;
            }
        }
        return false;
    }

    public List<Controller> getPopups() {
        final ArrayList<Controller> list = new ArrayList<>();
        for (PopupFrame popup : mPopups) {
            list.add(popup.mController);
        }
        return list;
    }

    /**
     * The top popup takes back first; when it has nothing to go back to, it is dismissed.
     */
    @Override
    protected boolean onBack() {
        final Controller top = getTopPopup();
        if (top != null) {
            top.requestBack();
            return true;
        }
        return super.onBack();
    }

    @Override
    protected boolean onRequestDetach(Controller controller) {
        if (isPopup(controller)) {
            return dismissPopup(controller);
        }
        return super.onRequestDetach(controller);
    }
}
