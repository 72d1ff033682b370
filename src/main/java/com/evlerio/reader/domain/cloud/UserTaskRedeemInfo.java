package com.evlerio.reader.domain.cloud;

/**
 * The outcome of claiming a task's reward: the server's message, the claim status and the task's
 * name.
 */
public class UserTaskRedeemInfo {
    public String mTaskMessage = "";
    public int mTaskStatus = 0;
    public String mTaskName = "";

    public UserTaskRedeemInfo() {
    }
}
