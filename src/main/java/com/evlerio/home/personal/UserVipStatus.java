package com.evlerio.home.personal;

import org.json.JSONObject;

/**
 * The VIP state the home process reads from the store; the same record as the reader's
 * {@link com.evlerio.reader.services.UserVipStatus}.
 */
public class UserVipStatus extends com.evlerio.reader.services.UserVipStatus {
    public UserVipStatus() {
    }

    public UserVipStatus(JSONObject json) {
        super(json);
    }
}
