/*
 * Shows the same multi-line text editor inside a centered dialog box, with a title, a save button
 * and a cancel button. It has no description view and no remaining-length counter, so those fields
 * stay null and the presenter skips every step that needs them. The constructor binds the layout's
 * views and builds a MultiLineTextInputPresenter over them; the setters delegate to it, and the
 * presenter closes the box through dismiss. show prepares the editor before the box appears, and
 * cancelling the box also cancels the input.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.readercore.R;

public class MultiLineInputDialog extends CenterDialogBox implements IMultiLineTextInput {
	
	private final TextView mTitleView;
	private final DkLabelView mDescriptionTextView;
	private final TextView mSaveButtonView;
	private final TextView mCancelButtonView;
	private final EditText mEditor;
	private final DkNumView mRemainedLengthView;
	
	private final MultiLineTextInputPresenter mPresenter;
	
	public MultiLineInputDialog(Context context) {
		super(context);
		
		setContentView(R.layout.general__multiline_input_dialog);
		
		mTitleView = (TextView) findViewById(R.id.general__multiline_input_dialog__title);
		// Null on purpose: the presenter checks for a missing description view, so
		// setDescriptionText has no effect on this dialog.
		mDescriptionTextView = null; 
		mSaveButtonView = (TextView) findViewById(R.id.general__multiline_input_dialog__save);
		mCancelButtonView =(TextView) findViewById(R.id.general__multiline_input_dialog__cancel);
		mEditor = (EditText) findViewById(R.id.general__multiline_input_dialog__editor);
		mRemainedLengthView = null;
		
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
				// The save and cancel text views double as their own clickable buttons and as
				// their labels.
				return mSaveButtonView;
			}
			
			@Override
			public View getCancelButton() {
				return mCancelButtonView;
			}
			
			@Override
			public TextView getCancelButtonTextView() {
				return mCancelButtonView;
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
				MultiLineInputDialog.this.dismiss();
			}
		});
	}
	
	@Override
	protected void initHdContent(FrameLayout contentContainer, FrameLayout.LayoutParams contentParams) {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int shortEdge = Math.round(dm.heightPixels * 0.5f);
		contentParams.width = Math.round((dm.widthPixels < dm.heightPixels ? shortEdge * 0.8f : shortEdge / 0.8f));
		contentParams.height = shortEdge;
		contentParams.gravity = Gravity.CENTER;
	}
	
	public void setTitleText(int resId) {
		mTitleView.setText(resId);
	}
	
	@Override
	public void setTitleText(String text) {
		mTitleView.setText(text);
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
	public void show() {
		mPresenter.onShow();
		
		super.show();
	}
	
	@Override
	protected void onCancel() {
		super.onCancel();
		
		mPresenter.cancelInput();
	}
}
