/*
 * Callbacks for a list of feedback threads: one was added, one was removed, or the item at a
 * position changed.
 */
package com.evlerio.reader.domain.store;

/**
 * 列表项添加
 * 列表项更改
 * 列表项移除
 */
public interface FeedbackListListener {
    void onListItemAdd(DkFeedbackThreadInfo feedbackThreadInfo);

    void onListItemChange(int position);

    void onListItemRemoved(DkFeedbackThreadInfo feedbackThreadInfo);
}
