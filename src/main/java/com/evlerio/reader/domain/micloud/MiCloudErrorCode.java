/*
 * Holds the numeric error codes used by the cloud file code and turns exceptions into them.
 * Local-file and network failures are mapped by walking the exception's class chain against a
 * table for that kind of operation. If that finds nothing, a shared table is tried, and -1 is
 * returned when it also misses. KscException codes are translated by two fixed switch tables, one
 * for uploads and one for downloads, into the KSS_ constants, with KSS_ERROR for any code not
 * listed.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;

import cn.sybedor.android.exception.KscException;

import com.evlerio.reader.common.ErrorCode;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MiCloudErrorCode extends ErrorCode {
    /**
     * 服务器报错
     */
    public static final int MICLOUD_ACCESS_DENIED = -40001;
    public static final int MICLOUD_INVALID_RESPONSE = -40002;
    public static final int MICLOUD_AUTH_FAILURE = -40003;
    public static final int MICLOUD_INVALID_UPLOAD_ID = -40004;



    /**
     * These codes are positive, while every other constant in the class is negative.
     */
    public static final int MICLOUD_INVALID_PARAMETER = 10017;
    public static final int MICLOUD_JSON_FORMAT_ERROR = 23000;
    public static final int MICLOUD_NO_AVAIABLE_SPACE = 50006;
    public static final int MICLOUD_TIME_OUT = 50010;
    public static final int MICLOUD_ITEM_EXISTED = 50203;
    public static final int MICLOUD_ITEM_NOT_FOUND = 50202;
    public static final int MICLOUD_TOO_MANY_RETRY_TIMES = 10032;

    /**
     * 本地文件相关的错误
     */
    public static final int LOCAL_FILE_NOT_EXISTS = -10001;
    public static final int LOCAL_FILE_CONTENT_CHANGED_FREQUENTLY = -10002;
    public static final int LOCAL_FILE_IO_ERROR = -10003;
    public static final int LOCAL_FILE_EXISTED = -10004;
    public static final int LOCAL_ACCOUNT_CHANGED = -10006;
    public static final int LOCAL_AUTH_FAILURE = -10007;
    public static final int LOCAL_NO_ACCOUNT = -10005;
    public static final int LOCAL_CIPHER_ERROR = -10008;

    /**
     * 网络错误
     */
    public static final int NETWORK_IO_ERROR = -20001;
    public static final int NETWORK_FILE_NOT_FOUND = -20002;

    /**
     * 其它客户端错误
     */
    public static final int CLIENT_ERROR_UPPER = -10000;


    public static final int KSS_SPACE_OVER = -30006;
    public static final int KSS_REMOTE_FILE_NOT_EXISTS = -30011;
    public static final int KSS_LOCAL_FILE_NOT_EXISTS = -30002;
    public static final int KSS_LOCAL_FILE_TOO_LARGE = -30009;
    public static final int KSS_LOCAL_FILE_IO_ERROR = -30010;
    public static final int KSS_SERVER_MAINTAIN = -30007;
    public static final int KSS_UNSUPPORTED_PLATFORM = -30008;
    public static final int KSS_NETWORK_ERROR = -30003;
    public static final int KSS_NEED_RE_REQUEST = -30004;
    public static final int KSS_DATA_CORRUPTED = -30005;
    public static final int KSS_RUNTIME_ERROR = -39999;
    public static final int KSS_ERROR = -30001;

    /**
     * Shared fallback table, consulted by both lookups after their own table has no entry for the
     * class chain.
     */
    private static Map<Class<?>, Integer> sExceptionMap = Maps.newHashMap();
    private static Map<Class<?>, Integer> sLocalFileExceptionMap = Maps.newHashMap();
    private static Map<Class<?>, Integer> sNetworkExceptionMap = Maps.newHashMap();

    static {
        //Local
        sLocalFileExceptionMap.put(IOException.class, LOCAL_FILE_IO_ERROR);

        //Network
        sNetworkExceptionMap.put(IOException.class, NETWORK_IO_ERROR);
    }

    public static int fromExceptionOfLocalFileOperation(Exception e) {
        // Walks from the exception's own class up toward Object, so the most specific registered
        // class wins; e.g. a FileNotFoundException has no entry of its own, then matches
        // IOException and gives LOCAL_FILE_IO_ERROR (-10003).
        for (Class<?> cls = e.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            Integer code = sLocalFileExceptionMap.get(cls);
            if (code != null) {
                return code;
            }
        }

        return fromCurrentDomainException(e);
    }

    public static int fromExceptionOfNetworkOperation(Exception e) {
        // Same walk against the network table, so the same IOException gives NETWORK_IO_ERROR
        // (-20001) here; the caller chooses the table by the method it calls.
        for (Class<?> cls = e.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            Integer code = sNetworkExceptionMap.get(cls);
            if (code != null) {
                return code;
            }
        }

        return fromCurrentDomainException(e);
    }

    private static int fromCurrentDomainException(Exception e) {
        // Stays -1 when no class in the chain, up to but not including Object, is registered.
        int ret = -1;

        for (Class<?> cls = e.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            Integer code = sExceptionMap.get(cls);
            if (code != null) {
                ret = code;
                break;
            }
        }

        return ret;
    }

    public static int fromKscExceptionOfUpload(Context context, File file, KscException e) {
        // Any code not listed in the switch leaves this default.
        int err = KSS_ERROR;
        switch (e.getErrorCode()) {
            case 200000:
            case 220011:
            case 220056:
            case 220057:
            case 220058:
            case 220059:
            case 220060:
            case 220061:
            case 220208:
            case 240019:
            case 240401:
            case 403002:
                err = KSS_NEED_RE_REQUEST;
                break;
            case 220010:
            case 220211:
            case 250701:
                err = KSS_SPACE_OVER;
                break;
            case 220015:
            case 220210:
            case 241301:
                err = KSS_LOCAL_FILE_TOO_LARGE;
                break;
            case 220214:
                err = KSS_SERVER_MAINTAIN;
                break;
            case 403000:
            case 403003:
            case 403004:
            case 500004:
                err = KSS_LOCAL_FILE_IO_ERROR;
                break;
            // On upload this code maps to a missing local file; the download table instead groups
            // it with local I/O errors.
            case 403001:
                err = KSS_LOCAL_FILE_NOT_EXISTS;
                break;
            case 500005:
                err = KSS_UNSUPPORTED_PLATFORM;
                break;
            case 504000:
            case 504022:
            case 504101:
            case 504110:
            case 504111:
            case 504113:
            case 504400:
            case 504500:
            case 504501:
                err = KSS_NETWORK_ERROR;
                break;
            default:
                break;
        }
        return err;
    }

    public static int fromKscExceptionOfDownload(Context context, KscException e) {
        int err = KSS_ERROR;
        switch (e.getErrorCode()) {
            // Several codes that ask for a re-request on upload mean a missing remote file on
            // download, and the upload's space and size codes aren't listed here, so they fall to
            // KSS_ERROR.
            case 220011:
            case 220208:
            case 240019:
            case 240401:
                err = KSS_REMOTE_FILE_NOT_EXISTS;
                break;
            case 220214:
                err = KSS_SERVER_MAINTAIN;
                break;
            case 403000:
            case 403001:
            case 403003:
            case 403004:
            case 500004:
                err = KSS_LOCAL_FILE_IO_ERROR;
                break;
            case 500005:
                err = KSS_UNSUPPORTED_PLATFORM;
                break;
            case 504000:
            case 504022:
            case 504101:
            case 504110:
            case 504111:
            case 504113:
            case 504400:
            case 504500:
            case 504501:
                err = KSS_NETWORK_ERROR;
                break;
            default:
                break;
        }
        return err;
    }
}
