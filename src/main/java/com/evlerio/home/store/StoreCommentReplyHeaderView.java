/*
 * Renders the header of a reply page: one review's nickname, time, content, grade, reply count and
 * a like toggle. The two-argument constructor inflates the header layout into this view. setupData
 * then fills it from a StoreCommentItem and a like set supplied by the caller. Toggling a like
 * changes the item's count and that shared set only after the server succeeds, so the caller sees
 * the change through the same objects.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.store.StoreCommentItem;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.reader.common.ui.LoginDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class StoreCommentReplyHeaderView extends LinearLayout  {
    /**
     * Each header owns its own service instance, which it uses for like requests.
     */
    private final StoreService mStoreService = new StoreService();

    public StoreCommentReplyHeaderView(final Context context) {
        super(context,null);
    }

    /**
     * Inflates the header layout with attachToRoot set to true, so its children are found through
     * this view's findViewById.
     */
    public StoreCommentReplyHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.store__reply_list__header_view, this, true);
    }

    /**
     * Call this once per bound item. The item and like set are kept by the click closures, and
     * later likes update both of them.
     */
    public void setupData(final StoreCommentItem commentItem, final Set<String> mLikeSet) {
        TextView nickView = (TextView) findViewById(R.id.store__reply_list_view__nick_title);
        // An empty nickname leaves the layout's default text in place; there is no fallback to
        // another field.
        if (!TextUtils.isEmpty(commentItem.mNickName)) {
            nickView.setText(commentItem.mNickName);
        }
        TextView timeView = (TextView) findViewById(R.id.store__reply_list__time_label);
        if (commentItem.mCreateTime > 0) {
            // Seconds are converted to milliseconds; times of 0 or below are not shown.
            timeView.setText(dateFormat(new Date(commentItem.mCreateTime * 1000)));
        }
        TextView contentView = (TextView) findViewById(R.id.store__reply_list__content_label);
        if (!TextUtils.isEmpty(commentItem.mContent)) {
            contentView.setText(commentItem.mContent);
        }

        final TextView likeView = (TextView) findViewById(R.id.store__reply_list_view__like_icon);
        likeView.setText(String.valueOf(commentItem.mLikeCount));
        // Redraws the count, icon and colour from the like set, first at setup and again after
        // each successful toggle.
        final Runnable setUpLikeView = new Runnable() {
            @Override
            public void run() {
                Drawable drawable =getResources().getDrawable( R.drawable.store__comment__unlike_icon);
                likeView.setText(String.valueOf(commentItem.mLikeCount));
                likeView.setTextColor(getResources().getColor(R.color.home_general__grey__c8));
                if (mLikeSet.contains(commentItem.mCommentItemId)) {
                    drawable = getResources().getDrawable(R.drawable.store__comment__like_icon);
                    likeView.setTextColor(getResources().getColor(R.color.home_general__grey__c16));
                }
                likeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        };

        // Ignores taps while a like request is pending; the flag clears on any callback.
        final boolean[] likePending = new boolean[] { false };
        final Runnable dolikeRunnable = new Runnable() {
            @Override
            public void run() {
                if (likePending[0]) {
                    return;
                }
                likePending[0] = true;
                // Sends the reverse of the current state, and on success moves the count by one
                // and updates the shared set to match.
                final boolean likeState = !mLikeSet.contains(commentItem.mCommentItemId);
                mStoreService.setCommentLikeStation(commentItem.mCommentItemId,
                        likeState, new ParamRunnable<Boolean>() {
                            @Override
                            public void run(Boolean success) {
                                likePending[0] = false;
                                if (success) {
                                    if (likeState) {
                                        commentItem.mLikeCount++;
                                        mLikeSet.add(commentItem.mCommentItemId);
                                    } else {
                                        commentItem.mLikeCount--;
                                        mLikeSet.remove(commentItem.mCommentItemId);
                                    }

                                    setUpLikeView.run();
                                }
                            }
                        });
            }
        };

        likeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != AccountManager.get().getAccountInfo()) {
                    dolikeRunnable.run();
                } else {

                    // Without an account, a login dialog is shown instead of sending a like.
                    new LoginDialog(getContext()).show();
                }
            }
        });
        setUpLikeView.run();

        StoreDetailGradeView gradeView = (StoreDetailGradeView) findViewById(R.id.store__reply_list__grade_view);
        // Negative rates are skipped, and others are doubled before display, so a rate of 3 is
        // shown as "6".
        if (commentItem.mRate >= 0) {
            gradeView.setScore(Integer.toString(commentItem.mRate * 2), false);
        }
        TextView replyCountView = (TextView) findViewById(R.id.store__reply_list__reply_count_num);
        View splitLine = findViewById(R.id.store__reply_header__split_line);
        // The reply count and split line are shown or hidden together, depending on whether any
        // replies exist.
        if (commentItem.mReplyCount > 0) {
            replyCountView.setVisibility(View.VISIBLE);
            splitLine.setVisibility(View.VISIBLE);
            replyCountView.setText(String.format("%d条回复", commentItem.mReplyCount));
        } else {
            replyCountView.setVisibility(View.GONE);
            splitLine.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same pattern as the list page, with a new formatter in the default locale and time
     * zone on each call.
     */
    private String dateFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }
}
