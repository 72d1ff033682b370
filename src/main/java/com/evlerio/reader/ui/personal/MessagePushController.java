/*
 * Shows the user's received push and system messages in a pull-to-refresh list with an edit mode
 * for selecting and deleting them. The shared mMessages list is filled by DkPushManager query
 * callbacks and read by the adapter. The controller hosts the view and forwards every Selectable
 * call (select, delete, lock) to it. It listens for push changes only while active. A query with
 * both paging arguments at zero replaces the list. Any other query appends the next page, located
 * by the number of loaded system messages and the receive time of a loaded push message.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.cloud.push.DkCloudPushListener;
import com.evlerio.reader.domain.cloud.push.DkCloudPushMessage;
import com.evlerio.reader.domain.cloud.push.DkPushManager;
import com.evlerio.reader.domain.cloud.push.DkSystemMessage;
import com.evlerio.reader.domain.cloud.push.MessagesQueryListener;
import com.evlerio.reader.domain.social.message.DkMessage;
import com.evlerio.reader.domain.social.message.DkMessagesManager;
import com.evlerio.reader.domain.social.message.DkSystemMessageActionParams;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.statistics.auto.processor.ItemViewExposeLogger;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.bookshelf.ListSelectionAdapter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.EmptyViewPresenter;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessagePushController extends Controller implements DkCloudPushListener, Selectable {
    /**
     * Mixed list of both message kinds. The adapter treats an entry with a null mPushMessage as a
     * system message. Because the adapter exposes one group, a row position in group 0 is the
     * index into this list.
     */
    private final ArrayList<DkSystemMessage> mMessages = new ArrayList<>();
    private final MessagePushView mMessagePushView;

    public MessagePushController(ManagedContextBase context) {
        super(context);
        // The view must be set as content view before activation, because markMessageReaded posts
        // its task through getContentView().
        this.mMessagePushView = new MessagePushView(getContext(), this);
        setContentView(this.mMessagePushView);
    }

    /**
     * The data is reloaded before the listener is registered, and onDeactive removes the listener
     * before anything else, so count callbacks only arrive while the screen is active.
     */
    protected void onActive(boolean first) {
        super.onActive(first);
        this.mMessagePushView.refreshData(true);
        markMessageReaded();
        DkPushManager.get().addMessageListener(this);
    }

    protected void onDeactive() {
        DkPushManager.get().removeMessageListener(this);
        super.onDeactive();
    }

    /**
     * Does nothing when the unread count is zero. Otherwise it issues a first-page query (0, 0),
     * whose result clears and refills mMessages, and then schedules another mark-as-read.
     */
    public void onPushMessageCountChanged() {
        if (DkPushManager.get().getUnreadMessageCount() > 0) {
            this.mMessagePushView.getMoreMessage(0, 0);
            markMessageReaded();
        }
    }

    /**
     * Clears the unread state through DkPushManager three seconds (3000 ms) after the call, by
     * posting to the content view rather than clearing it at once.
     */
    private void markMessageReaded() {
        getContentView().postDelayed(new Runnable() {
            public void run() {
                DkPushManager.get().markMessageRead();
            }
        }, 3000);
    }

    /**
     * Each Selectable method below delegates to the inner view. Indices use group 0 because the
     * list has a single group.
     */
    public void gotoEdit(int groupIndex, int childIndex) {
        this.mMessagePushView.gotoEdit(groupIndex, childIndex);
    }

    public void exitEdit() {
        this.mMessagePushView.exitEdit();
    }

    public void selectAll() {
        this.mMessagePushView.selectAll();
    }

    public void unSelectAll() {
        this.mMessagePushView.unSelectAll();
    }

    public void deleteSelected(Runnable runnable) {
        this.mMessagePushView.deleteSelected(runnable);
    }

    public int getSelectedCount() {
        return this.mMessagePushView.getSelectedCount();
    }

    /**
     * Locking disables pull-down refresh on the list, and unlocking re-enables it.
     */
    public void lockBelowView() {
        this.mMessagePushView.lockCloudView();
    }

    public boolean isSelectedAll() {
        return this.mMessagePushView.isSelectedAll();
    }

    public void unLockBelowView() {
        this.mMessagePushView.unLockCloudView();
    }

    public void onListItemClick(int groupIndex, int childIndex) {
        this.mMessagePushView.onListItemClick(groupIndex, childIndex);
    }

    public String getTopUnSelectText() {
        return getString(R.string.personal__message_push_view__edit_title);
    }

    public String getTopSelectedText() {
        return getString(R.string.personal__message_push_view__edit_selected);
    }

    /**
     * No bottom text is shown for this list.
     */
    public String getBottomText() {
        return null;
    }

    class MessagePushView extends WebListBaseView {
        public MessagePushView(Context context, Selectable selectable) {
            super(context, selectable);
            // Header and search bars are hidden. The row divider is inset 3 dp from the left edge.
            this.mHeaderView.setVisibility(View.GONE);
            this.mSearchView.setVisibility(View.GONE);
            this.mWebListView.setRowDivider(new InsetDrawable(new HorzLineDrawable(getResources().getColor(
                    R.color.general__shared__e9e9e9)), UiUtils.dip2px(getContext(), 3.0f), 0, 0, 0));
            setBackgroundColor(getContext().getResources().getColor(R.color.general__shared__ff6518));
            ThemeFeature themeFeature = ManagedContext.of(getContext()).queryFeature(
                    ThemeFeature.class);
            // Side padding is 15 dp on HD layouts and 10 dp otherwise. Bottom padding comes from
            // the theme, or is 0 when no ThemeFeature is available.
            if (ReaderEnv.get().forHd()) {
                int dip2px = UiUtils.dip2px(getContext(), 15.0f);
                this.mWebListView.setListPadding(dip2px, 0, dip2px, themeFeature == null ? 0 : themeFeature.getTheme()
                        .getPagePaddingBottom());
            } else {
                int dip2px2 = UiUtils.dip2px(getContext(), 10.0f);
                this.mWebListView.setListPadding(dip2px2, 0, dip2px2, themeFeature == null ? 0 : themeFeature
                        .getTheme().getPagePaddingBottom());
            }
            this.mWebListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
                public void onItemClick(HatGridView hatGridView, View view, int position) {
                    // In edit mode a tap only toggles the row's selection and never opens the
                    // message.
                    if (MessagePushView.this.getViewMode() == ViewMode.Edit) {
                        MessagePushView.this.onListItemClick(0, position);
                        return;
                    }
                    DkSystemMessage dkSystemMessage = (DkSystemMessage) MessagePushView.this.getAdapter().getItem(
                            position);
                    DkCloudPushMessage mPushMessage = dkSystemMessage.mPushMessage;
                    if (mPushMessage != null) {
                        // A push message counts as expired when its end time is set and already
                        // passed, or when it has no action parameters. An end time of 0 means it
                        // never expires. With end time 1000 and a current time of 2000 the toast
                        // is shown, and the click is neither reported nor navigated.
                        if ((mPushMessage.getEndTime() != 0 && mPushMessage.getEndTime() <= System.currentTimeMillis())
                                || TextUtils.isEmpty(mPushMessage.getActionParamString())) {
                            DkToast.makeText(MessagePushView.this.getContext(), R.string.personal__message_push_view__expired, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The click is reported before navigating, and only for messages that
                        // passed the expiry check.
                        DkPushManager.get().reportMessageClick(mPushMessage);
                        ReaderFeature readerFeature = ManagedContext.of(
                                MessagePushView.this.getContext()).queryFeature(ReaderFeature.class);
                        // URL-type messages open their own action URL. Every other push type opens
                        // the in-app message action route, with the message object passed along.
                        if (mPushMessage.getMessageType() == DkCloudPushMessage.ActionType.URL) {
                            readerFeature.navigate(mPushMessage.getActionUrl(), null, true, null);
                        } else {
                            readerFeature.navigate("evlerio-reader://store/action/message", mPushMessage, true, null);
                        }
                    } else if (dkSystemMessage.mSystemMessage != null
                            && dkSystemMessage.mSystemMessage.mMessageType == 13
                            && (dkSystemMessage.mSystemMessage.mActionParams instanceof DkSystemMessageActionParams)) {
                        // Reached only for system messages of type 13 whose action params are
                        // DkSystemMessageActionParams; they open their mUrl. Other system messages
                        // do nothing on tap.
                        DkSystemMessageActionParams dkSystemMessageActionParams = (DkSystemMessageActionParams) dkSystemMessage.mSystemMessage.mActionParams;
                        ManagedContext.of(MessagePushView.this.getContext()).queryFeature(
                                ReaderFeature.class).navigate(dkSystemMessageActionParams.mUrl, null, true, null);
                    }
                }
            });
            this.mWebListView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
                public void onItemLongPress(HatGridView hatGridView, View view, int position) {
                    // A long press enters edit mode through the Selectable, which calls back into
                    // this view's gotoEdit with the pressed row.
                    MessagePushView.this.mSelectable.gotoEdit(0, position);
                }
            });
            setAdapter(new MessageListSelectionAdapter());
        }

        public void lockCloudView() {
            this.mWebListView.setPullDownRefreshEnabled(false);
        }

        public void unLockCloudView() {
            this.mWebListView.setPullDownRefreshEnabled(true);
        }

        /**
         * Query results arrive through the listener. Only the exact pair (0, 0) clears mMessages
         * before appending, so refreshes replace the list and any other pair adds a page.
         */
        private void getMoreMessage(final int systemMessageIndex, final long lastPushMessageTime) {
            DkPushManager.get().getReceivedMessages(systemMessageIndex, lastPushMessageTime, new MessagesQueryListener() {
                public void onQueryOk(DkSystemMessage[] systemMessageList, boolean hasMore) {
                    if (systemMessageIndex == 0 && lastPushMessageTime == 0) {
                        mMessages.clear();
                    }
                    for (DkSystemMessage systemMessage : systemMessageList) {
                        mMessages.add(systemMessage);
                    }
                    // In edit mode the edit controller UI is refreshed so its selection state
                    // reflects the new rows.
                    if (getViewMode() == ViewMode.Edit && mWebListEditController != null) {
                        mWebListEditController.refreshUi();
                    }
                    // hasMore tells the adapter whether further pages can be requested.
                    getAdapter().notifyLoadingDone(hasMore);
                }

                public void onQueryFailed(DkSystemMessage[] systemMessageList, String errorMsg) {
                    // On failure a toast is shown only for a non-empty error message, but the
                    // adapter is always told loading failed.
                    if (!TextUtils.isEmpty(errorMsg)) {
                        DkToast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    getAdapter().notifyLoadingError();
                }
            });
        }

        /**
         * Asks for confirmation first. Back cancels the dialog, touching outside does not, and
         * cancelling neither deletes nor runs onFinish.
         */
        public void deleteSelected(final Runnable onFinish) {
            ConfirmDialogBox okCancelDialog = new ConfirmDialogBox(getContext());
            okCancelDialog.setPrompt(R.string.personal__message_push_view__delete_multiple);
            okCancelDialog.setCancelLabel(R.string.general__shared__cancel);
            okCancelDialog.setOkLabel(R.string.general__shared__ok);
            okCancelDialog.setCancelOnBack(true);
            okCancelDialog.setCancelOnTouchOutside(false);
            okCancelDialog.open(new OkCancelDialog.OnOkCancelListener() {
                public void onOk(OkCancelDialog okCancelDialog) {
                    final DialogBox dialog = WaitingDialogBox.show(getContext(), "", getResources().getString(
                            R.string.personal__message_push_view__deleting), true, true);
                    // Only selected items that are DkSystemMessage instances are sent for
                    // deletion. A waiting dialog stays open until either callback dismisses it.
                    final List<Object> selectedItems = getAdapter().getSelectedItems();
                    final List<DkSystemMessage> arrayList = new ArrayList<>();
                    for (Object item : selectedItems) {
                        if (item instanceof DkSystemMessage) {
                            arrayList.add((DkSystemMessage) item);
                        }
                    }
                    DkPushManager.get().deleteMessages(arrayList, new DkMessagesManager.MessagesDeleteListener() {
                        public void onDeleteOk() {
                            // Rows are removed locally only after the server confirms the
                            // deletion. The success toast formats the count, so 3 deleted items
                            // put 3 into the message, and 0 is shown when nothing was selected.
                            if (arrayList.size() > 0) {
                                mMessages.removeAll(arrayList);
                                // notifyBooksLoadDone(false) is called to redisplay the shortened
                                // list.
                                MessagePushView.this.notifyBooksLoadDone(false);
                            }
                            DkToast.makeText(
                                    getContext(),
                                    String.format(
                                            getResources().getString(R.string.personal__message_push_view__succeed),
                                            Integer.valueOf(arrayList.size())), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            // onFinish runs after both success and failure, each time after the
                            // waiting dialog is dismissed.
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }

                        public void onDeleteFailed(String msg) {
                            DkToast.makeText(getContext(), R.string.personal__message_push_view__fail, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    });
                }

                public void onCancel(OkCancelDialog okCancelDialog) {
                }
            });
        }

        /**
         * Adapter over mMessages that presents one group whose children are all messages, with the
         * selection state supplied by ListSelectionAdapter.
         */
        private class MessageListSelectionAdapter extends ListSelectionAdapter {
            private final ItemViewExposeLogger mItemViewExposeLogger;

            public MessageListSelectionAdapter() {
                this.mItemViewExposeLogger = new ItemViewExposeLogger(AutoLogManager.get());
            }

            /**
             * Leaves mMessages untouched. In this code the list is only emptied by a first-page
             * query result, and only shrunk by confirmed deletions.
             */
            protected void onClearAllItems() {
            }

            /**
             * Builds a new empty-state view, with icon and two lines of text, on each call.
             */
            public View getEmptyView(View view, ViewGroup viewGroup) {
                EmptyViewPresenter emptyViewPresenter = new EmptyViewPresenter(MessagePushView.this.getContext());
                emptyViewPresenter.setEmptyImage(R.drawable.personal__no_message_icon);
                emptyViewPresenter.setFirstLineText(R.string.personal__message_empty_view__no_notification);
                emptyViewPresenter.setSecondLineText(R.string.personal__message_empty_view__no_notification_description);
                return emptyViewPresenter.getEmptyView();
            }

            public View getItemView(int pos, View convertView, ViewGroup parent) {
                // Inflates a row only when no recycled view is supplied. Every field below is
                // rewritten on each call, so a recycled row never keeps another message's data.
                if (convertView == null) {
                    convertView = LayoutInflater.from(MessagePushView.this.getContext()).inflate(
                            R.layout.personal__message_push_item_view, parent, false);
                }
                DkSystemMessage dkSystemMessage = getItem(pos);
                View findViewById = convertView.findViewById(R.id.personal__message_push_item_view__state);
                TextView textView = (TextView) convertView.findViewById(R.id.personal__message_push_item_view__pub_time);
                TextView textView2 = (TextView) convertView.findViewById(R.id.personal__message_push_item_view__name);
                TextView textView3 = (TextView) convertView.findViewById(R.id.personal__message_push_item_view__desc);
                if (dkSystemMessage.mPushMessage != null) {
                    DkCloudPushMessage dkCloudPushMessage = dkSystemMessage.mPushMessage;
                    // An untitled push message falls back to a generic name string.
                    if (TextUtils.isEmpty(dkCloudPushMessage.getMessageTitle())) {
                        textView2.setText(R.string.personal__message_push_item_view__name);
                    } else {
                        textView2.setText(dkCloudPushMessage.getMessageTitle());
                    }
                    // The state indicator is disabled only for a push message whose end time is
                    // set and already passed. For example, an end time of 1000 with a current time
                    // of 2000 gives disabled, while an end time of 0 leaves it enabled.
                    if (dkCloudPushMessage.getEndTime() != 0) {
                        findViewById.setEnabled(dkCloudPushMessage.getEndTime() > System.currentTimeMillis());
                    } else {
                        findViewById.setEnabled(true);
                    }
                    textView.setText(ReaderUi.formatDate(MessagePushView.this.getContext(),
                            dkCloudPushMessage.getReceivedDate().getTime()));
                    textView3.setText(dkCloudPushMessage.getMessageContent());
                } else {
                    DkMessage dkMessage = dkSystemMessage.mSystemMessage;
                    textView2.setText(dkMessage.mTitle);
                    findViewById.setEnabled(true);
                    textView3.setText(dkMessage.mContent);
                    // System message action times are in seconds and are multiplied by 1000 to get
                    // milliseconds, so 90 becomes 90000.
                    textView.setText(ReaderUi.formatDate(convertView.getContext(),
                            dkMessage.getActionTimeInSeconds() * 1000L));
                }
                CheckBox checkBox = (CheckBox) convertView.findViewById(
                        R.id.personal__message_push_item_view__checkbox);
                // The checkbox appears only in edit mode, where it is checked from the selection
                // state of child pos in group 0.
                if (getViewMode() == ViewMode.Edit) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(isChildItemSelected(0, pos));
                } else {
                    checkBox.setVisibility(View.GONE);
                }
                // Exposure is logged every time a row is bound, including recycled rows.
                reportExpose(pos, convertView, dkSystemMessage);
                return convertView;
            }

            /**
             * Adds a "valid" attribute ("true" or "false") only for push messages that have an end
             * time. System messages and push messages without expiry log an empty map. Any
             * Throwable is caught so that logging cannot break row binding.
             */
            private void reportExpose(int pos, View itemView, DkSystemMessage item) {
                try {
                    HashMap<String, String> attributes = new HashMap<>();
                    if (item.mPushMessage != null) {
                        DkCloudPushMessage dkCloudPushMessage = item.mPushMessage;
                        if (dkCloudPushMessage.getEndTime() != 0) {
                            attributes.put("valid",
                                    (dkCloudPushMessage.getEndTime() > System.currentTimeMillis()) + "");
                        }
                    }
                    mItemViewExposeLogger.onView(pos, itemView, attributes);
                } catch (Throwable e) {
                }
            }

            public int getItemCount() {
                return mMessages.size();
            }

            public DkSystemMessage getItem(int position) {
                return mMessages.get(position);
            }

            protected int getGroupNum() {
                return 1;
            }

            protected int getChildNum(int groupIndex) {
                return getItemCount();
            }

            /**
             * The refresh path issues a first-page query, which replaces the list when results
             * arrive.
             */
            protected boolean onLoadItemUpdates() {
                getMoreMessage(0, 0);
                return true;
            }

            /**
             * Computes the next-page cursor. For the list [push t=500, system, push t=300,
             * system], the loop counts 2 system messages and takes 300 from the push message
             * nearest the end, so it requests (2, 300). An empty list gives (0, 0), which is a
             * full reload.
             */
            protected void onLoadMoreItems(int groupIndex) {
                int systemMessageIndex = 0;
                long lastPushMessageTime = 0;
                if (mMessages.size() > 0) {
                    int systemMessageCount = 0;
                    // Walk from the newest end: remember the oldest loaded push time and count system messages
                    for (int index = mMessages.size() - 1; index >= 0; index--) {
                        DkCloudPushMessage dkCloudPushMessage = mMessages.get(index).mPushMessage;
                        // Only the first push message met in this walk sets the time. Later push
                        // messages are skipped once it is non-zero.
                        if (lastPushMessageTime == 0 && dkCloudPushMessage != null) {
                            lastPushMessageTime = dkCloudPushMessage.getReceivedDate().getTime();
                        }
                        // Every system message in the list is counted, wherever it sits. If the
                        // list holds only system messages the time stays 0 but the count is
                        // non-zero, so the query still appends instead of clearing.
                        systemMessageCount = mMessages.get(index).mSystemMessage != null ? systemMessageCount + 1 : systemMessageCount;
                    }
                    systemMessageIndex = systemMessageCount;
                }
                getMoreMessage(systemMessageIndex, lastPushMessageTime);
            }
        }
    }
}
