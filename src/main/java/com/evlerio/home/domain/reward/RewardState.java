package com.evlerio.home.domain.reward;

/**
 * Values are mapped from button_status 0 to 6 in RewardTask.getRewardState.
 */
public enum RewardState {
    UNKNOWN, //默认状态
    GO_TO_DO, //去完成的状态
    PROGRESS, // 进度状态
    CLAIM_REWARD, // 领取状态
    AWARDED, // 已经领取状态
    WAITEING, // 等待状态
    CLOSING, // 关闭,空白状态
}
