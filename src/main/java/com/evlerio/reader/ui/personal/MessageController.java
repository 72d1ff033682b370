/*
 * Hosts two tabs in a pager: tab 0 is the feed message center and tab 1 is push messages, each run
 * by its own sub-controller. The pager's select listener activates the chosen tab's sub-controller
 * and deactivates the other. Both sub-controllers disable tab switching while they are in edit
 * mode. Listeners for unread feed counts and push messages are registered on first activation and
 * removed on detach, and the counts are shown as hints on the tabs. Messages on a tab are marked
 * read 3 seconds after that tab is shown.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.cloud.push.DkCloudPushListener;
import com.evlerio.reader.domain.cloud.push.DkPushManager;
import com.evlerio.reader.domain.social.message.DkFeedMessagesManager;
import com.evlerio.reader.domain.social.message.DkMessagesManager;
import com.evlerio.reader.ui.general.DKPagerView;
import com.evlerio.readercore.R;

import java.util.ArrayList;

public class MessageController extends MessageControllerBase implements DkMessagesManager.UnreadMessageCountListener, DkCloudPushListener {
    /**
     * These match the pager indices that the code below also uses as literal 0 and 1.
     */
    public static final int TAB_MESSAGE_BOX = 0;
    public static final int TAB_PUSH_MESSAGE = 1;
    private final PersonalMessagesView mView;
    private final MessageCenterController mMessageCenterContrller;
    private final MessagePushController mMessagePushController;
    private final boolean mDefaultShowPersonalMessage;

    public MessageController(ManagedContextBase context, boolean defaultShowPersonalMessage) {
        super(context);
        this.mDefaultShowPersonalMessage = defaultShowPersonalMessage;
        // Edit mode locks the pager's tabs, and leaving edit mode unlocks them. mView is read when
        // these methods are called, not when they are created.
        this.mMessageCenterContrller = new MessageCenterController(context) {
            public void gotoEdit(int groupPosition, int childPosition) {
                super.gotoEdit(groupPosition, childPosition);
                MessageController.this.mView.getPagerView().setTabEnabled(false);
            }

            public void exitEdit() {
                super.exitEdit();
                MessageController.this.mView.getPagerView().setTabEnabled(true);
            }
        };
        this.mMessagePushController = new MessagePushController(context) {
            public void gotoEdit(int groupPosition, int childPosition) {
                super.gotoEdit(groupPosition, childPosition);
                MessageController.this.mView.getPagerView().setTabEnabled(false);
            }

            public void exitEdit() {
                super.exitEdit();
                MessageController.this.mView.getPagerView().setTabEnabled(true);
            }
        };
        this.addSubController(this.mMessageCenterContrller);
        this.addSubController(this.mMessagePushController);
        // The pager view is created after both sub-controllers because its tab views are their
        // content views, added below in the same order as the titles.
        this.mView = new PersonalMessagesView(this);
        ArrayList<String> titles = new ArrayList<>();
        titles.add(this.getString(R.string.personal__message_center_view__title));
        titles.add(this.getString(R.string.personal__message_push_view__title));
        this.mView.setTabTitles(titles);
        ArrayList<View> views = new ArrayList<>();
        views.add(this.mMessageCenterContrller.getContentView());
        views.add(this.mMessagePushController.getContentView());
        this.mView.setTabViews(views);
        this.mView.getPagerView().setOnSelectChangedListener(new DKPagerView.OnSelectChangedListener() {
            public void onSelectChanged(int newIndex) {
                // Index 0 shows feed messages, and any other index shows push messages.
                if (newIndex == 0) {
                    MessageController.this.showPersonalMessage();
                } else {
                    MessageController.this.showPushMessage();
                }

            }
        });
        // When push messages are the default, the tab titles and their bottom line are hidden for
        // the life of this controller.
        this.mView.getPagerView().getTitleView().setVisibility(defaultShowPersonalMessage ? View.VISIBLE : View.GONE);
        this.mView.getPagerView().setTitleBottomLineVisibility(defaultShowPersonalMessage ? View.VISIBLE : View.GONE);
        this.setContentView(this.mView);
    }

    protected void onActive(boolean first) {
        super.onActive(first);
        if (first) {
            // On first activation the default tab is selected and explicitly shown. Then both
            // listeners are registered, and both counts are read once so the hints are correct
            // before any change event arrives.
            this.mView.getPagerView().setSelectIndex(this.mDefaultShowPersonalMessage ? 0 : 1);
            if (this.mDefaultShowPersonalMessage) {
                this.showPersonalMessage();
            } else {
                this.showPushMessage();
            }

            DkFeedMessagesManager.get().addUnreadMessageCountListener(this);
            DkPushManager.get().addMessageListener(this);
            this.onUnreadMessageCountChanged();
            this.onPushMessageCountChanged();
        }

    }

    /**
     * Removes the listeners that the first onActive added.
     */
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        DkFeedMessagesManager.get().removeUnreadMessageCountListener(this);
        DkPushManager.get().removeMessageListener(this);
    }

    public void onUnreadMessageCountChanged() {
        int localUnreadCount = DkFeedMessagesManager.get().getLocalUnreadCount();
        this.mView.getPagerView().setCountHint(0, localUnreadCount);
    }

    public void onPushMessageCountChanged() {
        int unreadMsgCount = DkPushManager.get().getUnreadMessageCount();
        this.mView.getPagerView().setCountHint(1, unreadMsgCount);
    }

    public void switchToFeedMessages() {
        this.mView.getPagerView().setSelectIndex(0);
    }

    public void switchToPushMessage() {
        this.mView.getPagerView().setSelectIndex(1);
    }

    /**
     * Deactivates the push controller before activating the feed controller, so only one is
     * active. Unread feed messages are marked read 3000 ms later. The posted task is not removed
     * if the tab changes first.
     */
    private void showPersonalMessage() {
        this.deactivate(this.mMessagePushController);
        this.activate(this.mMessageCenterContrller);
        this.getContentView().postDelayed(new Runnable() {
            public void run() {
                DkFeedMessagesManager.get().readUnreadMessages();
            }
        }, 3000L);
    }

    /**
     * Mirrors showPersonalMessage for the push tab, marking push messages read 3000 ms after the
     * switch.
     */
    private void showPushMessage() {
        this.deactivate(this.mMessageCenterContrller);
        this.activate(this.mMessagePushController);
        this.getContentView().postDelayed(new Runnable() {
            public void run() {
                DkPushManager.get().markMessageRead();
            }
        }, 3000L);
    }
}
