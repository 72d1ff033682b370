/*
 * Hosts a multi-line text editor as a full controller page, with a header bar that has a back
 * button. The constructor inflates the layout, picks which view acts as the save button, and gives
 * the layout's views to a MultiLineTextInputPresenter through an adapter. Every text, hint, length
 * and listener setter passes straight to that presenter. The presenter dismisses the page through
 * requestDetach, and the lifecycle hooks control the cursor, the soft keyboard and editor focus
 * around showing and leaving the page.
 */
package com.evlerio.reader.ui.general;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.readercore.R;

public class MultiLineInputController extends Controller implements IMultiLineTextInput {

	private final HeaderView mHeaderView;
	private final DkLabelView mDescriptionTextView;
	private final View mSaveButtonView;
	private final TextView mSaveButtonTextView;
	private final EditText mEditor;
	private final DkNumView mRemainedLengthView;

	private final MultiLineTextInputPresenter mPresenter;

	public MultiLineInputController(ManagedContextBase context) {
		super(context);

		setContentView(R.layout.general__multiline_input_view);

		mHeaderView = (HeaderView) findViewById(R.id.general__multiline_input_view__header);
		mHeaderView.setHasBackButton(true);
		// Returning true consumes the back press here, so cancelInput both detaches the page and
		// notifies the cancel listener in one place.
		mHeaderView.setOnBackListener(new HeaderView.OnBackListener() {
			@Override
			public boolean onBack() {
				mEditor.clearFocus();
				mPresenter.cancelInput();
				return true;
			}
		});

		mDescriptionTextView = (DkLabelView) findViewById(R.id.general__multiline_input_view__description);

		mEditor = (EditText) findViewById(R.id.general__multiline_input_view__editor);

		mRemainedLengthView = (DkNumView) findViewById(R.id.general__multiline_input_view__remained_length);

		View saveButtonView = findViewById(R.id.general__multiline_input_view__save);
		// On HD the layout's own save button is shown. Otherwise it is hidden and a confirm button
		// added to the header takes its place, so that one text view serves as both the clickable
		// save button and its label.
		if (ReaderEnv.get().forHd()) {
			saveButtonView.setVisibility(View.VISIBLE);

			mSaveButtonView = saveButtonView;
			mSaveButtonTextView = (DkLabelView) findViewById(R.id.general__multiline_input_view__save_text);
		} else {
			saveButtonView.setVisibility(View.GONE);

			mSaveButtonTextView = mHeaderView.addRightButtonView(getContext().getString(R.string.general__shared__confirm));
			mSaveButtonView = mSaveButtonTextView;
		}

		// The adapter returns null for the cancel button and its label, so the presenter wires no
		// cancel click and setCancelButtonText has no effect on this controller; cancelling only
		// happens through the back handler.
		mPresenter = new MultiLineTextInputPresenter(getContext(), new IMultiLineTextInputView() {
			@Override
			public TextView getDescriptionTextView() {
				return mDescriptionTextView;
			}

			@Override
			public View getSaveButton() {
				return mSaveButtonView;
			}

			@Override
			public TextView getSaveButtonTextView() {
				return mSaveButtonTextView;
			}

			@Override
			public EditText getEditor() {
				return mEditor;
			}

			@Override
			public TextView getRemainedLengthView() {
				return mRemainedLengthView;
			}

			@Override
			public void dismiss() {
				// Dismissing means detaching this controller, which then runs onDeactive and hides
				// the keyboard.
				MultiLineInputController.this.requestDetach();
			}

			@Override
			public View getCancelButton() {
				return null;
			}

			@Override
			public TextView getCancelButtonTextView() {
				return null;
			}
		});
	}

	public void setTitleText(int resId) {
		mHeaderView.setLeftTitle(resId);
	}

	@Override
	public void setTitleText(String text) {
		mHeaderView.setLeftTitle(text);
	}

	@Override
	public void setDescriptionText(String text) {
		mPresenter.setDescriptionText(text);
	}

	public void setDescriptionText(int resId) {
		mPresenter.setDescriptionText(resId);
	}

	@Override
	public void setSaveButtonText(String text) {
		mPresenter.setSaveButtonText(text);
	}

	public void setSaveButtonText(int resId) {
		mPresenter.setSaveButtonText(resId);
	}

	@Override
	public void setCancelButtonText(String text) {
		mPresenter.setCancelButtonText(text);
	}

	@Override
	public void setHint(String text) {
		mPresenter.setHint(text);
	}

	@Override
	public void setMaxInputLength(int maxLength) {
		mPresenter.setMaxInputLength(maxLength);
	}

	@Override
	public void setFixedPrefixText(String text) {
		mPresenter.setFixedPrefixText(text);
	}

	@Override
	public void setUserInputtedText(String text) {
		mPresenter.setUserInputtedText(text);
	}

	@Override
	public String getUserInputtedText() {
		return mPresenter.getUserInputtedText();
	}

	@Override
	public void setOnSaveInputListener(OnSaveInputListener listener) {
		mPresenter.setOnSaveInputListener(listener);
	}

	@Override
	public void setOnCancelInputListener(OnInputCancelledListener listener) {
		mPresenter.setOnCancelInputListener(listener);
	}

	@Override
	protected void onActive(boolean initiated) {
		super.onActive(initiated);
		if (initiated) {
			mPresenter.onShow();

			// The 400 ms delay lets the page finish attaching before the keyboard request is made
			// for the editor.
			mEditor.postDelayed(new Runnable() {
				@Override
				public void run() {
					ReaderUi.requestVirtualKeyboard(getContext(), mEditor);
				}
			}, 400);
		}
	}

	@Override
	protected void onDeactive() {
		// The keyboard is hidden before the base class deactivates, while the editor is still
		// attached.
		ReaderUi.hideVirtualKeyboard(getContext(), mEditor);

		super.onDeactive();
	}

	@Override
	protected boolean onBack() {
		mEditor.clearFocus();
		return super.onBack();
	}
}
