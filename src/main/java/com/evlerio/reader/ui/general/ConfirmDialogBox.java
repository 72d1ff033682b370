/*
 * Builds a confirm dialog with up to three buttons (OK, No, Cancel) and reports clicks to
 * whichever listener was passed to open(). The OK and Cancel labels are only stored by their
 * setters and turned into buttons in show(), while setNoLabel adds its button at once.
 * onButtonClicked matches the clicked index against the stored button indices, runs the matching
 * subclass hook, notifies the listeners and closes the dialog. Cancel goes through cancel();
 * onCancel notifies the listeners and then clears all three.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;

import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.app.OkDialog;
import com.evlerio.core.app.OkNoCancelDialog;
import com.evlerio.readercore.R;

public class ConfirmDialogBox extends CommonDialogBox implements OkDialog, OkCancelDialog, OkNoCancelDialog {
    /**
     * Index of the OK button; -1 means show() has not added one, so no click index matches it yet.
     */
    private int mOkIndex = -1;
    /**
     * A resource id and a text form of the OK label; show() uses the id when both are set, and -1
     * or null means none was given.
     */
    private int mOkResId = -1;
    private String mOkLabel = null;

    /**
     * The No button is added as soon as setNoLabel is called, so its index is fixed before show()
     * appends Cancel and OK.
     */
    private int mNoIndex = -1;

    private int mCancelIndex = -1;
    private int mCancelResId = -1;
    private String mCancelLabel = null;

    /**
     * Each open() overload sets only its own listener; onCancel resets all three to null.
     */
    private OnOkListener mOnOkListener = null;
    private OnOkCancelListener mOnOkCancelListener = null;
    private OnOkNoCancelListener mOnOkNoCancelListener = null;

    public ConfirmDialogBox(Context context) {
        super(context);
    }

    public final void setOkLabel(int labelId) {
        mOkResId = labelId;
    }

    public final void setOkLabel(String labelText) {
        mOkLabel = labelText;
    }

    public final void setNoLabel(int labelId) {
        setNoLabel(labelId, getContext().getResources().getColor(R.color.general__shared__c6));
    }

    public final void setNoLabel(int labelId, int textColor) {
        mNoIndex = addButtonView(getContext().getString(labelId), textColor);

    }

    public final void setNoLabel(String labelText) {
        mNoIndex = addButtonView(labelText, (getContext().getResources().getColor(R.color.general__shared__c6)));
    }

    public final void setCancelLabel(int labelId) {
        mCancelResId = labelId;
    }

    public final void setCancelLabel(String labelText) {
        mCancelLabel = labelText;
    }

    @Override
    public void open(OnOkListener listener) {
        if (isOpened()) {
            return;
        }

        // In OK-only mode neither back nor an outside touch cancels, so the dialog is closed only
        // through its buttons.
        super.setCancelOnBack(false);
        super.setCancelOnTouchOutside(false);

        mOnOkListener = listener;

        show();
    }

    @Override
    public void open(OnOkCancelListener listener) {
        if (isOpened()) {
            return;
        }

        // Back may cancel in this mode, but an outside touch still does not.
        super.setCancelOnBack(true);
        super.setCancelOnTouchOutside(false);
        mOnOkCancelListener = listener;

        show();
    }

    @Override
    public void open(OnOkNoCancelListener listener) {
        if (isOpened()) {
            return;
        }

        // The back and touch-outside settings are left as they were before this call.
        mOnOkNoCancelListener = listener;

        show();
    }

    @Override
    protected void onButtonClicked(int index) {
        // Clicks that arrive after the dialog has stopped showing are dropped, so they don't
        // notify again.
        if (!isShowing()) {
            return;
        }

        // For OK and No, the subclass hook runs first, then the listeners, and dismiss comes last.
        if (index == mOkIndex) {
            onOk();
            notifyOk();
            dismiss();
        } else if (index == mNoIndex) {
            onNo();
            notifyNo();
            dismiss();
        } else if (index == mCancelIndex) {
            cancel();
        }
    }

    @Override
    protected void onCancel() {
        // Listeners are told before the superclass handling runs, and then all are dropped so that
        // a later open() starts with no old callback.
        notifyCancel();

        super.onCancel();

        mOnOkListener = null;
        mOnOkCancelListener = null;
        mOnOkNoCancelListener = null;
    }

    @Override
    public void show() {
        // Cancel is added before OK, so it gets the lower index. A resource id wins over text:
        // calling setCancelLabel(id) and setCancelLabel("x") shows the resource string.
        if (-1 != mCancelResId) {
            mCancelIndex = addButtonView(getContext().getString(mCancelResId), getContext()
                    .getResources().getColor(R.color.general__shared__c6));
        } else if (null != mCancelLabel) {
            mCancelIndex = addButtonView(mCancelLabel,
                    getContext().getResources().getColor(R.color.general__shared__c6));
        }

        // OK is drawn in color c1, while Cancel and No use c6.
        if (-1 != mOkResId) {
            mOkIndex = addButtonView(getContext().getString(mOkResId),
                    getContext().getResources().getColor(R.color.general__shared__c1));
        } else if (null != mOkLabel) {
            mOkIndex = addButtonView(mOkLabel, getContext().getResources().getColor(R.color.general__shared__c1));
        }

        super.show();
    }

    private void notifyOk() {
        // Every listener that is not null gets onOk.
        if (null != mOnOkListener) {
            mOnOkListener.onOk(this);
        }
        if (null != mOnOkCancelListener) {
            mOnOkCancelListener.onOk(this);
        }
        if (null != mOnOkNoCancelListener) {
            mOnOkNoCancelListener.onOk(this);
        }
    }

    private void notifyNo() {
        if (null != mOnOkNoCancelListener) {
            mOnOkNoCancelListener.onNo(this);
        }
    }

    private void notifyCancel() {
        if (null != mOnOkCancelListener) {
            mOnOkCancelListener.onCancel(this);
        }
        if (null != mOnOkNoCancelListener) {
            mOnOkNoCancelListener.onCancel(this);
        }
    }

    /**
     * Lets subclasses find the OK button; returns -1 until show() has added it.
     */
    protected int getOkIndex() {
        return mOkIndex;
    }

    /**
     * Empty hooks for subclasses; they run before the listeners are notified.
     */
    protected void onOk() {
    }

    protected void onNo() {
    }

}
