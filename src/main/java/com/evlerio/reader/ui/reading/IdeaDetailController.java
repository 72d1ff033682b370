/*
 * Shows one idea with its author, like state, date and text, and under it a paged list of replies
 * loaded from DkCloudStorage. IdeaDetailAdapter fills the shared mReplies list in pages of 10. The
 * constructor wires up several actions: toggling the like, tapping a reply to answer it in
 * FullContentInputDialog, long-pressing a reply to delete or report it, and a bottom bar that
 * opens IdeaInputDialog to comment on the idea itself. Each successful post or delete edits
 * mReplies and mTotalCount in place, then calls refreshReplyCount and redraws the list without
 * fetching again. The first fetch waits until the controller first becomes active.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.store.DkCloudIdeaItemInfo;
import com.evlerio.reader.domain.store.DkCommentReply;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkListTextView;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.readercore.R;

import java.util.LinkedList;

public class IdeaDetailController extends Controller {
    private static final int SUGGEST_COUNT = 10;
    /**
     * The idea being shown. The like handler changes its mLiked and mLikeCount in place, so any
     * other holder of this same object sees the new values.
     */
    private final DkCloudIdeaItemInfo mInfo;
    private final DkWebListView mReplyListView;
    /**
     * Backing list for the adapter, so a list index is also an adapter index. Loaded pages are
     * appended at the end, and replies posted locally are inserted at the front.
     */
    private final LinkedList<DkCommentReply> mReplies = new LinkedList<>();
    private final IdeaDetailAdapter mAdapter;
    private final TextView mReplyCountView;
    private final View mReplyCountDivider;
    /**
     * Reply total shown in the header. It starts from info.mCommentCount, is overwritten by every
     * page fetch, and is moved by one for each local post or delete. Paging never reads it.
     */
    private int mTotalCount = 0;

    /**
     * Dialog that shows a reply's full text above an input box for answering that reply.
     */
    private class FullContentInputDialog extends CancelableDialogBox {
        private final EditText mEditText;
        /**
         * Holds the edit text's measured width in pixels, not a character count. It stays 0 until
         * the first layout, and while it is 0 the text watcher skips the overflow check.
         */
        private int mEditTextLength = 0;

        public FullContentInputDialog(Context context, final DkCommentReply reply) {
            super(context);
            setContentView(R.layout.reading__full_content_input_view);
            findViewById(R.id.reading__idea_detail_view__back).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FullContentInputDialog.this.dismiss();
                }
            });
            setResizeForSoftInput(true);
            ((DkListTextView) findViewById(R.id.reading__full_content_input_view__content)).setText(reply.mContent);
            this.mEditText = (EditText) findViewById(R.id.reading__full_content_input_view__edittext);
            // The hint is built by placing the nickname of the reply's author into the reply
            // format string.
            this.mEditText.setHint(String.format(getContext().getResources().getString(R.string.reading__idea_input_view__reply), reply.mUser.mNickName));
            // The width is only known after layout; reading it directly in the constructor would
            // give 0.
            UiUtils.runAfterLayout(this.mEditText, new Runnable() {
                public void run() {
                    FullContentInputDialog.this.mEditTextLength = FullContentInputDialog.this.mEditText.getMeasuredWidth();
                }
            });
            final View sendText = findViewById(R.id.reading__full_content_input_view__send);
            View.OnClickListener onSendClick = new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the trimmed copy is tested for emptiness, so input made only of
                    // whitespace is rejected, while the untrimmed text is what gets sent.
                    final String text = FullContentInputDialog.this.mEditText.getText().toString();
                    if (TextUtils.isEmpty(text.trim())) {
                        DkToast.makeText(FullContentInputDialog.this.getContext(), R.string.reading__idea_input_view__empty, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(IdeaDetailController.this.mInfo.mIdeaId) || TextUtils.isEmpty(reply.mReplyId)) {
                        DkToast.makeText(FullContentInputDialog.this.getContext(), "回复失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else {
                        // Posts the text as an answer to reply.mReplyId under this idea. The
                        // dialog is dismissed just after the request is issued, before any result
                        // arrives, so an error can only surface as a toast.
                        DkCloudStorage.get().replyIdeaComment(IdeaDetailController.this.mInfo.mIdeaId, text, reply.mReplyId, new DkCloudStorage.ReportErrorHandler() {
                            public void onReportErrorOk() {
                                // On success a local reply is built from the current account user
                                // and the sent text, and no refetch is made. Only the user and
                                // content are filled in here.
                                DkCommentReply newReply = new DkCommentReply();
                                newReply.mUser.copy(AccountManager.get().getMiUser());
                                newReply.mContent = text;
                                IdeaDetailController.this.mReplies.addFirst(newReply);
                                // An empty list needs notifyLoadingDone to leave its empty view,
                                // while a populated list only needs a redraw. The false argument
                                // means no further page, matching how the load handlers pass
                                // whether a full page came back.
                                if (IdeaDetailController.this.mAdapter.getListState() == DkWebListView.ListState.EMPTY) {
                                    IdeaDetailController.this.mAdapter.notifyLoadingDone(false);
                                } else {
                                    IdeaDetailController.this.mAdapter.notifyItemsChanged();
                                }
                                IdeaDetailController.this.mTotalCount = IdeaDetailController.this.mTotalCount + 1;
                                IdeaDetailController.this.refreshReplyCount();
                                IdeaDetailController.this.mReplyListView.refresh(false);
                            }

                            // A blank error message shows nothing.
                            public void onReportErrorError(String error) {
                                if (!TextUtils.isEmpty(error)) {
                                    DkToast.makeText(FullContentInputDialog.this.getContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        FullContentInputDialog.this.dismiss();
                    }
                }
            };
            sendText.setOnClickListener(onSendClick);
            // The second-line row holds a character count and a second send button, and both send
            // buttons share onSendClick.
            final View secondLineView = findViewById(R.id.reading__full_content_input_view__second_line);
            final TextView count = (TextView) findViewById(R.id.reading__full_content_input_view__count);
            findViewById(R.id.reading__full_content_input_view__second_send).setOnClickListener(onSendClick);
            this.mEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Worked example: with a width of 600 px and text measuring 640 px, the second
                // line appears showing the character count (say 42) and the inline send button
                // hides. Once the text measures 600 px or less, the inline button returns. The
                // count only updates while the text overflows.
                public void afterTextChanged(Editable s) {
                    // Move the send button to a second line once the text no longer fits on one line.
                    if (FullContentInputDialog.this.mEditTextLength != 0
                            && FullContentInputDialog.this.mEditText.getPaint().measureText(FullContentInputDialog.this.mEditText.getText().toString()) > FullContentInputDialog.this.mEditTextLength) {
                        secondLineView.setVisibility(View.VISIBLE);
                        sendText.setVisibility(View.GONE);
                        count.setText(String.valueOf(FullContentInputDialog.this.mEditText.length()));
                        return;
                    }
                    secondLineView.setVisibility(View.GONE);
                    sendText.setVisibility(View.VISIBLE);
                }
            });
            // Posted so the keyboard request runs once the edit text is attached and laid out,
            // rather than during construction.
            this.mEditText.post(new Runnable() {
                public void run() {
                    ReaderUi.requestVirtualKeyboard(FullContentInputDialog.this.getContext(), FullContentInputDialog.this.mEditText);
                }
            });
        }

        /**
         * Asks whether to discard unsaved input. OK also dismisses the input dialog; the other
         * choices only close the prompt and leave the typed text in place.
         */
        private void setAlertDialog() {
            ConfirmDialogBox box = new ConfirmDialogBox(getContext()) {
                protected void onOk() {
                    super.onOk();
                    FullContentInputDialog.this.dismiss();
                }

                protected void onNo() {
                    super.onNo();
                }

                protected void onCancel() {
                    super.onCancel();
                }
            };
            box.setTitle(R.string.reading__add_note_view__alert_unsave_comment);
            box.setOkLabel(R.string.reading__add_note_view__alert_yes);
            box.setCancelLabel(R.string.reading__add_note_view__alert_no);
            box.show();
        }

        /**
         * An empty box closes at once. Otherwise the keyboard is hidden if the box has focus, and
         * the user is asked to confirm, so typed text is never dropped without a prompt.
         */
        public void cancel() {
            if (TextUtils.isEmpty(this.mEditText.getText())) {
                dismiss();
                return;
            }
            if (this.mEditText.isFocused()) {
                ReaderUi.hideVirtualKeyboard(getContext(), this.mEditText);
            }
            setAlertDialog();
        }

        /**
         * Focus and the soft input are requested after the base show, once the dialog's window
         * exists.
         */
        public void show() {
            super.show();
            UiUtils.focusAndShowSoftInput(this.mEditText);
        }

        /**
         * Returning true consumes the back press, so back always goes through the confirm step in
         * cancel.
         */
        protected boolean onBack() {
            cancel();
            return true;
        }
    }

    /**
     * Feeds the reply list from mReplies and fetches from the server in pages of 10.
     */
    private class IdeaDetailAdapter extends DkWebListView.ListAdapter {
        private IdeaDetailAdapter() {
        }

        /**
         * Clearing the list view also empties the shared reply list, keeping the two in step.
         */
        protected void onClearAllItems() {
            IdeaDetailController.this.mReplies.clear();
        }

        /**
         * Fetches the first page at offset 0 and replaces mReplies wholesale, so a refresh swaps
         * any locally inserted replies for server data. More pages are assumed only when exactly
         * 10 came back. With 25 replies the pages are 10, 10 and 5, and the third ends paging.
         */
        protected boolean onLoadItemUpdates() {
            getServerData(IdeaDetailController.this.mInfo.mIdeaId, 0, 10, new DkCloudStorage.FetchIdeaRepliesHandler() {
                public void onFetchIdeaRepliesOk(int totalCount, LinkedList<DkCommentReply> replies) {
                    IdeaDetailController.this.mReplies.clear();
                    IdeaDetailController.this.mReplies.addAll(replies);
                    IdeaDetailController.this.mTotalCount = totalCount;
                    IdeaDetailController.this.refreshReplyCount();
                    IdeaDetailAdapter.this.notifyLoadingDone(replies.size() == 10);
                }

                public void onFetchIdeaRepliesError(String error) {
                    IdeaDetailAdapter.this.notifyLoadingDone(false);
                }
            });
            return true;
        }

        /**
         * The next offset is the current item count: after 10 loaded replies the request asks for
         * offset 10. Any local insert or delete therefore shifts that offset by one.
         */
        protected void onLoadMoreItems(int itemCount) {
            getServerData(IdeaDetailController.this.mInfo.mIdeaId, getItemCount(), 10, new DkCloudStorage.FetchIdeaRepliesHandler() {
                public void onFetchIdeaRepliesOk(int totalCount, LinkedList<DkCommentReply> list) {
                    IdeaDetailController.this.mReplies.addAll(list);
                    IdeaDetailController.this.mTotalCount = totalCount;
                    IdeaDetailController.this.refreshReplyCount();
                    IdeaDetailAdapter.this.notifyLoadingDone(list.size() == 10);
                }

                // A failed fetch ends loading and reports no further pages.
                public void onFetchIdeaRepliesError(String error) {
                    IdeaDetailAdapter.this.notifyLoadingDone(false);
                }
            });
        }

        public int getItemCount() {
            return IdeaDetailController.this.mReplies.size();
        }

        public Object getItem(int index) {
            return IdeaDetailController.this.mReplies.get(index);
        }

        /**
         * Reuses the recycled row when one is given. Reply text is capped at 3 lines with an
         * ending ellipsis; tapping the row opens the full text.
         */
        public View getItemView(int index, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(IdeaDetailController.this.getContext()).inflate(R.layout.reading__idea_detail_item_view, parent, false);
            }
            DkCommentReply reply = IdeaDetailController.this.mReplies.get(index);
            ((TextView) convertView.findViewById(R.id.reading__idea_detail_item_view__author)).setText(reply.mUser.mNickName);
            DkTextView contentView = (DkTextView) convertView.findViewById(R.id.reading__idea_detail_item_view__content);
            contentView.setText(reply.mContent);
            contentView.setGravity(Gravity.FILL_HORIZONTAL);
            contentView.setMaxLines(3);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            return convertView;
        }

        /**
         * A recycled view is reused only if it is a TextView. The message is chosen on every call
         * from the current network state, so a reused view always shows up-to-date text.
         */
        public View getEmptyView(View convertView, ViewGroup parent) {
            TextView emptyView;
            if (convertView == null || !(convertView instanceof TextView)) {
                emptyView = new TextView(IdeaDetailController.this.getContext());
                emptyView.setTextSize(17.0f);
                emptyView.setTextColor(Color.parseColor("#999999"));
                emptyView.setGravity(Gravity.CENTER);
                emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                emptyView = (TextView) convertView;
            }
            if (NetworkMonitor.get().isNetworkConnected()) {
                emptyView.setText(R.string.reading__idea_detail_view__empty);
            } else {
                emptyView.setText(R.string.reading__idea_present_empty_view__network_problem);
            }
            return emptyView;
        }

        /**
         * Single route for both first-page and next-page fetches. Results come back through the
         * handler, not a return value.
         */
        private void getServerData(String ideaId, int offset, int count, DkCloudStorage.FetchIdeaRepliesHandler fetchIdeaRepliesHandler) {
            DkCloudStorage.get().getIdeaReplies(ideaId, offset, count, fetchIdeaRepliesHandler);
        }
    }

    /**
     * Binds the idea header from info, builds the reply list with its header and handlers, and
     * wires the comment bar. No replies are fetched here; that waits for onActive.
     */
    public IdeaDetailController(ManagedContextBase context, final DkCloudIdeaItemInfo info) {
        super(context);
        this.mInfo = info;
        setContentView(R.layout.reading__idea_detail_view);
        findViewById(R.id.reading__idea_detail_view__back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IdeaDetailController.this.requestDetach();
            }
        });
        ((TextView) findViewById(R.id.reading__idea_detail_view__nickname)).setText(info.mUser.mNickName);
        final ImageView likedView = (ImageView) findViewById(R.id.reading__idea_detail_view__like);
        final TextView likeCountView = (TextView) findViewById(R.id.reading__idea_detail_view__like_count);
        int likeIcon = info.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike;
        likedView.setImageResource(likeIcon);
        likeCountView.setText(String.valueOf(info.mLikeCount));
        View.OnClickListener onclick = new View.OnClickListener() {
            public void onClick(View v) {
                // Requests the opposite of the current like state and flips local state only on
                // success. Example: liked with 12 likes requests unlike, and on OK mLiked becomes
                // false and the count becomes 11. The icon and the count share this listener.
                DkCloudStorage.get().updateLikeStatus(info.mIdeaId, !info.mLiked, new DkCloudStorage.ReportErrorHandler() {
                    public void onReportErrorOk() {
                        info.mLiked = !info.mLiked;
                        info.mLikeCount += info.mLiked ? 1 : -1;
                        likedView.setImageResource(info.mLiked ? R.drawable.reading__idea_present_item_view__liked : R.drawable.reading__idea_present_item_view__dislike);
                        likeCountView.setText(String.valueOf(info.mLikeCount));
                    }

                    public void onReportErrorError(String error) {
                        if (!TextUtils.isEmpty(error)) {
                            DkToast.makeText(IdeaDetailController.this.getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        likedView.setOnClickListener(onclick);
        likeCountView.setOnClickListener(onclick);
        ((TextView) findViewById(R.id.reading__idea_detail_view__pub_time)).setText(ReaderUi.formatDate(getContext(), info.mModifyTime));
        // The idea text is capped at 10 lines with an ending ellipsis.
        DkTextView contentView = (DkTextView) findViewById(R.id.reading__idea_detail_view__content);
        contentView.setText(info.mIdeaContent);
        contentView.setGravity(Gravity.FILL_HORIZONTAL);
        contentView.setMaxLines(10);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        // Inflated without a parent and later set as the list's hat view, so the reply count
        // scrolls with the replies.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.reading__idea_detail_header_view, null);
        this.mReplyCountView = (TextView) header.findViewById(R.id.reading__idea_detail_view__replies_count);
        this.mReplyCountDivider = header.findViewById(R.id.reading__idea_detail_view__replies_count_divider);
        // Seeding from the idea's comment count lets the header show a total before the first
        // fetch returns.
        this.mTotalCount = info.mCommentCount;
        refreshReplyCount();
        this.mReplyListView = new DkWebListView(getContext());
        // Rows are separated by a grey line inset 25 dp on each side.
        this.mReplyListView.setRowDivider(new InsetDrawable(new HorzLineDrawable(getResources().getColor(R.color.general__shared__999999)), UiUtils.dip2px(getContext(), 25.0f), 0, UiUtils.dip2px(getContext(), 25.0f), 0));
        this.mReplyListView.setNumColumns(1);
        this.mReplyListView.setBackgroundColor(Color.WHITE);
        this.mAdapter = new IdeaDetailAdapter();
        this.mReplyListView.setAdapter(this.mAdapter);
        this.mReplyListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            public void onItemClick(HatGridView gridView, View view, int itemIndex) {
                // Tapping a reply opens an answer dialog for that reply.
                new FullContentInputDialog(IdeaDetailController.this.getContext(), (DkCommentReply) IdeaDetailController.this.mAdapter.getItem(itemIndex)).show();
            }
        });
        this.mReplyListView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
            public void onItemLongPress(HatGridView gridView, View view, final int itemIndex) {
                final DkCommentReply reply = (DkCommentReply) IdeaDetailController.this.mAdapter.getItem(itemIndex);
                SpirtDialogBox dialog = new SpirtDialogBox(IdeaDetailController.this.getContext());
                User user = AccountManager.get().getMiUser();
                // True only when someone is signed in and their user id matches the reply
                // author's. That choice sets the dialog's single item, which is why menuIndex is
                // never read.
                final boolean selfComment = user != null && user.mUserId.equals(reply.mUser.mUserId);
                if (selfComment) {
                    dialog.addItem(R.string.bookshelf__general_shared__delete);
                } else {
                    dialog.addItem(R.string.reading__reading_idea_present_view__report);
                }
                dialog.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
                    public void onItemClick(int menuIndex) {
                        if (selfComment) {
                            // Deletes the reply, then on success removes it locally by the index
                            // captured at long-press time. An emptied list is told loading is done
                            // so it can show its empty view, and the header total drops by one.
                            DkCloudStorage.get().deleteIdeaComment(reply.mReplyId, String.valueOf(10), new DkCloudStorage.ReportErrorHandler() {
                                public void onReportErrorOk() {
                                    DkToast.makeText(IdeaDetailController.this.getContext(), R.string.reading__shared__idea_deleted, Toast.LENGTH_SHORT).show();
                                    IdeaDetailController.this.mReplies.remove(itemIndex);
                                    if (IdeaDetailController.this.mReplies.isEmpty()) {
                                        IdeaDetailController.this.mAdapter.notifyLoadingDone(false);
                                    } else {
                                        IdeaDetailController.this.mAdapter.notifyItemsChanged();
                                    }
                                    IdeaDetailController.this.mTotalCount = IdeaDetailController.this.mTotalCount - 1;
                                    IdeaDetailController.this.refreshReplyCount();
                                    IdeaDetailController.this.mReplyListView.refresh(false);
                                }

                                public void onReportErrorError(String error) {
                                    DkToast.makeText(IdeaDetailController.this.getContext(), R.string.bookshelf__shared__delete_fail, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            DkCloudStorage.get().reportIdeaComment(reply.mReplyId, String.valueOf(10), new DkCloudStorage.ReportErrorHandler() {
                                public void onReportErrorOk() {
                                    DkToast.makeText(IdeaDetailController.this.getContext(), R.string.reading__reading_idea_present_view__report_success, Toast.LENGTH_SHORT).show();
                                }

                                public void onReportErrorError(String error) {
                                    DkToast.makeText(IdeaDetailController.this.getContext(), R.string.reading__reading_idea_present_view__report_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                dialog.show();
            }
        });
        this.mReplyListView.setHatBodyView(header);
        ((ListPager) findViewById(R.id.reading__idea_detail_view__replies)).setListView(this.mReplyListView);
        ((TextView) findViewById(R.id.reading__shared_input_view__comment_hint)).setText(getContext().queryFeature(ReadingFeature.class).getIdeaHint());
        findViewById(R.id.reading__shared_input_view__comment).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Comments on the idea itself rather than on a reply; the hint names the idea's
                // author.
                String hint = String.format(IdeaDetailController.this.getContext().getResources().getString(R.string.reading__idea_input_view__reply), info.mUser.mNickName);
                new IdeaInputDialog(IdeaDetailController.this.getContext(), hint, "", "", false, false, true, false, "comment", new IdeaInputDialog.addIdeaListener() {
                    public void cancel() {
                    }

                    public void addNote(final String text, boolean insertScreenshot) {
                        // Without an idea id nothing is sent, and only the fixed failure toast is
                        // shown.
                        if (TextUtils.isEmpty(info.mIdeaId)) {
                            DkToast.makeText(IdeaDetailController.this.getContext(), "回复失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        } else {
                            // On success the same local insertion runs as in
                            // FullContentInputDialog: the new reply goes first, the list is
                            // updated, and the total rises by one.
                            DkCloudStorage.get().createIdeaComment(info.mIdeaId, text, new DkCloudStorage.ReportErrorHandler() {
                                public void onReportErrorOk() {
                                    DkCommentReply newReply = new DkCommentReply();
                                    newReply.mUser.copy(AccountManager.get().getMiUser());
                                    newReply.mContent = text;
                                    IdeaDetailController.this.mReplies.addFirst(newReply);
                                    if (IdeaDetailController.this.mAdapter.getListState() == DkWebListView.ListState.EMPTY) {
                                        IdeaDetailController.this.mAdapter.notifyLoadingDone(false);
                                    } else {
                                        IdeaDetailController.this.mAdapter.notifyItemsChanged();
                                    }
                                    IdeaDetailController.this.mTotalCount = IdeaDetailController.this.mTotalCount + 1;
                                    IdeaDetailController.this.refreshReplyCount();
                                    IdeaDetailController.this.mReplyListView.refresh(false);
                                }

                                public void onReportErrorError(String error) {
                                    if (!TextUtils.isEmpty(error)) {
                                        DkToast.makeText(IdeaDetailController.this.getContext(), error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Only the first activation triggers the initial fetch. Later activations keep the list as it
     * is.
     */
    protected void onActive(boolean first) {
        super.onActive(first);
        if (first) {
            this.mReplyListView.refresh(true);
        }
    }

    /**
     * Shows the formatted total with its divider only when the total is positive; for example, 3
     * fills the count string with 3. Zero or a negative total hides both views.
     */
    private void refreshReplyCount() {
        if (this.mTotalCount > 0) {
            this.mReplyCountView.setText(String.format(getString(R.string.reading__idea_detail_view__comment_count), Integer.valueOf(this.mTotalCount)));
            this.mReplyCountView.setVisibility(View.VISIBLE);
            this.mReplyCountDivider.setVisibility(View.VISIBLE);
            return;
        }
        this.mReplyCountView.setVisibility(View.GONE);
        this.mReplyCountDivider.setVisibility(View.GONE);
    }
}
