/*
 * Shows the action button of a bookshelf item on e-ink screens, using the e-ink layout. setAction
 * maps each BookActionAssistant.BookAction to a button label, a progress refresh or a checkbox
 * state. It then stores the action and derives enabled, clickable and visibility flags from it.
 * checkEnable widens the base rule so that CONNECTING stays enabled.
 */
package com.evlerio.einkreader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evlerio.reader.ui.bookshelf.BookActionAssistant;
import com.evlerio.reader.ui.bookshelf.BookActionView;

public class EInkBookActionView extends BookActionView {

    /**
     * All constructors lead to the three-argument one, with null attributes and default style 0.
     */
    public EInkBookActionView(Context context) {
        this(context, null);
    }

    public EInkBookActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EInkBookActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int layoutResourceId() {
        return R.layout.general__book_action_view;
    }

    @Override
    protected void setAction(BookActionAssistant.BookAction action, float transition, boolean checked) {
        switch (action) {
            case DOWNLOAD:
                // DOWNLOAD and GIFI share the same add-to-shelf label.
                mTextBtn.setText(R.string.personal__read_history__add_bookshelf);
                break;
            case DOWNLOADING:
                // Download progress is drawn by refreshViewWhenScheduleChanged; the boolean marks
                // the paused state (false while downloading, true when paused).
                refreshViewWhenScheduleChanged(transition, false);
                break;
            case DOWNLOAD_PAUSED:
                refreshViewWhenScheduleChanged(transition, true);
                break;
            case DOWNLOAD_FAILED:
                mTextBtn.setText(R.string.bookshelf__shared__retry_download);
                break;
            case READ:
                mTextBtn.setText(R.string.bookshelf__book_action_view__read);
                break;
            case LISTEN:
                mTextBtn.setText(R.string.bookshelf__book_action_view__listen);
                break;
            case EDIT:
                // EDIT changes only the checkbox and leaves the button text as it was.
                mCheckBox.setChecked(checked);
                break;
            case CAN_UPDATE:
                mTextBtn.setText(R.string.bookshelf__book_action_view__update);
                break;
            case CAN_UPLOAD:
                mTextBtn.setText(R.string.bookshelf__book_action_view__upload);
                break;
            case UPLOADING:
                mTextBtn.setText(R.string.bookshelf__book_action_view__uploading);
                break;
            case UPLOAD_PAUSED:
                mTextBtn.setText(R.string.bookshelf__book_action_view__upload_paused);
                break;
            case UPLOAD_FAILED:
                mTextBtn.setText(R.string.bookshelf__shared__retry_upload);
                break;
            case CONNECTING:
                mTextBtn.setText(R.string.bookshelf__book_action_view__connecting);
                break;
            case GIFI:
                mTextBtn.setText(R.string.personal__read_history__add_bookshelf);
                break;
            default:
                break;
        }
        // mAction must be stored before checkEnable and the visibility checks run, because they
        // read it.
        mAction = action;
        setEnabled(checkEnable());
        setClickable(checkEnable());

        // INVISIBLE rather than GONE keeps the hidden control's space, so the layout does not
        // shift between actions.
        mTextBtn.setVisibility(isShowTextBtn() ? View.VISIBLE : View.INVISIBLE);
        mCheckBox.setVisibility(isShowCheckBox() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected boolean checkEnable() {
        // CONNECTING is enabled whatever the base class decides; every other action follows
        // super.checkEnable.
        return mAction == BookActionAssistant.BookAction.CONNECTING || super.checkEnable();
    }
}
