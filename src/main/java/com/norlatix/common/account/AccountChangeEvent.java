/*
 * Carries one account-change type code, set at construction and replaceable through the setter;
 * the constants define 0, 1 and 2 as change, remove and add.
 */
package com.norlatix.common.account;

/**
 * if the account is changed,post this event
 */
public class AccountChangeEvent {
    public static final int ACCOUNT_CHANGE_TYPE_CHANGE = 0;
    public static final int ACCOUNT_CHANGE_TYPE_REMOVE = 1;
    public static final int ACCOUNT_CHANGE_TYPE_ADD = 2;
    private int mAcountChangeType;

    public AccountChangeEvent(int acountChangeType) {
        this.mAcountChangeType = acountChangeType;
    }

    public void setAcountChangeType(int acountChangeType) {
        this.mAcountChangeType = acountChangeType;
    }

    public int getAcountChangeType() {
        return mAcountChangeType;
    }


}
