/*
 * Binds one feed message to a list row. It reuses a recycled row when possible, fills in the
 * sender's avatar, name, message type and time, and then picks a bind routine by message type.
 * Each routine casts the action params to the class that matches that type. It then decides what
 * the reply line shows and which quoted text, if any, fills the content box below it. An empty
 * quote hides the box entirely.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.social.message.DkAllOnTopMessageActionParams;
import com.evlerio.reader.domain.social.message.DkAllReplyMessageActionParams;
import com.evlerio.reader.domain.social.message.DkAllVoteMessageActionParams;
import com.evlerio.reader.domain.social.message.DkCommentReplyMessageActionParams;
import com.evlerio.reader.domain.social.message.DkCommentReplyOfReplyMessageActionParams;
import com.evlerio.reader.domain.social.message.DkIdeaLikeMessageActionParams;
import com.evlerio.reader.domain.social.message.DkIdeaReplyMessageActionParams;
import com.evlerio.reader.domain.social.message.DkMessage;
import com.evlerio.reader.domain.social.message.DkMessageUtils;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkSmallFaceView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

class FeedMessageItemPresenter {
    private final ManagedContextBase mCtrlContext;
    private final View mView;
    private final DkSmallFaceView mUserAvatarView;
    private final TextView mContentText;
    private final View mContentTextContainer;
    private final TextView mReplyText;
    /**
     * Also stored as the view's tag, which is how a later call recognizes a row this class built.
     */
    private final DkMessage mMessage;

    public View getView() {
        return mView;
    }

    public FeedMessageItemPresenter(ManagedContextBase context, DkMessage message, View convertView, ViewGroup parent) {
        mCtrlContext = context;
        mMessage = message;
        // The context is cast to an Android Context, so the ManagedContextBase passed in must also
        // be one.
        Context viewContext = (Context) mCtrlContext;
        LayoutInflater inflater = LayoutInflater.from(viewContext);
        // A recycled view is reused only if its tag is a DkMessage. A null or foreign convertView
        // gets a fresh inflate with attachToRoot false, leaving the adding to the list.
        if(null != convertView && convertView.getTag() instanceof DkMessage){
            mView = convertView;
        }else{
            mView = inflater.inflate(R.layout.personal__feed_message_item_view, parent, false);
        }
        mView.setTag(mMessage);

        mUserAvatarView = ((DkSmallFaceView)mView.findViewById(R.id.personal__feed_message_item_view__face));
        // The avatar, then the name (passed through ReaderUi.hiddenMailboxes), the type text and
        // the time are set on every bind. The time arrives in seconds and is multiplied by 1000L
        // so the product is a long; anything over about 2,147,483 seconds would overflow int once
        // scaled to milliseconds.
        mUserAvatarView.setUser(mMessage.getMessageSender());
        ((DkLabelView)mView.findViewById(R.id.personal__feed_message_item_view__pub_name))
                .setText(ReaderUi.hiddenMailboxes(mMessage.getMessageSender().getAliasForDisplay()));
        ((DkLabelView)mView.findViewById(R.id.personal__feed_message_item_view__pub_type))
                .setText(DkMessageUtils.getMessageTypeText(viewContext, mMessage));
        ((DkLabelView)mView.findViewById(R.id.personal__feed_message_item_view__pub_time))
                .setText(ReaderUi.formatDate(viewContext, mMessage.getActionTimeInSeconds() * 1000L));

        mReplyText = (TextView)mView.findViewById(R.id.personal__feed_message_item_view__reply);
        mContentTextContainer = mView.findViewById(R.id.personal__feed_message_item_view__content_container);
        mContentText = (TextView)mView.findViewById(R.id.personal__feed_message_item_view__content);
        // Background and text color are reset on every bind, so a recycled row always starts with
        // the comment styling.
        mContentText.setBackgroundResource(R.drawable.personal__message_item_view__comment_bg);
        mContentText.setTextColor(viewContext.getResources().getColor(R.color.general__shared__666666));


        // Types not listed here get no bind call, so the reply and content views keep whatever
        // text and visibility the row already had.
        switch (message.mMessageType) {
            case DkMessage.MESSAGE_TYPE_COMMENT_REPLY:
                bindCommentReply();
                break;
            case DkMessage.MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY:
                bindCommentReplyOfReply();
                break;
            case DkMessage.MESSAGE_TYPE_IDEA_LIKE:
                bindIdeaVote();
                break;
            case DkMessage.MESSAGE_TYPE_IDEA_REPLY:
                bindIdeaReply();
                break;
            case DkMessage.MESSAGE_TYPE_ALL_VOTE:
                bindAllVote();
                break;
            case DkMessage.MESSAGE_TYPE_ALL_REPLY:
                bindAllReply();
                break;
            case DkMessage.MESSAGE_TYPE_ALL_ON_TOP:
                bindAllOnTop();
                break;
        }
    }

    private void bindCommentReply(){
        // For a comment reply, the reply line shows the new reply and the box quotes the original
        // comment.
        DkCommentReplyMessageActionParams actionParams = (DkCommentReplyMessageActionParams)mMessage.mActionParams;
        mReplyText.setText(actionParams.mReply.mContent);
        mReplyText.setVisibility(View.VISIBLE);
        // TextUtils.isEmpty treats null and "" alike, so a missing comment also collapses the
        // container, and GONE removes its space from the layout.
        if(TextUtils.isEmpty(actionParams.mComment.mContent)){
            mContentTextContainer.setVisibility(View.GONE);
        }else {
            mContentText.setText(actionParams.mComment.mContent);
            mContentText.setVisibility(View.VISIBLE);
            mContentTextContainer.setVisibility(View.VISIBLE);
        }
    }

    private void bindCommentReplyOfReply(){
        // For a reply to a reply, the newest reply goes in the reply line and the reply it answers
        // is quoted below.
        DkCommentReplyOfReplyMessageActionParams actionParams = (DkCommentReplyOfReplyMessageActionParams)mMessage.mActionParams;
        mReplyText.setText(actionParams.mReplyOfReply.mContent);
        mReplyText.setVisibility(View.VISIBLE);
        String text = actionParams.mReply.mContent;
        if(TextUtils.isEmpty(text)){
            mContentTextContainer.setVisibility(View.GONE);
        }else {
            mContentText.setText(text);
            mContentText.setVisibility(View.VISIBLE);
            mContentTextContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The quote comes from the reply's own mRefComment field rather than from a separate comment
     * object.
     */
    private void bindAllReply(){
        DkAllReplyMessageActionParams actionParams = (DkAllReplyMessageActionParams)mMessage.mActionParams;
        mReplyText.setText(actionParams.mReply.mContent);
        mReplyText.setVisibility(View.VISIBLE);
        String text = actionParams.mReply.mRefComment;
        if(TextUtils.isEmpty(text)){
            mContentTextContainer.setVisibility(View.GONE);
        }else {
            mContentText.setText(text);
            mContentText.setVisibility(View.VISIBLE);
            mContentTextContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same layout as bindAllReply, but for idea replies: the reply text goes on top and its
     * referenced comment is quoted.
     */
    private void bindIdeaReply(){
        DkIdeaReplyMessageActionParams actionParams = (DkIdeaReplyMessageActionParams)mMessage.mActionParams;
        mReplyText.setText(actionParams.mReply.mContent);
        mReplyText.setVisibility(View.VISIBLE);
        String text = actionParams.mReply.mRefComment;
        if(TextUtils.isEmpty(text)){
            mContentTextContainer.setVisibility(View.GONE);
        }else {
            mContentText.setText(text);
            mContentText.setVisibility(View.VISIBLE);
            mContentTextContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Votes carry no reply text, so the reply line is GONE and only the voted-on reference, if
     * present, is quoted.
     */
    private void bindIdeaVote(){
        DkIdeaLikeMessageActionParams actionParams = (DkIdeaLikeMessageActionParams)mMessage.mActionParams;
        mReplyText.setVisibility(View.GONE);
        String text = actionParams.mVote.mRef;
        if(TextUtils.isEmpty(text)){
            mContentTextContainer.setVisibility(View.GONE);
        }else {
            mContentText.setText(text);
            mContentText.setVisibility(View.VISIBLE);
            mContentTextContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors bindIdeaVote for the all-vote params type.
     */
    private void bindAllVote(){
        DkAllVoteMessageActionParams actionParams = (DkAllVoteMessageActionParams)mMessage.mActionParams;
        mReplyText.setVisibility(View.GONE);
        String text = actionParams.mVote.mRef;
        if(TextUtils.isEmpty(text)){
            mContentTextContainer.setVisibility(View.GONE);
        }else {
            mContentText.setText(text);
            mContentText.setVisibility(View.VISIBLE);
            mContentTextContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For an on-top message, the reply line holds mOnTop's content and the box shows its title.
     */
    private void bindAllOnTop(){
        DkAllOnTopMessageActionParams actionParams = (DkAllOnTopMessageActionParams)mMessage.mActionParams;
        mReplyText.setText(actionParams.mOnTop.mContent);
        mReplyText.setVisibility(View.VISIBLE);
        String text = actionParams.mOnTop.mTitle;
        if(TextUtils.isEmpty(text)){
            mContentTextContainer.setVisibility(View.GONE);
        }else {
            mContentText.setText(text);
            mContentText.setVisibility(View.VISIBLE);
            mContentTextContainer.setVisibility(View.VISIBLE);
        }
    }
}
