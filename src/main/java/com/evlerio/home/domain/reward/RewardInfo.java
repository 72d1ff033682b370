/*
 * Gson-bound entry of a task's rewards list; getRewardTotalValue sums its value field.
 */
package com.evlerio.home.domain.reward;

public class RewardInfo {
    int type = 0;
    int value = 0;
}
