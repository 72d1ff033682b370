package com.norlatix.common.base;

/**
 * A screen that shows the progress of its work, by work id.
 */
public interface IHandleProgress {
    void handleProgress(int progressId, boolean show);
}
