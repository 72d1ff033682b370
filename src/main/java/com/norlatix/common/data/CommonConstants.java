package com.norlatix.common.data;

/**
 * Keys shared by the payment screens' bundles.
 */
public class CommonConstants {
    public static final String KEY_PROCESS_ID = "processId";
    public static final String KEY_ERR_CODE = "errcode";
    public static final String KEY_ERR_DESC = "errDesc";
}
