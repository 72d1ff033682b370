/*
 * Shows the user's feed messages in a selectable list. Pages are fetched from
 * DkFeedMessagesManager into mMessages, and the inner adapter reads that list for its counts,
 * items and row views. The adapter's load-more and refresh hooks both go through getMoreMessages.
 * Before new messages are appended, unsupported types and ids already in the list are dropped. A
 * tap on a row toggles its selection in edit mode or otherwise opens a page chosen by message
 * type, and a long press enters edit mode. deleteSelected asks for confirmation, removes the
 * selected messages through the manager, and removes them from mMessages only when that succeeds.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.social.message.DkAllOnTopMessageActionParams;
import com.evlerio.reader.domain.social.message.DkAllReplyMessageActionParams;
import com.evlerio.reader.domain.social.message.DkAllVoteMessageActionParams;
import com.evlerio.reader.domain.social.message.DkCommentReplyMessageActionParams;
import com.evlerio.reader.domain.social.message.DkCommentReplyOfReplyMessageActionParams;
import com.evlerio.reader.domain.social.message.DkFeedMessagesManager;
import com.evlerio.reader.domain.social.message.DkIdeaLikeMessageActionParams;
import com.evlerio.reader.domain.social.message.DkIdeaReplyMessageActionParams;
import com.evlerio.reader.domain.social.message.DkMessage;
import com.evlerio.reader.domain.social.message.DkMessagesManager;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.statistics.auto.processor.ItemViewExposeLogger;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.bookshelf.ListSelectionAdapter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.EmptyViewPresenter;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.store.comment.CommentControllerV4;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MessageCenterView extends WebListBaseView {
    /**
     * Single backing list for the adapter, which indexes it directly. Refresh clears and refills
     * it, load-more appends to it, and a successful delete removes from it.
     */
    private final ArrayList<DkMessage> mMessages = new ArrayList<>();
    /**
     * A field initializer runs before the constructor body, so the adapter already exists when
     * setAdapter is called below.
     */
    private final ListSelectionAdapter mMessageAdapter = new MessageCenterListSelectionAdapter();

    public MessageCenterView(Context context, Selectable selectable) {
        super(context, selectable);
        // This view shows neither the inherited header nor the search bar.
        mHeaderView.setVisibility(View.GONE);
        mSearchView.setVisibility(View.GONE);

        setAdapter(this.mMessageAdapter);

        // Rows are separated by a thin horizontal line that is inset 3dp from the left edge.
        Drawable divider = new HorzLineDrawable(getResources().getColor(R.color.general__shared__e9e9e9));
        this.mWebListView.setRowDivider(
                new InsetDrawable(divider,
                        UiUtils.dip2px(this.getContext(), 3f),
                        0, 0, 0));
        setBackgroundColor(getContext().getResources().getColor(R.color.general__shared__ffffff));

        // The theme feature may be missing, and then bottom padding falls back to 0 in both
        // branches.
        ThemeFeature themeFeature = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class);
        // The HD layout gets 15dp side padding and the other layout gets 10dp. Top padding is
        // always 0.
        if (ReaderEnv.get().forHd()) {
            int paddingLeftRightPx = UiUtils.dip2px(this.getContext(), 15f);
            this.mWebListView.setListPadding(
                    paddingLeftRightPx,
                    0,
                    paddingLeftRightPx,
                    themeFeature == null ? 0 : themeFeature.getTheme().getPagePaddingBottom());
        } else {
            int storePagePadding = UiUtils.dip2px(this.getContext(), 10f);
            this.mWebListView.setListPadding(
                    storePagePadding,
                    0,
                    storePagePadding,
                    themeFeature == null ? 0 : themeFeature.getTheme().getPagePaddingBottom());
        }
    }

    /**
     * Locking only disables pull-down refresh, and unLockCloudView below turns it back on.
     */
    @Override
    public void lockCloudView() {
        this.mWebListView.setPullDownRefreshEnabled(false);
    }

    @Override
    public void unLockCloudView() {
        this.mWebListView.setPullDownRefreshEnabled(true);
    }

    /**
     * Fetches up to size messages. The offset is 0 on refresh and otherwise the count already
     * loaded, so a load-more continues after the last row. For example, with 20 loaded, a
     * load-more of 10 queries offset 20 for 10 items. The listener's callbacks update mMessages
     * and then report the outcome to the adapter.
     */
    private void getMoreMessages(int size, final boolean isRefresh) {
        DkFeedMessagesManager.get().queryMessages(isRefresh ? 0 : this.mMessages.size(), size, true, new DkMessagesManager.MessagesQueryListener() {
            @Override
            public void onQueryOk(DkMessage[] dkMsgs, boolean hasMore) {
                // The old list is cleared only once new data arrives, so the rows stay visible
                // while a refresh is pending.
                if (isRefresh) {
                    mMessages.clear();
                }
                addMessages(dkMsgs);
                MessageCenterView.this.getAdapter().notifyLoadingDone(hasMore);
            }

            @Override
            public void onQueryFailed(DkMessage[] dkMsgs, String error) {
                // When a query fails but still returns messages, those are kept and loading is
                // reported done with hasMore false, so no further page is requested. An empty
                // result is reported as a loading error instead.
                if (dkMsgs.length > 0) {
                    if (isRefresh) {
                        mMessages.clear();
                    }
                    addMessages(dkMsgs);
                    MessageCenterView.this.getAdapter().notifyLoadingDone(false);
                } else {
                    MessageCenterView.this.getAdapter().notifyLoadingError();
                }
            }

            // A canceled query reports done with hasMore true, which leaves more loading possible
            // later.
            @Override
            public void onQueryCanceled() {
                MessageCenterView.this.getAdapter().notifyLoadingDone(true);
            }

            // Copies into an ArrayList because Arrays.asList is fixed-size and items are removed
            // below.
            private void addMessages(DkMessage[] msgs) {
                List<DkMessage> messages = new ArrayList(msgs.length);
                messages.addAll(Arrays.asList(msgs));

                // Drop unsupported messages and those already in the list
                for (int i = messages.size() - 1; i >= 0; --i) {
                    DkMessage message = messages.get(i);
                    if (!message.isSupportedType()) {
                        messages.remove(i);
                    } else {
                        boolean hasItem = false;
                        Iterator iterator = MessageCenterView.this.mMessages.iterator();

                        while (iterator.hasNext()) {
                            DkMessage oldMsg = (DkMessage) iterator.next();
                            if (oldMsg.mMessageId.equals(message.mMessageId)) {
                                hasItem = true;
                                break;
                            }
                        }

                        if (hasItem) {
                            messages.remove(i);
                        }
                    }
                }

                MessageCenterView.this.mMessages.addAll(messages);
                // In edit mode the edit controller is refreshed so its UI matches the enlarged
                // list.
                if (MessageCenterView.this.getViewMode() == ViewMode.Edit && MessageCenterView.this.mWebListEditController != null) {
                    MessageCenterView.this.mWebListEditController.refreshUi();
                }

            }
        });
    }

    /**
     * Cancel does nothing. On OK, a waiting dialog stays up until the delete callback dismisses
     * it. onFinish runs only after a successful delete and may be null.
     */
    public void deleteSelected(final Runnable onFinish) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(getContext());
        dialog.setPrompt(R.string.personal__message_center_view__delete_multiple);
        dialog.setCancelLabel(R.string.general__shared__cancel);
        dialog.setOkLabel(R.string.general__shared__ok);
        dialog.setCancelOnBack(true);
        dialog.setCancelOnTouchOutside(false);
        dialog.open(new OkCancelDialog.OnOkCancelListener() {
            public void onCancel(OkCancelDialog dialog) {
            }

            public void onOk(OkCancelDialog dialog1) {
                final DialogBox dialog = WaitingDialogBox.show(getContext(),
                        "",
                        getResources().getString(R.string.personal__message_center_view__deleting),
                        true,
                        true
                );
                // Only DkMessage entries among the selected items are sent for deletion.
                List<Object> selectedItems = mMessageAdapter.getSelectedItems();
                final List<DkMessage> messages = new ArrayList<DkMessage>();
                for (Object object : selectedItems) {
                    if (object instanceof DkMessage) {
                        messages.add((DkMessage) object);
                    }
                }
                DkFeedMessagesManager.get().removeMessages(messages, new DkMessagesManager.MessagesDeleteListener() {
                    public void onDeleteOk() {
                        // The list is updated and the load is reported done with hasMore false
                        // only when something was selected. The success toast is shown either way,
                        // and with an empty selection its count is 0.
                        if (messages.size() > 0) {
                            mMessages.removeAll(messages);
                            notifyBooksLoadDone(false);
                        }

                        // The count of deleted messages is formatted into the success string. A
                        // duration of 0 equals Toast.LENGTH_SHORT.
                        DkToast.makeText(getContext(),
                                String.format(MessageCenterView.this.getResources().getString(R.string.personal__message_center_view__succeed), messages.size()),
                                0
                        ).show();

                        dialog.dismiss();
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }

                    // On failure mMessages is left unchanged and onFinish is not called.
                    public void onDeleteFailed(String error) {
                        DkToast.makeText(getContext(), R.string.personal__message_center_view__fail, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Presents mMessages as one group whose children are all the messages, with each row logged
     * for exposure. Selection positions are always (0, index).
     */
    private class MessageCenterListSelectionAdapter extends ListSelectionAdapter {
        private final ItemViewExposeLogger mItemViewExposeLogger = new ItemViewExposeLogger(AutoLogManager.get());

        public MessageCenterListSelectionAdapter() {
        }

        protected int getGroupNum() {
            return 1;
        }

        protected int getChildNum(int groupPosition) {
            return this.getItemCount();
        }

        /**
         * Clearing all items empties the shared backing list itself.
         */
        protected void onClearAllItems() {
            MessageCenterView.this.mMessages.clear();
        }

        protected void onLoadMoreItems(int count) {
            MessageCenterView.this.getMoreMessages(count, false);
        }

        /**
         * Refresh asks for one more message than is currently loaded, starting at offset 0, so the
         * refreshed page covers at least the rows already shown. For example, with 20 loaded it
         * queries offset 0 for 21.
         */
        protected boolean onLoadItemUpdates() {
            MessageCenterView.this.getMoreMessages(MessageCenterView.this.mMessages.size() + 1, true);
            return true;
        }

        public int getItemCount() {
            return MessageCenterView.this.mMessages.size();
        }

        public Object getItem(int position) {
            return MessageCenterView.this.mMessages.get(position);
        }

        /**
         * Builds the row through FeedMessageItemPresenter, passing convertView for reuse, and then
         * adjusts the checkbox and attaches the handlers. The index and message are captured when
         * the row is bound, and the listeners use those values.
         */
        public View getItemView(final int index, View convertView, ViewGroup parent) {
            final ManagedContextBase context = ManagedContext.of(MessageCenterView.this.getContext());
            final DkMessage message;
            convertView = (new FeedMessageItemPresenter(context,
                    message = MessageCenterView.this.mMessages.get(index),
                    convertView, parent)).getView();
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.personal__feed_message_item_view__checkbox);
            // The checkbox appears only in edit mode, where it mirrors the adapter's selection
            // state for child index of group 0.
            if (this.getViewMode() == ViewMode.Edit) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(this.isChildItemSelected(0, index));
            } else {
                checkBox.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In edit mode a tap goes to onListItemClick instead of navigation.
                    if (getViewMode() == ViewMode.Edit) {
                        MessageCenterView.this.onListItemClick(0, index);
                    } else {
                        DkAllReplyMessageActionParams replyMessageParams;
                        StorePageController storePageController;
                        // Each type casts mActionParams to its own params class and opens a
                        // matching page. Reply, vote and on-top messages push a half page. Comment
                        // replies call showBookComments with the book's uuid.
                        switch (message.mMessageType) {
                            case DkMessage.MESSAGE_TYPE_COMMENT_REPLY:
                                DkCommentReplyMessageActionParams commentReplyParams = (DkCommentReplyMessageActionParams) message.mActionParams;
                                CommentControllerV4.showBookComments(context, commentReplyParams.mComment.mBookUuid);
                                break;
                            case DkMessage.MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY:
                                DkCommentReplyOfReplyMessageActionParams replyOfReplyParams = (DkCommentReplyOfReplyMessageActionParams) message.mActionParams;
                                CommentControllerV4.showBookComments(context, replyOfReplyParams.mComment.mBookUuid);
                                break;
                            case DkMessage.MESSAGE_TYPE_ALL_REPLY:
                                replyMessageParams = (DkAllReplyMessageActionParams) message.mActionParams;
                                context.queryFeature(ReaderFeature.class).pushHalfPageSmoothly(
                                        CommentControllerV4.showComment(context, replyMessageParams.mReply.mReplyType, replyMessageParams.mReply.mObjectId), null);
                                break;
                            case DkMessage.MESSAGE_TYPE_ALL_VOTE:
                                DkAllVoteMessageActionParams voteMessageParams = (DkAllVoteMessageActionParams) message.mActionParams;
                                // Votes whose mVoteType is 2 open nothing.
                                if (voteMessageParams.mVote.mVoteType != 2) {
                                    context.queryFeature(ReaderFeature.class).pushHalfPageSmoothly(
                                            CommentControllerV4.showComment(context, voteMessageParams.mVote.mVoteType, voteMessageParams.mVote.mObjectId), null);
                                }
                                break;
                            case DkMessage.MESSAGE_TYPE_ALL_ON_TOP:
                                DkAllOnTopMessageActionParams onTopMessageParams = (DkAllOnTopMessageActionParams) message.mActionParams;
                                context.queryFeature(ReaderFeature.class).pushHalfPageSmoothly(
                                        WebPageHelper.createDiscoveryPage(context, onTopMessageParams.mOnTop.mObjectId), null);
                                break;
                            // Idea reply and idea like both load the idea comment page for the
                            // object id into a new StorePageController and push it as a half page.
                            // Any other type does nothing on tap.
                            default:
                                switch (message.mMessageType) {
                                    case DkMessage.MESSAGE_TYPE_IDEA_REPLY:
                                        DkIdeaReplyMessageActionParams ideaReplyMessageParams = (DkIdeaReplyMessageActionParams) message.mActionParams;
                                        storePageController = new StorePageController(context);
                                        storePageController.loadUrl(DkServerUriConfig.get().getIdeaCommentUrl(ideaReplyMessageParams.mReply.mObjectId));
                                        context.queryFeature(ReaderFeature.class).pushHalfPageSmoothly(
                                                storePageController, null);
                                        break;
                                    case DkMessage.MESSAGE_TYPE_IDEA_LIKE:
                                        DkIdeaLikeMessageActionParams ideaLikeMessageParams = (DkIdeaLikeMessageActionParams) message.mActionParams;
                                        storePageController = new StorePageController(context);
                                        storePageController.loadUrl(DkServerUriConfig.get().getIdeaCommentUrl(ideaLikeMessageParams.mVote.mObjectId));
                                        context.queryFeature(ReaderFeature.class).pushHalfPageSmoothly(
                                                storePageController, null);
                                        break;
                                }
                        }
                    }

                }
            });
            // A long press enters edit mode with this row as the starting item. Returning true
            // consumes the press, so no click follows.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    MessageCenterView.this.mSelectable.gotoEdit(0, index);
                    return true;
                }
            });
            // Each shown row is logged by index with its type name under the key "type".
            HashMap<String, String> hasMap = new HashMap<String, String>();
            hasMap.put("type", this.getMessageType(message));
            this.mItemViewExposeLogger.onView(index, convertView, hasMap);
            return convertView;
        }

        /**
         * Uses the same type cases as the click handler. Any type it does not list maps to an
         * empty string.
         */
        private String getMessageType(DkMessage message) {
            switch (message.mMessageType) {
                case DkMessage.MESSAGE_TYPE_COMMENT_REPLY:
                    return "MESSAGE_TYPE_COMMENT_REPLY";
                case DkMessage.MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY:
                    return "MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY";
                case DkMessage.MESSAGE_TYPE_ALL_REPLY:
                    return "MESSAGE_TYPE_ALL_REPLY";
                case DkMessage.MESSAGE_TYPE_ALL_VOTE:
                    return "MESSAGE_TYPE_ALL_VOTE";
                case DkMessage.MESSAGE_TYPE_ALL_ON_TOP:
                    return "MESSAGE_TYPE_ALL_ON_TOP";
                default:
                    switch (message.mMessageType) {
                        case DkMessage.MESSAGE_TYPE_IDEA_REPLY:
                            return "MESSAGE_TYPE_IDEA_REPLY";
                        case DkMessage.MESSAGE_TYPE_IDEA_LIKE:
                            return "MESSAGE_TYPE_IDEA_LIKE";
                        default:
                            return "";
                    }
            }
        }

        /**
         * A new empty-state view with an icon and two text lines is built on every call, and
         * convertView is not reused.
         */
        public View getEmptyView(View convertView, ViewGroup parent) {
            EmptyViewPresenter view = new EmptyViewPresenter(MessageCenterView.this.getContext());
            view.setEmptyImage(R.drawable.personal__no_message_icon);
            view.setFirstLineText(R.string.personal__message_empty_view__no_message);
            view.setSecondLineText(R.string.personal__message_empty_view__no_message_description);
            return view.getEmptyView();
        }
    }
}
