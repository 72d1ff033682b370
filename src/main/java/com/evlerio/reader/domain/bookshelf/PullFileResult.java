/*
 * Holds a pull result's error code, info text, IP and backup-IP flag.
 */
package com.evlerio.reader.domain.bookshelf;

public class PullFileResult {
    /**
     * Stays -1 when the no-arg constructor is used.
     */
    public int errorCode = -1;
    public boolean isBackupIp;
    public String info;
    public String ip;

    public PullFileResult() {
    }

    public PullFileResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Two nulls are equal and a single null is not; otherwise only errorCode is compared.
     */
    public static boolean equals(PullFileResult left, PullFileResult right) {
        if (left == null && right == null) {
            return true;
        } else if (left == null || right == null) {
            return false;
        } else {
            return left.errorCode == right.errorCode;
        }
    }
}
