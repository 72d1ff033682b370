/*
 * Reads two build properties by reflectively calling the static get method of
 * android.os.SystemProperties, returning null when the lookup throws. The other four getters read
 * nothing and return an empty string.
 */
package com.evlerio.util;

import java.lang.reflect.Method;

public class MoanProjectUtil {
    /**
     * 获取项目名称
     */
    public static String getProjectName() {
        Class<?> spClz;
        String projName = null;
        try {
            // SystemProperties is a hidden platform class, so it is found by name. Any failure
            // (class or method missing, invoke error) is printed and leaves the result null.
            spClz = Class.forName("android.os.SystemProperties");
            Method mth = spClz.getMethod("get", String.class);
            // Because get(String) is static, the receiver passed to invoke is ignored.
            projName = (String) mth.invoke(spClz,"ro.project.name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return projName;
    }

    /**
     * 项目分支信息
     */
    public static String getProjectBranchName() {
        Class<?> spClz;
        String branchName = null;
        try {
            spClz = Class.forName("android.os.SystemProperties");
            Method mth = spClz.getMethod("get", String.class);
            branchName = (String) mth.invoke(spClz,"ro.project.branch.name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return branchName;
    }

    /**
     * 芯片名称/SOC名称
     */
    public static String getChipName() {
        return "";
    }

    /**
     * 项目SW版本
     */
    public static String getProjectSwVersion() {
        return "";
    }

    /**
     * 客户信息
     */
    public static String getCustomerName() {
        return "";
    }

    /**
     * 产品信息
     */
    public static String getProductName() {
        return "";
    }
}
