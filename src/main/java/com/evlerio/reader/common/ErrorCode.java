package com.evlerio.reader.common;

/** 表示错误码。 */
public class ErrorCode {
    /** 成功 */
    public static final int OK = 0;
    /** 用户取消 */
    public static final int USER_CANCEL = -2;
    /** 未知错误。 */
    public static final int UNKNOWN = -1;
}
