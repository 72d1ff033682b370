/*
 * Placeholder params for messages without action_params. Its null sender, empty content and zero
 * time make DkMessage use its own content and creation time.
 */
package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;

import org.json.JSONObject;

public class DkMessageEmptyActionParams extends DkMessage.DkMessageActionParams {
    @Override
    public User getMessageSender() {
        return null;
    }

    @Override
    public String getMessageFirstLevelContent() {
        return "";
    }

    @Override
    public long getActionTimeInSeconds() {
        return 0;
    }

    @Override
    public void syncChangesTo(JSONObject parentMessage) {
    }
}
