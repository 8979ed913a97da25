/*
 * Reads build constants; isArm accepts any ABI name that starts with arm, such as armeabi-v7a or
 * arm64-v8a, and rejects x86.
 */
package com.pelvorix.vbox.helper.utils;

import android.os.Build;

public class PlatformUtils {
    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    public static boolean isArm() {
        return getCpuAbi().startsWith("arm");
    }
}
