/*
 * Dialog where the user picks a feedback category, types a message and sends it, optionally with
 * uploaded attachments. Sending first runs checkValid, then possibly a mobile-data confirmation,
 * then queryNickname, which makes sure a forum nickname exists before sendMessage posts the
 * thread. mTypeIndex and mAliasName are state shared across these steps. The waiting box is shown
 * in checkValid, and every later exit path dismisses it. On success the new thread is handed to
 * the FeedbackListListener and the dialog closes.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.store.DkFeedbackService;
import com.evlerio.reader.domain.store.DkFeedbackThreadInfo;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.FeedbackListListener;
import com.evlerio.reader.ui.general.CenterDialogBox;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.RoundDrawable;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

public class CreateFeedbackDialog extends CenterDialogBox{
	/**
	 * Parallel to mFeedbackTypeName by index: the position picked in the selector chooses both the
	 * label shown and the code sent to the service.
	 */
	private final int[] mFeedbackType = {
			3703, 3704, 3705, 3706, 3707, 3708};
	
	/**
	 * Field initializers run after the superclass constructor returns, so getContext() is already
	 * usable here. The order must match mFeedbackType.
	 */
	private final String[] mFeedbackTypeName = {getContext().getString(R.string.personal__create_feedback_view__account),
			getContext().getString(R.string.personal__create_feedback_view__purchase),
			getContext().getString(R.string.personal__create_feedback_view__bug),
			getContext().getString(R.string.personal__create_feedback_view__content),
			getContext().getString(R.string.personal__create_feedback_view__need),
			getContext().getString(R.string.personal__create_feedback_view__other)
			};
	
	
	
	private final Account mAccount;

	private final TextView mFeedbackTypeView;
	private final TextView mUploadView;
	private final EditText mEditText;

	private final SpirtDialogBox mDialogBox;
	private final WaitingDialogBox mProgressBox;
	private final FeedbackListListener mListener;
	
	/**
	 * -1 means no category is chosen yet; checkValid refuses to send until the selector sets a
	 * real index.
	 */
	private int mTypeIndex = -1;
	/**
	 * Cached nickname; once it is non-empty, queryNickname skips the web lookup and sends
	 * directly.
	 */
	private String mAliasName = "";
	
	public CreateFeedbackDialog(Context context, Account account,
			FeedbackListListener listener) {
		super(context);

		mAccount = account;
		
		setContentView(R.layout.personal__feedback_create_view);
		PageHeaderView headerView = (PageHeaderView) findViewById(R.id.personal__create_feedback_view__header);
		headerView.setLeftTitle(R.string.personal__create_feedback_view__title);
		
		View contentView = findViewById(R.id.personal__create_feedback_view__container);
		if (ReaderEnv.get().forHd()) {
			// Last argument selects which corners are rounded: 3 for the header, 12 for the content
			headerView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(Color.parseColor("#ffffff")), 
					UiUtils.dip2px(getContext(), 6), 3));
			contentView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(Color.parseColor("#efeff1")), 
					UiUtils.dip2px(getContext(), 6), 12));
		}
		else {
			headerView.setBackgroundColor(Color.parseColor("#ffffff"));
			contentView.setBackgroundColor(Color.parseColor("#efeff1"));
		}
		
		headerView.setOnBackListener(new HeaderView.OnBackListener() {
			@Override
			public boolean onBack() {
				dismiss();
				return true;
			}
		});
		
		TextView addButton = headerView
				.addRightButtonView(getContext().getString(R.string.general__shared__send));
		addButton.setTextColor(Color.parseColor("#f35d02"));
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkValid();
			}
		});
		
		mFeedbackTypeView = (TextView) findViewById(R.id.personal__create_feedback_view__type);
		mFeedbackTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard prevents a second show. Hiding the keyboard keeps it from covering the
				// selector.
				if (!mDialogBox.isShowing()) {
					UiUtils.hideSoftInputAlways(getContext());
					mDialogBox.show();
				}
			}
		});
		
		mUploadView = (TextView) findViewById(R.id.personal__create_feedback_view__upload);
		mUploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUploadView.setSelected(!mUploadView.isSelected());
            }
        });
		// Upload starts enabled; checkValid reads this state for the mobile-data prompt and
		// sendMessage passes it to the service.
		mUploadView.setSelected(true);
		
		mEditText = (EditText) findViewById(R.id.personal__create_feedback_view__content);
		
		// Created after the type view's click listener is registered; that is fine because the
		// listener only reads mDialogBox when clicked.
		mDialogBox = new SpirtDialogBox(getContext());
		
		mProgressBox = new WaitingDialogBox(getContext());
		// The user cannot dismiss the waiting box, so it stays until a session callback or the
		// confirmation's cancel closes it.
		mProgressBox.setCancelOnBack(false);
		mProgressBox.setCancelOnTouchOutside(false);
		
		mListener = listener;
		
		initDialog();
		
		setResizeForSoftInput(true);
	}
	
	private void initDialog() {
		mDialogBox.setTitle(R.string.personal__create_feedback_view__selector);
		
		// Items are added in array order, so the clicked position indexes mFeedbackTypeName and
		// mFeedbackType directly.
		for(String typeName : mFeedbackTypeName)
			mDialogBox.addItem(typeName);
		
		mDialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener(){
			@Override
			public void onItemClick(int position) {
				mTypeIndex = position;
				mFeedbackTypeView.setText(mFeedbackTypeName[position]);
				mFeedbackTypeView.setTextColor(Color.parseColor("#7d7d7d"));
			}
		});
	}
	
	/**
	 * On a cache miss, a web session resolves a nickname before sending; any failure dismisses the
	 * waiting box and shows a failure toast.
	 */
	private void queryNickname() {
		if(!TextUtils.isEmpty(mAliasName))
			sendMessage();
		else {
			new WebSession(DkSessionConfig.VALUE){
				// Filled by onSessionTry and read by onSessionSucceeded; only status 0 with a
				// non-empty value leads to sendMessage.
				WebQueryResult<String> result = new WebQueryResult<String>();
				
				@Override
				protected void onSessionTry() throws Exception {
					DkFeedbackService service = new DkFeedbackService(this, MiSdkManager.get(getContext()));
					
					result = service.getNickname();
					// An existing nickname keeps the getNickname result, so onSessionSucceeded
					// still needs its status to be 0.
					if(!TextUtils.isEmpty(result.mValue))
						mAliasName = result.mValue;
					else {
						result = service.setNickname(AccountManager.get().getMiUser().mNickName);
						
						// Fallback chain: the account's nickname, then a generated name with the
						// device-hash prefix, then a random one.
						if(result.mStatusCode != 0 || TextUtils.isEmpty(result.mValue)) {
							result = service.setNickname(genUserName(true));
							
							// The hashed name is kept when a value came back and either the status
							// is 0 or the value starts with a digit; otherwise a random name is
							// tried. Success still requires status 0.
							if(!TextUtils.isEmpty(result.mValue)
									&& (result.mStatusCode == 0
									|| TextUtils.isDigitsOnly(result.mValue.substring(0, 1)))) {}
							else 
								result = service.setNickname(genUserName(false));
						}
					}
				}

				@Override
				protected void onSessionSucceeded() {
					if(result.mStatusCode == 0 
							&& !TextUtils.isEmpty(result.mValue)) {
						mAliasName = result.mValue;
						
						sendMessage();
					}
					else {
						mProgressBox.dismiss();
						DkToast.makeText(getContext(), R.string.personal__create_feedback_view__fail, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected void onSessionFailed() {
					mProgressBox.dismiss();
					DkToast.makeText(getContext(), R.string.personal__create_feedback_view__fail, Toast.LENGTH_SHORT).show();
				}
				
			}.open();
		}
	}
	
	/**
	 * With flag true and a hash of at least 5 characters, the result is the localized prefix plus
	 * the first 5 hash characters. Otherwise the prefix is dropped entirely. Example:
	 * Math.random() of 0.123456789 gives "12345.6789", the first 10 characters of "12345.6789".
	 */
	private String genUserName(boolean flag) {
		String userName = getContext().getString(
				R.string.personal__create_feedback_view__nickname);
		String md5 = AccountManager.get().getImeiMd5();
		if (flag && !TextUtils.isEmpty(md5) && md5.length() >= 5)
			userName += md5.substring(0, 5);
		else {
			userName = ("" + Math.random() * 100000).substring(0, 10);
		}
		
		return userName;
	}
	
	/**
	 * Checks run in order: category chosen, then non-empty text. Only then does the waiting box
	 * appear and the keyboard close.
	 */
	private void checkValid() {
		if(mTypeIndex == -1) {
			DkToast.makeText(getContext(), R.string.personal__create_feedback_view__selector_hint, Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		if(TextUtils.isEmpty(mEditText.getText())) {
			DkToast.makeText(getContext(), R.string.personal__create_feedback_view__empty_feed, Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		// Shown before any confirmation so it sits behind it; onCancel dismisses it again.
		if(!mProgressBox.isShowing()) {
			mProgressBox.setMessage(getContext().getString(R.string.personal__create_feedback_view__post_thread));
			mProgressBox.show();
		}
		
		UiUtils.hideSoftInputAlways(getContext());
		
		// On mobile data with upload enabled, the user must confirm first. On Wi-Fi, or with
		// upload off, sending proceeds at once.
		if (NetworkMonitor.get().isMobileConnected() && mUploadView.isSelected()) {
			ConfirmDialogBox dialog = new ConfirmDialogBox(getContext());
			dialog.setOkLabel(R.string.general__shared__ok);
			dialog.setCancelLabel(R.string.general__shared__cancel);
			dialog.setCancelOnTouchOutside(false);
			dialog.setTitle(R.string.bookshelf__book__download_dialog__title);
			dialog.setPrompt(R.string.personal__create_feedback_view__no_wifi);
			dialog.open(new OkCancelDialog.OnOkCancelListener() {
				
				@Override
				public void onOk(OkCancelDialog dialog) {
					queryNickname();
				}
				
				@Override
				public void onCancel(OkCancelDialog dialog) {
					mProgressBox.dismiss();
				}
			});
		}
		else
			queryNickname();
	}
	
	/**
	 * Posts the thread with the category code, a title built by getPhoneInfo, the typed text and
	 * the upload flag. mTypeIndex is valid here because checkValid ran first.
	 */
	private void sendMessage() {
		new WebSession(DkSessionConfig.VALUE) {
			WebQueryResult<String> result = new WebQueryResult<String>();
			WebQueryResult<Void> queryResult = new WebQueryResult<Void>();
			String mTitle = "";
			String mMessage = "";
			@Override
			protected void onSessionTry() throws Exception {
				DkFeedbackService service = new DkFeedbackService(this, MiSdkManager.get(getContext()));
				mTitle  = getPhoneInfo();
				mMessage = mEditText.getText().toString();
				result = service.sendMessage(String.valueOf(mFeedbackType[mTypeIndex]), 
							mTitle, mMessage, mUploadView.isSelected());
				
			}

			@Override
			protected void onSessionSucceeded() {
				mProgressBox.dismiss();
				
				// A non-zero status here shows its message and returns before the send result is
				// examined.
				if (queryResult.mStatusCode != 0) {
                    DkToast.makeText(getContext(), queryResult.mStatusMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
				if(result.mStatusCode == 0) {
					DkToast.makeText(getContext(), R.string.personal__create_feedback_view__succeed, Toast.LENGTH_SHORT).show();
					
					// Builds a local record of the new thread so the listener can show it without
					// reloading. mDateLine is in seconds and the reply count starts at 0.
					DkFeedbackThreadInfo info = new DkFeedbackThreadInfo();
					info.mThreadId = result.mValue;
					info.mAuthorId = mAccount.getAccountUuid();
					info.mSubject = mTitle;
					info.mDateLine = System.currentTimeMillis() / 1000;
					info.mReplyCount = 0;
					info.mValid = true;
					mListener.onListItemAdd(info);
					
					dismiss();
				}
				else
					DkToast.makeText(getContext(), result.mStatusMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onSessionFailed() {
				mProgressBox.dismiss();
				DkToast.makeText(getContext(), R.string.personal__create_feedback_view__fail, Toast.LENGTH_SHORT).show();
			}
		}.open();
	}
	
	/**
	 * The title combines the chosen category label, device model, OS release and app version via a
	 * localized format string.
	 */
	private String getPhoneInfo() {
		return String.format(getContext().getString(R.string.personal__create_feedback_view__title_format), 
				mFeedbackTypeName[mTypeIndex],
				Build.MODEL,
				Build.VERSION.RELEASE,
				ReaderEnv.get().getVersionName());
	}
}
