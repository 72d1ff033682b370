/*
 * Holds the shared behaviour of a multi-line text input that works through a view adapter, so one
 * class drives both a controller page and a dialog. The constructor wires up the editor watcher
 * and the save and cancel clicks. A text given to setFixedPrefixText stays at the start of the
 * editor, guarded by an input filter that onShow installs. setMaxInputLength turns on a
 * remaining-characters counter. Saving shows a progress box, hands the trimmed user text to the
 * save listener, and only closes the view when that listener reports success.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.evlerio.readercore.R;

public class MultiLineTextInputPresenter {

	private final Context mContext;
	private IMultiLineTextInput.OnSaveInputListener mOnSaveInputListener;
	private IMultiLineTextInput.OnInputCancelledListener mOnInputCancelledListener;
	private WaitingDialogBox mSavingProgressDialog;

	private final IMultiLineTextInputView mView;

	/**
	 * -1 means no limit. The watcher only refreshes the counter when the value is positive, and
	 * onShow adds a length filter when it is zero or more.
	 */
	private int mMaxLength = -1;
	private String mFixedPrefixText;
	/**
	 * Set only while the code itself is writing the editor, so the prefix filter lets those writes
	 * through unchanged.
	 */
	private boolean mIsSettingText = false;

	public MultiLineTextInputPresenter(Context context, IMultiLineTextInputView view) {
		mContext = context;
		mView = view;

		mView.getEditor().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mMaxLength > 0) {
					updateRemainedLength();
				}
			}
		});

		// The counter stays hidden until setMaxInputLength makes it visible.
		if (mView.getRemainedLengthView() != null) {
			mView.getRemainedLengthView().setVisibility(View.GONE);
		}

		mView.getSaveButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.getEditor().clearFocus();
				saveInput();
			}
		});

		// Adapters without a cancel button return null here; cancelling then has to come from the
		// host, such as a back press or a box cancel.
		if (mView.getCancelButton() != null) {
			mView.getCancelButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelInput();
				}
			});
		}
	}

	public void onShow() {
		// Places the cursor after any existing text, including the prefix.
		Selection.setSelection(mView.getEditor().getEditableText(),
				mView.getEditor().getEditableText().length());

		if (!TextUtils.isEmpty(mFixedPrefixText)) {
			InputFilter fixedPrefixFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
						int dstart, int dend) {
					if (mIsSettingText) {
						return null;
					}
					// Edits that start inside the prefix are reshaped. If the range lies fully
					// within the prefix, the replaced characters are handed back, so the prefix
					// stays as it was and insertions there are dropped. If the range runs past the
					// prefix, the prefix part is kept and the new text is appended. For example,
					// with prefix "Re: " and text "Re: hi", deleting positions 2 to 6 returns ":
					// ", which leaves "Re: ".
					if (dstart < mFixedPrefixText.length()) {
						if (dend <= mFixedPrefixText.length()) {
							return dest.subSequence(dstart, dend);
						} else {
							return dest.subSequence(dstart, mFixedPrefixText.length()).toString()
									+ source.subSequence(start, end).toString();
						}
					} else {
						return source.subSequence(start, end);
					}
				}
			};
			// The LengthFilter from setMaxInputLength is kept alongside this filter.
			// But setMaxInputLength replaces this filter if called after onShow.
			mView.getEditor().setFilters(mMaxLength >= 0
					? new InputFilter[] { fixedPrefixFilter, new InputFilter.LengthFilter(mMaxLength) }
					: new InputFilter[] { fixedPrefixFilter });
		}
	}

	public void setDescriptionText(String text) {
		if (mView.getDescriptionTextView() != null) {
			mView.getDescriptionTextView().setText(text);
			if (TextUtils.isEmpty(text)) {
				mView.getDescriptionTextView().setVisibility(View.GONE);
			} else {
				mView.getDescriptionTextView().setVisibility(View.VISIBLE);
			}
		}
	}

	public void setDescriptionText(int resId) {
		if (mView.getDescriptionTextView() != null) {
			// Resource id 0 hides the description without changing its text.
			if (resId == 0) {
				mView.getDescriptionTextView().setVisibility(View.GONE);
			} else {
				setDescriptionText(mContext.getResources().getString(resId));
			}
		}
	}

	public void setSaveButtonText(String text) {
		mView.getSaveButtonTextView().setText(text);
	}

	public void setSaveButtonText(int resId) {
		setSaveButtonText(mContext.getResources().getString(resId));
	}

	public void setCancelButtonText(String text) {
		// The guard checks the button and not its label, because the adapters return both or
		// neither.
		if (mView.getCancelButton() != null) {
			mView.getCancelButtonTextView().setText(text);
		}
	}

	public void setCancelButtonText(int resId) {
		setCancelButtonText(mContext.getResources().getString(resId));
	}

	public void setHint(String text) {
		mView.getEditor().setHint(text);
	}

	public void setHint(int resId) {
		mView.getEditor().setHint(resId);
	}

	public void setMaxInputLength(int maxLength) {
		mMaxLength = maxLength;
		// Replaces any filters on the editor, including an installed prefix filter.
		InputFilter[] filters = { new InputFilter.LengthFilter(mMaxLength) };
		mView.getEditor().setFilters(filters);

		if (mView.getRemainedLengthView() != null) {
			mView.getRemainedLengthView().setVisibility(View.VISIBLE);
		}
		// Shows the full limit at once; for example, a limit of 140 with empty text shows 140.
		updateRemainedLength();
	}

	public void setFixedPrefixText(String text) {
		mFixedPrefixText = text;
		// Replaces everything in the editor with just the prefix, so any earlier text is lost;
		// call setUserInputtedText afterwards.
		setEditorText(mFixedPrefixText);
	}

	private void setEditorText(CharSequence text) {
		mIsSettingText = true;
		mView.getEditor().setText(text);
		mIsSettingText = false;
	}

	public void setUserInputtedText(String text) {
		if (!TextUtils.isEmpty(mFixedPrefixText)) {
			setEditorText(mFixedPrefixText + text);
		} else {
			setEditorText(text);
		}
	}

	public String getUserInputtedText() {
		String text = mView.getEditor().getEditableText().toString();
		if (!TextUtils.isEmpty(mFixedPrefixText)) {
			// The prefix is cut by its length alone; the prefix filter keeps it at the start, so
			// the cut removes exactly it.
			text = text.substring(mFixedPrefixText.length());
		}
		text = text.trim();
		return text;
	}

	public void setOnSaveInputListener(IMultiLineTextInput.OnSaveInputListener listener) {
		mOnSaveInputListener = listener;
	}

	public void setOnCancelInputListener(IMultiLineTextInput.OnInputCancelledListener listener) {
		mOnInputCancelledListener = listener;
	}

	public void cancelInput() {
		// The view is dismissed first, and only then is the listener told.
		mView.dismiss();

		if (mOnInputCancelledListener != null) {
			mOnInputCancelledListener.onInputCancelled();
		}
	}

	private void updateRemainedLength() {
		if (mView.getRemainedLengthView() != null) {
			mView.getRemainedLengthView()
					.setText(String.valueOf(mMaxLength - mView.getEditor().length()));
		}
	}

	private void saveInput() {
		// A save listener must be set before the save button is pressed. The progress box stays up
		// until the listener calls onOk or onFailed.
		showSavingProgressDialog();

		mOnSaveInputListener.saveInput(getUserInputtedText(), new IMultiLineTextInput.SaveInputResultListener() {
			@Override
			public void onOk() {
				dismissSavingProgressDialog();
				mView.dismiss();
			}

			@Override
			public void onFailed(String reason) {
				dismissSavingProgressDialog();
				if (!TextUtils.isEmpty(reason)) {
					DkToast.makeText(mContext, reason, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showSavingProgressDialog() {
		// The box is only created and shown when none exists, so a second save while one is
		// pending does not stack a second progress box.
		if (mSavingProgressDialog == null) {
			mSavingProgressDialog = new WaitingDialogBox(mContext);
			mSavingProgressDialog.setCancelOnBack(false);
			mSavingProgressDialog.setCancelOnTouchOutside(false);
			mSavingProgressDialog.setMessage(mContext.getString(R.string.general__shared__saving_changes));
			mSavingProgressDialog.show();
		}
	}

	private void dismissSavingProgressDialog() {
		if (mSavingProgressDialog != null) {
			mSavingProgressDialog.dismiss();
			// Clearing the field lets the next save create a fresh box.
			mSavingProgressDialog = null;
		}
	}
}
