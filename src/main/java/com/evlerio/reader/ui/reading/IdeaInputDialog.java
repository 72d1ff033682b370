/*
 * A dialog for writing or editing a reading note (an "idea") about a sample passage, and returning
 * it through addIdeaListener. The constructor wires up every view: a background tap that cancels,
 * an optional public/private toggle saved to personal prefs, two send buttons that swap depending
 * on whether the text is wider than the field, and a long-press paste bubble driven by a Timer.
 * cancel() compares the current text with the initial text and either asks for confirmation or
 * reports cancel to the listener. show() logs a view event and focuses the field.
 */
package com.evlerio.reader.ui.reading;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class IdeaInputDialog extends CancelableDialogBox {
    private final boolean mIsAdd;
    private final String mDefaultText;
    private final String mFrom;
    /**
     * Holds the measured pixel width of the edit field, not a character count. It stays 0 until
     * layout runs, and while it is 0 the overflow check in afterTextChanged is skipped.
     */
    private int mEditTextLength = 0;
    protected final EditText mEditText;
    private TextView mCtrView;
    private FrameLayout mCtrContainer;
    /**
     * The note's current visibility. It is forced to false whenever the toggle is hidden, so such
     * notes are sent as private.
     */
    private boolean mPublic;
    /**
     * The pending long-press timer, or null when no press is being timed.
     */
    private Timer mTimer;
    private float mStartX, mStartY;
    /**
     * The last root-minus-content height, kept so onGlobalLayout can detect large jumps between
     * layouts.
     */
    private int mHeightDiff = 0;


    public IdeaInputDialog(Context context,
                           String hint,
                           String sample,
                           String initialIdea,
                           boolean privacySwitchOn,
                           boolean initialVisibility,
                           boolean compact,
                           boolean allowEmpty,
                           String from,
                           final addIdeaListener listener) {
        super(context);
        mDefaultText = initialIdea;
        mFrom = from;
        // True when no initial idea was given. It is logged as "in" = 1 or 0 on the toggle, the
        // send views and the view event.
        mIsAdd = TextUtils.isEmpty(initialIdea);

        setContentView(R.layout.reading__idea_input_view);
        setResizeForSoftInput(true);

        findViewById(R.id.reading__idea_input_view__background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Compact mode hides the anchor and the status views. It also hides the visibility toggle,
        // through the condition below.
        if (compact) {
            findViewById(R.id.reading__idea_input_view__anchor).setVisibility(View.GONE);
            findViewById(R.id.reading__idea_input_view__status).setVisibility(View.GONE);
        }

        // Set sample sentence.
        final TextView sampleView = (TextView) findViewById(R.id.reading__idea_input_view__sample);
        if (!TextUtils.isEmpty(sample)) {
            sampleView.setText(String.format(getContext().getResources().getString(
                    R.string.reading__idea_input_view__ref), sample));
        }

        final View visibility = findViewById(R.id.reading__idea_input_view__visibility);
        // The toggle appears only when the privacy switch is on and the dialog is not compact.
        if (privacySwitchOn && !compact) {
            mPublic = initialVisibility;
            final TextView textView = (TextView) visibility.findViewById(R.id.reading__idea_input_view__visibility_text);
            final ImageView imageView = (ImageView) visibility.findViewById(R.id.reading__idea_input_view__visibility_pic);
            AutoLogManager.get().addExtraInfoToView("fr", mFrom, visibility);
            AutoLogManager.get().addExtraInfoToView("in", String.valueOf(mIsAdd ? 1 : 0), visibility);
            refreshVisibilityView(textView, imageView);
            visibility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPublic = !mPublic;
                    AutoLogManager.get().addExtraInfoToView("op",
                            mPublic ? "s" : "us",
                            visibility);
                    refreshVisibilityView(textView, imageView);
                    // Each tap writes the new choice to personal prefs at once, before any send.
                    PersonalPrefs.get().setReadingNotePrivacy(mPublic);
                }
            });
        } else {
            mPublic = false;
            visibility.setVisibility(View.GONE);
        }

        // Initialize the idea.
        mEditText = (EditText) findViewById(R.id.reading__idea_input_view__edittext);
        mEditText.setText(initialIdea);
        // Puts the cursor after the initial text.
        mEditText.setSelection(initialIdea.length());

        // The hint is chosen in this order: the explicit hint, then the ReadingFeature hint if the
        // context provides that feature, then the fixed string resource.
        if (!TextUtils.isEmpty(hint)) {
            mEditText.setHint(hint);
        } else {
            final ReadingFeature feature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
            if (feature != null) {
                mEditText.setHint(feature.getIdeaHint());
            } else {
                mEditText.setHint(R.string.reading__reading_menu_bottom_view__idea_editor_hint);
            }
        }

        // Get edittext length after view layout.
        UiUtils.runAfterLayout(mEditText, new Runnable() {
            @Override
            public void run() {
                mEditTextLength = mEditText.getMeasuredWidth();
            }
        });

        final View sendText = findViewById(R.id.reading__idea_input_view__send);
        final View.OnClickListener sendClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mEditText.getText().toString();
                // Blank or whitespace-only text is rejected unless allowEmpty is true and the note
                // is private. For example, "  " with allowEmpty true and mPublic true shows the
                // toast. With mPublic false, the listener gets "" and the dialog closes.
                if (TextUtils.isEmpty(text.trim()) && (!allowEmpty || mPublic)) {
                    DkToast.makeText(
                            getContext(),
                            R.string.reading__idea_input_view__empty,
                            0).show();
                } else {
                    if (listener != null) {
                        listener.addNote(text.trim(), mPublic);
                    }
                    // Closes directly, so cancel()'s unsaved-text prompt is skipped.
                    dismiss();
                }
            }
        };
        AutoLogManager.get().addExtraInfoToView("fr", mFrom, sendText);
        AutoLogManager.get().addExtraInfoToView("in", String.valueOf(mIsAdd ? 1 : 0), sendText);
        sendText.setOnClickListener(sendClickListener);


        // The second line holds a character count and a second send button. It replaces the inline
        // send button once the text overflows the field.
        final View secondLineView = findViewById(R.id.reading__idea_input_view__second_line);
        final TextView count = (TextView) findViewById(R.id.reading__idea_input_view__count);
        final View secondSendView = findViewById(R.id.reading__idea_input_view__second_send);
        AutoLogManager.get().addExtraInfoToView("fr", mFrom, secondSendView);
        AutoLogManager.get().addExtraInfoToView("in", String.valueOf(mIsAdd ? 1 : 0), secondSendView);
        secondSendView.setOnClickListener(sendClickListener);


        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the rendered width of the whole text with the field width. For example,
                // with a 600px field and text measuring 650px, the second line shows, the top send
                // hides, and count shows the character length.
                if (mEditTextLength != 0
                        && mEditText.getPaint().measureText(mEditText.getText().toString()) > mEditTextLength) {
                    secondLineView.setVisibility(View.VISIBLE);
                    sendText.setVisibility(View.GONE);
                    count.setText(String.valueOf(mEditText.length()));
                } else {
                    secondLineView.setVisibility(View.GONE);
                    sendText.setVisibility(View.VISIBLE);
                }

            }
        });

        mCtrView = (TextView) findViewById(R.id.reading__idea_input_view__ctr);
        mCtrContainer = (FrameLayout) findViewById(R.id.reading__idea_input_view__ctr_container);
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent ev) {

                // Long-press detection works like this: DOWN starts a 200 ms timer, and moving
                // more than 10 px, lifting or cancelling stops it. If the timer fires, the paste
                // bubble is placed at the touch point and its container is shown.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = ev.getX();
                        mStartY = ev.getY();

                        mTimer = new Timer();

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                Runnable uiTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCtrView.getLayoutParams();
                                        // The bubble is placed at the touch x, 60dp above the
                                        // touch y, as margins inside its FrameLayout container.
                                        params.setMargins((int) mStartX, (int) (mStartY - UiUtils.dip2px(context, 60.0f)), 0, 0);
                                        mCtrView.setLayoutParams(params);

                                        mCtrContainer.setVisibility(View.VISIBLE);
                                    }
                                };
                                // The TimerTask runs on the Timer's own thread, so the view
                                // changes are handed to MainThread.run.
                                MainThread.run(uiTask);
                            }
                        };
                        mTimer.schedule(task, 200);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Uses straight-line distance. A move of (6, 8) is exactly 10 and keeps
                        // the timer, while (6, 9) is about 10.8 and cancels it.
                        if (Math.sqrt(
                                (ev.getX() - mStartX) * (ev.getX() - mStartX) +
                                        (ev.getY() - mStartY) * (ev.getY() - mStartY)) > 10) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves normal EditText touch handling, such as cursor placement
                // and selection, intact.
                return false;
            }
        });

        // Pasting hides the bubble, then inserts the first clipboard item, coerced to text, at the
        // selection start. It does nothing if there is no clipboard service, no clip, or no text.
        mCtrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCtrContainer.setVisibility(View.GONE);
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb == null) {
                    return;
                }
                ClipData clipData = cmb.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null) {
                        CharSequence text = item.coerceToText(context);
                        if (text != null) {
                            int selectionStart = mEditText.getSelectionStart();
                            mEditText.getText().insert(selectionStart, text);
                        }
                    }
                }
            }
        });

        // A tap anywhere in the container outside the bubble just dismisses it.
        mCtrContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCtrContainer.setVisibility(View.GONE);
            }
        });

        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the content root hide the paste label if it is showing.
                if (mCtrView.getVisibility() == View.VISIBLE && v.getId() != R.id.reading__idea_input_view__ctr) {
                    mCtrView.setVisibility(View.GONE);
                }
            }
        });

        getContentView().getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The gap between the root and content heights changes when the window
                        // resizes for the soft keyboard. A change of more than 100 px between
                        // layouts, such as 0 to 800, hides an open paste bubble.
                        int heightDiff = getContentView().getRootView().getHeight() - getContentView().getHeight();
                        if (Math.abs(heightDiff - mHeightDiff) > 100 && mCtrContainer.getVisibility() == View.VISIBLE) {
                            mCtrContainer.setVisibility(View.GONE);
                        }
                        mHeightDiff = heightDiff;
                    }
                });


        // Kept for cancel(), which is the only place that calls listener.cancel().
        mListener = listener;

        // Posting defers the keyboard request until the field's view queue runs.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                ReaderUi.requestVirtualKeyboard(getContext(), mEditText);
            }
        });
    }

    /**
     * Keeps the label and the lock icon in step with mPublic.
     */
    private void refreshVisibilityView(TextView textView, ImageView imageView) {
        textView.setText(getContext().getResources().getString(
                mPublic ? R.string.reading__idea_input_view__public :
                        R.string.reading__idea_input_view__private));
        imageView.setImageResource(
                mPublic ? R.drawable.reading__idea_input_view__unlocked :
                        R.drawable.reading__idea_input_view__locked);
    }

    /**
     * OK closes this dialog and discards the edit without calling the listener. No or cancel only
     * closes the prompt, leaving the editor open.
     */
    private void setAlertDialog() {
        ConfirmDialogBox alertDialog = new ConfirmDialogBox(getContext()) {

            @Override
            protected void onOk() {
                super.onOk();
                IdeaInputDialog.this.dismiss();
            }

            @Override
            protected void onNo() {
                super.onNo();
            }

            @Override
            protected void onCancel() {
                super.onCancel();
            }
        };
        alertDialog.setTitle(R.string.reading__add_note_view__alert_unsave_note);
        alertDialog.setOkLabel(R.string.reading__add_note_view__alert_yes);
        alertDialog.setCancelLabel(R.string.reading__add_note_view__alert_no);
        alertDialog.show();
    }

    private addIdeaListener mListener = null;

    /**
     * addNote receives the trimmed text and the chosen visibility. cancel is called only when the
     * dialog closes with its text unchanged.
     */
    public interface addIdeaListener {
        public void addNote(String text, boolean isPublic);

        public void cancel();
    }

    @Override
    public void cancel() {
        // Any difference from the initial text, including whitespace, triggers the prompt. The
        // keyboard is hidden first so it does not stay up behind the prompt.
        if (!mEditText.getText().toString().equals(mDefaultText)) {
            if (mEditText.isFocused()) {
                ReaderUi.hideVirtualKeyboard(getContext(), mEditText);
            }
            setAlertDialog();
        } else {
            if (mListener != null) {
                mListener.cancel();
            }
            dismiss();
        }
    }

    @Override
    public void show() {
        // Logs the same "fr"/"in" extras as the buttons, then focuses the field and shows the
        // keyboard.
        super.show();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("fr", mFrom);
        extra.put("in", String.valueOf(mIsAdd ? 1 : 0));
        AutoLogManager.get().onView(getContentView(), extra);

        UiUtils.focusAndShowSoftInput(mEditText);
    }

    @Override
    protected boolean onBack() {
        // Back goes through the same unsaved-text check as a background tap, and returning true
        // consumes the key.
        cancel();
        return true;
    }
}
