/*
 * Gson target for the reading campaign object; "stairs" fills tasks, otherwise an empty list.
 */
package com.evlerio.home.domain.reward;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class WeaklyReadReward {
    @SerializedName("stairs")
    public  List<RewardTask> tasks = new LinkedList<>();
}
