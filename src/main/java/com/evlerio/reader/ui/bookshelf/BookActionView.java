package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.readercore.R;

/**
 * A book's action button: a text button for the action (read, download, its progress...) and a
 * check box for the editing state.
 */
public class BookActionView extends FrameLayout {
    protected final TextView mTextBtn;
    protected final CheckBox mCheckBox;
    protected BookActionAssistant.BookAction mAction = BookActionAssistant.BookAction.READ;
    protected float mTransition = 0f;

    public BookActionView(Context context) {
        this(context, null);
    }

    public BookActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(layoutResourceId(), this, true);
        mTextBtn = (TextView) findViewById(R.id.general__book_action_view__text);
        mCheckBox = (CheckBox) findViewById(R.id.general__book_action_view__check);
        mCheckBox.setClickable(false);
    }

    protected int layoutResourceId() {
        return R.layout.general__book_action_view;
    }

    public BookActionAssistant.BookAction getAction() {
        return mAction;
    }

    public float getTransferPercentage() {
        return mTransition;
    }

    public void setAction(BookActionAssistant.BookAction action) {
        setAction(action, 0f, false);
    }

    public void setAction(BookActionAssistant.BookAction action, float transition) {
        setAction(action, transition, false);
    }

    public void setAction(BookActionAssistant.BookAction action, boolean checked) {
        setAction(action, 0f, checked);
    }

    protected void setAction(BookActionAssistant.BookAction action, float transition, boolean checked) {
        mTransition = transition;
        switch (action) {
            case DOWNLOAD:
                mTextBtn.setText(R.string.bookshelf__book_action_view__download);
                break;
            case GIFI:
                mTextBtn.setText(R.string.personal__read_history__add_bookshelf);
                break;
            case DOWNLOADING:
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
            default:
                break;
        }
        mAction = action;
        setEnabled(checkEnable());
        setClickable(checkEnable());
        mTextBtn.setVisibility(isShowTextBtn() ? View.VISIBLE : View.INVISIBLE);
        mCheckBox.setVisibility(isShowCheckBox() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows a transfer's progress (0 to 1), or that it is paused.
     */
    public void refreshViewWhenScheduleChanged(float transition, boolean paused) {
        mTransition = transition;
        if (paused) {
            mTextBtn.setText(R.string.bookshelf__book_action_view__download_paused);
        } else {
            mTextBtn.setText(getContext().getString(R.string.bookshelf__book_action_view__downloading_percent,
                    Math.round(Math.max(0f, Math.min(1f, transition)) * 100)));
        }
    }

    /**
     * Progress and connecting states are not tappable; every other state is.
     */
    protected boolean checkEnable() {
        return mAction != BookActionAssistant.BookAction.DOWNLOADING
                && mAction != BookActionAssistant.BookAction.UPLOADING
                && mAction != BookActionAssistant.BookAction.CONNECTING;
    }

    protected boolean isShowTextBtn() {
        return mAction != BookActionAssistant.BookAction.EDIT;
    }

    protected boolean isShowCheckBox() {
        return mAction == BookActionAssistant.BookAction.EDIT;
    }
}
