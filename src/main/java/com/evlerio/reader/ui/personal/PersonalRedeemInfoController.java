/*
 * Shows the details of one redeem fund and, depending on whether it has been used, either who
 * received it or the tools to edit its message and share it. The constructor does all the setup:
 * it fills the common book header (cover, title, author or editor), then takes one of two branches
 * on isUsed. The used branch only displays the message, receiver and receive time, then returns
 * early. The unused branch wires a message editor, which saves through updateMessage, and a share
 * button. mRedeemFund and mEditTextView are shared between the constructor, the click listeners
 * and the save callbacks.
 */
package com.evlerio.reader.ui.personal;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.cloud.DkCloudRedeemFund;
import com.evlerio.reader.domain.cloud.DkUserRedeemsManager;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.DkBigFaceView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.IMultiLineTextInput;
import com.evlerio.reader.ui.general.MultiLineInputDialog;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.deprecatedDkTextView;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.readercore.R;

public class PersonalRedeemInfoController extends Controller {
    /**
     * Message text shown for an unused fund; it is rewritten with the new text after a successful
     * save in updateMessage.
     */
    private final TextView mEditTextView;
    /**
     * The fund this page describes; the click listeners call its getters when tapped, so uuid,
     * message and title are read at click time.
     */
    private final DkCloudRedeemFund mRedeemFund;

    public PersonalRedeemInfoController(ManagedContextBase managedContextBase, DkCloudRedeemFund dkCloudRedeemFund) {
        super(managedContextBase);
        this.mRedeemFund = dkCloudRedeemFund;
        // Every lookup below reads views from this layout, so it is set before them.
        setContentView(R.layout.personal__redeem_info_view);
        ((HeaderView) findViewById(R.id.personal__redeem_info_view__header)).setLeftTitle(R.string.personal__personal_redeem_info_view__header);
        BookCoverView bookCoverView = (BookCoverView) findViewById(R.id.personal__redeem_info_view__book_cover);
        bookCoverView.setOnlineCoverUri(dkCloudRedeemFund.getBookCoverUrl());
        bookCoverView.setDefaultCoverData(dkCloudRedeemFund.getTitle());
        bookCoverView.setCoverFrameStyle();
        bookCoverView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Opens the book's store page by uuid and passes a source tag made of "redeem_"
                // plus the same uuid, e.g. uuid abc gives redeem_abc.
                WebPageHelper.showBookHomePage(ManagedContext.of(PersonalRedeemInfoController.this.getContext()), 0, PersonalRedeemInfoController.this.mRedeemFund.getBookUuid(), "redeem_" + PersonalRedeemInfoController.this.mRedeemFund.getBookUuid());
            }
        });
        ((TextView) findViewById(R.id.personal__redeem_info_view__title)).setText(getResources().getString(R.string.personal__personal_redeem_info_view__title, dkCloudRedeemFund.getTitle()));
        TextView textView = (TextView) findViewById(R.id.personal__redeem_info_view__author);
        // Author takes priority over editor; when both are empty the view keeps whatever text the
        // layout gives it.
        if (!TextUtils.isEmpty(dkCloudRedeemFund.getBookAuthor())) {
            textView.setText(getResources().getString(R.string.personal__personal_redeem_info_view__author, dkCloudRedeemFund.getBookAuthor()));
        } else if (!TextUtils.isEmpty(dkCloudRedeemFund.getBookEditor())) {
            textView.setText(getResources().getString(R.string.personal__personal_redeem_info_view__editor, dkCloudRedeemFund.getBookEditor()));
        }
        this.mEditTextView = (TextView) findViewById(R.id.personal__redeem_info_view__msg);
        ViewGroup.LayoutParams layoutParams = findViewById(R.id.personal__redeem_info_view__placeholder).getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The placeholder height follows the theme's bottom page padding, or is 0 when the context
        // has no ThemeFeature.
        ThemeFeature themeFeature = getContext().queryFeature(ThemeFeature.class);
        if (themeFeature != null) {
            layoutParams.height = themeFeature.getTheme().getPagePaddingBottom();
        } else {
            layoutParams.height = 0;
        }
        // A used fund is only displayed: this branch returns before the message editor and share
        // button are wired.
        if (this.mRedeemFund.isUsed()) {
            findViewById(R.id.personal__redeem_info_view__unused).setVisibility(View.GONE);
            findViewById(R.id.personal__redeem_info_view__useded).setVisibility(View.VISIBLE);
            findViewById(R.id.personal__redeem_info_view__arrow).setVisibility(View.VISIBLE);
            // An empty message hides the whole message block; otherwise both the text and its
            // formatted update time are shown.
            if (TextUtils.isEmpty(this.mRedeemFund.getMessage())) {
                findViewById(R.id.personal__redeem_info_view__msg_root).setVisibility(View.GONE);
            } else {
                findViewById(R.id.personal__redeem_info_view__msg_root).setVisibility(View.VISIBLE);
                ((deprecatedDkTextView) findViewById(R.id.personal__redeem_info_view__msg_content)).setText(this.mRedeemFund.getMessage());
                ((TextView) findViewById(R.id.personal__redeem_info_view__msg_from)).setText(getResources().getString(R.string.personal__personal_redeem_info_view__word_time, ReaderUi.formatDate(getContext(), this.mRedeemFund.getWordUpdatedTime().getTime(), false)));
            }
            ((DkBigFaceView) findViewById(R.id.personal__redeem_info_view__received_face)).setUser(this.mRedeemFund.getReceivedUser());
            TextView textView2 = (TextView) findViewById(R.id.personal__redeem_info_view__received_name);
            // The receiver is labelled by nickname, falling back to the user id when the nickname
            // is empty.
            String receiverName = this.mRedeemFund.getReceivedUser().mNickName;
            if (TextUtils.isEmpty(receiverName)) {
                receiverName = this.mRedeemFund.getReceivedUser().mUserId;
            }
            textView2.setText(getResources().getString(R.string.personal__personal_redeem_info_view__received_name, receiverName));
            ((TextView) findViewById(R.id.personal__redeem_info_view__received_time)).setText(ReaderUi.formatDate(getContext(), this.mRedeemFund.getReceivedTime().getTime(), false));
            return;
        }
        // Unused funds show the editable panel and hide the receiver panel and arrow, the mirror
        // image of the used branch.
        findViewById(R.id.personal__redeem_info_view__unused).setVisibility(View.VISIBLE);
        findViewById(R.id.personal__redeem_info_view__useded).setVisibility(View.GONE);
        findViewById(R.id.personal__redeem_info_view__arrow).setVisibility(View.GONE);
        // Only a non-empty stored message replaces the layout's default text in the editor view.
        if (!TextUtils.isEmpty(dkCloudRedeemFund.getMessage())) {
            this.mEditTextView.setText(dkCloudRedeemFund.getMessage());
        }
        this.mEditTextView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                MultiLineInputDialog multiLineInputDialog = new MultiLineInputDialog(PersonalRedeemInfoController.this.getContext());
                // The dialog is seeded from the fund's current message rather than from the text
                // view's contents.
                multiLineInputDialog.setUserInputtedText(PersonalRedeemInfoController.this.mRedeemFund.getMessage());
                multiLineInputDialog.setTitleText(R.string.personal__personal_redeem_info_view__prompt);
                multiLineInputDialog.setSaveButtonText(R.string.personal__personal_redeem_info_view__save);
                multiLineInputDialog.setOnSaveInputListener(new IMultiLineTextInput.OnSaveInputListener() {
                    @Override // com.evlerio.reader.ui.general.IMultiLineTextInput.OnSaveInputListener
                    public void saveInput(String inputText, IMultiLineTextInput.SaveInputResultListener saveInputResultListener) {
                        // Three outcomes: empty input shows the prompt as a toast and fails with
                        // an empty error; text equal to the stored message succeeds at once with
                        // no server call; anything else goes through updateMessage, which
                        // completes the listener later.
                        if (TextUtils.isEmpty(inputText)) {
                            DkToast.makeText(PersonalRedeemInfoController.this.getContext(), PersonalRedeemInfoController.this.getResources().getString(R.string.personal__personal_redeem_info_view__prompt), 3).show();
                            saveInputResultListener.onFailed("");
                        } else if (!TextUtils.equals(inputText, PersonalRedeemInfoController.this.mRedeemFund.getMessage())) {
                            PersonalRedeemInfoController.this.updateMessage(inputText, saveInputResultListener);
                        } else {
                            saveInputResultListener.onOk();
                        }
                    }
                });
                multiLineInputDialog.show();
            }
        });
        // Share text is the message template filled with the fund's title and then its link URL,
        // built once here and captured by the share listener.
        String string = String.format(getString(R.string.personal__personal_redeem_info_view__msg), this.mRedeemFund.getTitle(), this.mRedeemFund.getLinkUrl());
        View findViewById = findViewById(R.id.personal__redeem_info_view__wx);
        // Weixin friend sharing support is checked once at construction; the row, its icon and its
        // label are enabled or disabled together from that result.
        boolean isSupportShareWeiXinFriends = new WeixinFactory().build(PrivacyManager.get()).isSupportShareWeiXinFriends(getContext());
        findViewById(R.id.personal__redeem_info_view__wx_icon).setEnabled(isSupportShareWeiXinFriends);
        findViewById(R.id.personal__redeem_info_view__wx_text).setEnabled(isSupportShareWeiXinFriends);
        findViewById.setEnabled(isSupportShareWeiXinFriends);
        findViewById.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // A fresh Weixin client is built on each tap and sends the fixed share title with
                // the prepared share text.
                new WeixinFactory().build(PrivacyManager.get()).send2Friend(PersonalRedeemInfoController.this.getString(R.string.personal__personal_redeem_info_view__send_title), string);
            }
        });
    }

    @Override // com.evlerio.core.app.Controller
    protected void onActive(boolean first) {
        super.onActive(first);
    }

    /**
     * Asks DkUserRedeemsManager to store the new message and relays the outcome to the dialog's
     * listener, which is completed only from these callbacks.
     */
    private void updateMessage(final String message, final IMultiLineTextInput.SaveInputResultListener saveInputResultListener) {
        DkUserRedeemsManager.get().updateRedeemFundMessage(this.mRedeemFund, message, new DkUserRedeemsManager.UpdateMessageHandler() {
            @Override // com.evlerio.reader.domain.cloud.DkUserRedeemsManager.UpdateMessageHandler
            public void onUpdateMessageOk(DkCloudRedeemFund dkCloudRedeemFund) {
                // The view shows the submitted text, not a value read back from the returned fund.
                PersonalRedeemInfoController.this.mEditTextView.setText(message);
                saveInputResultListener.onOk();
            }

            @Override // com.evlerio.reader.domain.cloud.DkUserRedeemsManager.UpdateMessageHandler
            public void onUpdateMessageError(String error) {
                // The error string is passed to the dialog unchanged.
                saveInputResultListener.onFailed(error);
            }
        });
    }
}
