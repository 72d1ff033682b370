/*
 * Appends build, serial, reader device id, channel and model fields to a cookie string, adding
 * each only when its name is not already present. Values come from the BaseEnv singleton, which
 * must be set. Example: "sn=abc;" keeps its sn and gains the other four fields.
 */
package com.evlerio.reader;

import android.os.Build;

import com.evlerio.core.app.ManagedApp;

public class CookieAddUtils {

    public static void addAllCookie(StringBuilder cookie) {
        // The builder is converted to a string again before each check, so a field appended above
        // counts as present below.
        if (!cookie.toString().contains("build=")) {
            cookie.append(String.format("build=%s;", BaseEnv.get().getVersionCode()));
        }
        if (!cookie.toString().contains("sn=")) {
            cookie.append(String.format("sn=%s;", BaseEnv.get().getSn()));
        }
        if (!cookie.toString().contains("reader_device_id=")) {
            cookie.append(String.format("reader_device_id=%s;", BaseEnv.get().getReaderDeviceId(ManagedApp.get())));
        }
        if (!cookie.toString().contains("device_channel=")) {
            cookie.append(String.format("device_channel=%s;", BaseEnv.get().getChannelDevice()));
        }
        if (!cookie.toString().contains("device_model=")) {
            cookie.append(String.format("device_model=%s;", Build.MODEL));
        }
    }
}
