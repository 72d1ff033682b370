/*
 * Shows one feedback thread as a list of replies fetched from the feedback service, and lets the
 * user post a reply through a dialog. The list adapter reads mReplies, which loadReplies fills
 * from a web session. The first activation refreshes the list, which clears the replies and starts
 * a load from position 0. Tapping the reply bar or a reply row opens ReplyDialog. Its send path
 * posts through replyThread, reloads replies after the last known position, and reports mIndex to
 * the listener.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.store.DkFeedbackReply;
import com.evlerio.reader.domain.store.DkFeedbackService;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.FeedbackListListener;
import com.evlerio.reader.ui.general.CenterDialogBox;
import com.evlerio.reader.ui.general.DkSmallFaceView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.LoadingDialogBox;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.RoundDrawable;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackThreadController
        extends Controller {
    private final DkWebListView mWebListView;
    /**
     * Backing store for the adapter. It is never replaced: onClearAllItems empties it and each
     * successful loadReplies appends to it.
     */
    private final List<DkFeedbackReply> mReplies = new ArrayList<DkFeedbackReply>();
    /**
     * Id of the author treated as the current user. It is taken from the first reply the adapter
     * binds and then kept. Replies with that id show the account's face and alias, and all others
     * show the official label.
     */
    private String mUserId;
    private final String mThreadId;
    /**
     * Position of this thread in the caller's list. It is passed back through mListener after a
     * successful reply so the caller can update that row.
     */
    private final int mIndex;
    private final FeedbackListListener mListener;
    private final LoadingDialogBox mLoadingDialogBox;

    public FeedbackThreadController(ManagedContextBase context, String threadId, int index, FeedbackListListener listener) {
        super(context);

        setContentView(R.layout.personal__feedback_thread_view);

        HeaderView headerView = (HeaderView) findViewById(R.id.personal__feedback_thread_view__header);
        headerView.setLeftTitle(R.string.personal__feedback_thread_view__title);

        TextView replyView = (TextView) findViewById(R.id.personal__feedback_thread_view__reply);
        replyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string is the reply target here, unlike a tapped row, which passes that
                // reply's mPId.
                createReplyDialog("");
            }
        });

        mWebListView = (DkWebListView) findViewById(R.id.personal__feedback_thread_view__replies);
        mWebListView.setAdapter(new DkWebListView.ListAdapter() {
            @Override
            public int getItemCount() {
                return mReplies.size();
            }

            @Override
            public Object getItem(int index) {
                return mReplies.get(index);
            }

            @Override
            public View getItemView(int index, View convertView, ViewGroup parent) {
                // A recycled row is reused when one is offered, and a new row is inflated only
                // when none is.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.personal__feedback_thread_reply_view, null);
                }

                final DkFeedbackReply info = (DkFeedbackReply) getItem(index);

                if (TextUtils.isEmpty(mUserId)) {
                    mUserId = info.mUserId;
                }

                DkSmallFaceView faceView = (DkSmallFaceView) convertView.findViewById(R.id.personal__feedback_thread_reply_view__face);
                if (info.mUserId.equals(mUserId)) {
                    faceView.setUser(AccountManager.get().getMiUser());
                } else {
                    faceView.setBackgroundDrawable(getDrawable(R.drawable.general__shared__dkuser_icon_small));
                }

                TextView nicknameView = (TextView) convertView.findViewById(R.id.personal__feedback_thread_reply_view__nickname);
                nicknameView.setText(info.mUserId.equals(mUserId) ? AccountManager.get().getUserAccount().getAccountDetail().getAliasName() : getString(R.string.personal__feedback_thread_view__official));

                TextView timeView = (TextView) convertView.findViewById(R.id.personal__feedback_thread_reply_view__time);
                // mDateLine is in seconds, so it is scaled to milliseconds for Date; for example,
                // 1 becomes 1000 ms. A new formatter is built for each row and uses the device's
                // default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                Date date = new Date(info.mDateLine * 1000L);
                timeView.setText(formatter.format(date));

                TextView replyView = (TextView) convertView.findViewById(R.id.personal__feedback_thread_reply_view__reply);
                replyView.setText(info.mMessage);

                // Tapping a reply opens the dialog addressed to that reply's mPId.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createReplyDialog(info.mPId);
                    }
                });

                return convertView;
            }

            @Override
            public View getEmptyView(View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.personal__feedback_thread_empty_view, null);
                }
                return convertView;
            }

            @Override
            public View getFooterView(int index, View convertView, ViewGroup parent) {
                // With no items there is no footer, so the empty view stands alone. Otherwise the
                // footer is a 1px line spanning the full width.
                if (getItemCount() == 0) {
                    return null;
                }
                View footer = new View(getContext());
                footer.setBackgroundColor(Color.parseColor("#cccccc"));
                footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                return footer;
            }

            @Override
            protected void onClearAllItems() {
                mReplies.clear();
            }

            @Override
            protected void onLoadMoreItems(int lastIndex) {
                loadReplies(0);
            }
        });
        mWebListView.setRowDivider(new HorzLineDrawable(getResources().getColor(R.color.general__shared__cccccc)));
        mWebListView.setBackgroundColor(Color.WHITE);
        // Adds 15dp of horizontal padding on both sides, converted to pixels for the current
        // screen.
        mWebListView.setListPadding(UiUtils.dip2px(getContext(), 15), 0, UiUtils.dip2px(getContext(), 15), 0);
        mWebListView.setFooterListPadding(0, 0, 0, 0);

        mLoadingDialogBox = new LoadingDialogBox(getContext());

        mThreadId = threadId;
        mIndex = index;
        mListener = listener;
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // Only the first activation refreshes, so returning to this page keeps the replies already
        // loaded.
        if (first) {
            mWebListView.refresh();
        }
    }

    /**
     * Fetches replies of mThreadId from position and appends them to mReplies. A nonzero status
     * shows the service's message, and loading is still marked done. A network failure toasts and
     * reports a loading error to the list instead.
     */
    private void loadReplies(final int position) {
        new WebSession(DkSessionConfig.VALUE) {
            private WebQueryResult<List<DkFeedbackReply>> result = new WebQueryResult<List<DkFeedbackReply>>();

            @Override
            protected void onSessionTry() throws Exception {
                result = new DkFeedbackService(this, MiSdkManager.get(getContext())).viewThread(mThreadId, position);
            }

            @Override
            protected void onSessionSucceeded() {
                // Status code 0 means success, and any other code shows the message the service
                // returned.
                if (result.mStatusCode == 0) {
                    mReplies.addAll(result.mValue);
                } else {
                    DkToast.makeText(getContext(), result.mStatusMessage, Toast.LENGTH_SHORT).show();
                }

                // Loading is marked done in both status outcomes, so the list stops waiting even
                // when the service rejected the call.
                mWebListView.getAdapter().notifyLoadingDone(false);

                // Once layout finishes, this scrolls to the bottom so the newest replies show. For
                // example, content 1200 px tall in an 800 px view scrolls to 400. Content shorter
                // than the view leaves the scroll position unchanged.
                UiUtils.runAfterLayout(mWebListView, new Runnable() {
                    @Override
                    public void run() {
                        int offset = mWebListView.getContentHeight() - mWebListView.getHeight();
                        if (offset > 0) {
                            mWebListView.scrollTo(0, offset);
                        }
                    }
                });
            }

            @Override
            protected void onSessionFailed() {
                DkToast.makeText(getContext(), R.string.general__shared__network_error, Toast.LENGTH_SHORT).show();
                mWebListView.getAdapter().notifyLoadingError();
            }
        }.open();
    }

    private void createReplyDialog(String replyTo) {
        new ReplyDialog(getContext(), replyTo).show();
    }

    /**
     * Dialog with one text box for a reply. mReplyTo is sent as the reply target and stays fixed
     * for the life of the dialog.
     */
    private class ReplyDialog
            extends CenterDialogBox {
        private final EditText mEditText;
        private final WaitingDialogBox mProgressBox;
        private final String mReplyTo;

        public ReplyDialog(Context context, String replyTo) {
            super(context);

            mReplyTo = replyTo;

            setContentView(R.layout.personal__feedback_reply_view);

            PageHeaderView headerView = (PageHeaderView) findViewById(R.id.personal__feedback_reply_view__header);
            headerView.setLeftTitle(R.string.personal__feedback_thread_view__title);
            View containerView = findViewById(R.id.personal__feedback_reply_view__container);
            // HD builds draw the header and body on RoundDrawable backgrounds with a 6dp radius.
            // Other builds use flat backgrounds of the same two colors.
            if (ReaderEnv.get().forHd()) {
                headerView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(Color.parseColor("#ffffff")), UiUtils.dip2px(getContext(), 6), 3));
                containerView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(Color.parseColor("#efeff1")), UiUtils.dip2px(getContext(), 6), 12));
            } else {
                headerView.setBackgroundColor(Color.parseColor("#ffffff"));
                containerView.setBackgroundColor(Color.parseColor("#efeff1"));
            }
            headerView.setOnBackListener(new HeaderView.OnBackListener() {
                @Override
                public boolean onBack() {
                    // Back on the header closes only this dialog and reports the event as handled.
                    dismiss();
                    return true;
                }
            });
            TextView rightView = headerView.addRightButtonView(getContext().getString(R.string.general__shared__send));
            rightView.setTextColor(Color.parseColor("#f35d02"));
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkValid();
                }
            });

            mEditText = (EditText) findViewById(R.id.personal__feedback_reply_view__content);

            // The waiting box cannot be cancelled by back or by an outside touch, so it stays up
            // until the send session dismisses it.
            mProgressBox = new WaitingDialogBox(getContext());
            mProgressBox.setCancelOnBack(false);
            mProgressBox.setCancelOnTouchOutside(false);

            setResizeForSoftInput(true);
        }

        /**
         * Empty text is stopped with a toast. Otherwise the waiting box is shown if it is not
         * already up, the keyboard is hidden, and the message is sent.
         */
        private void checkValid() {
            if (TextUtils.isEmpty(mEditText.getText())) {
                DkToast.makeText(getContext(), R.string.personal__feedback_thread_view__empty_feed, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!mProgressBox.isShowing()) {
                mProgressBox.setMessage(getContext().getString(R.string.personal__create_feedback_view__post_thread));
                mProgressBox.show();
            }
            UiUtils.hideSoftInputAlways(getContext());

            sendMessage();
        }

        private void sendMessage() {
            new WebSession(DkSessionConfig.VALUE) {
                private WebQueryResult<Void> result = new WebQueryResult<Void>();

                @Override
                protected void onSessionTry() throws Exception {
                    result = new DkFeedbackService(this, MiSdkManager.get(ReplyDialog.this.getContext())).replyThread(
                            mThreadId,
                            mEditText.getText().toString(),
                            mReplyTo);
                }

                @Override
                protected void onSessionSucceeded() {
                    // The waiting box is dismissed first in every outcome, so it never outlives
                    // the session.
                    mProgressBox.dismiss();
                    if (result.mStatusCode == 0) {
                        ReplyDialog.this.dismiss();
                        DkToast.makeText(ReplyDialog.this.getContext(), R.string.personal__feedback_thread_view__succeed, Toast.LENGTH_SHORT).show();
                        // Reloads from the mPosition of the last loaded reply, or from 0 when none
                        // are loaded, so new replies are appended after those already shown.
                        loadReplies(mReplies.isEmpty() ? 0 : mReplies.get(mReplies.size() - 1).mPosition);
                        // Tells the caller that the thread at mIndex changed, so its own list can
                        // reflect the new reply.
                        mListener.onListItemChange(mIndex);
                    } else {
                        DkToast.makeText(ReplyDialog.this.getContext(), result.mStatusMessage, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                protected void onSessionFailed() {
                    mProgressBox.dismiss();
                    DkToast.makeText(ReplyDialog.this.getContext(), R.string.general__shared__network_error, Toast.LENGTH_SHORT).show();
                }
            }.open();
        }
    }
}
