/*
 * Supplies the task and activity id strings sent to the reward endpoints, picking one of two fixed
 * values per id from ServerConfig.isPrivateServer(). RewardHttpService sends the activity ids when
 * listing tasks, and RewardLoader passes the task ids when claiming rewards.
 */
package com.evlerio.home.domain.reward;

import com.evlerio.home.utils.ServerConfig;

public class RewardHttpConfig {
    static String readTaskId() {
        if (ServerConfig.isPrivateServer()) {
            return "1132";
        } else {
            return "1741";
        }
    }

    static String readActivityId() {
        if (ServerConfig.isPrivateServer()) {
            return "1188";
        } else {
            return "1099";
        }
    }

    static String signInTaskId() {
        if (ServerConfig.isPrivateServer()) {
            return "1131";
        } else {
            return "1750";
        }
    }

    static String signInActivityId() {
        if (ServerConfig.isPrivateServer()) {
            return "1189";
        } else {
            return "1100";
        }
    }
}
