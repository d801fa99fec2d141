/*
 * Reports a device as rooted when the build carries test-keys or any of a fixed list of su
 * locations exists.
 */
package com.valnotro.cloudlib.utils;

import android.os.Build;

import java.io.File;

public class RootCheck {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /**
     * 系统以 test-keys 签名，或常见目录下存在 su，即视为已 root
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        // Build.TAGS can be null, so it is checked before contains.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Only existence is tested, not whether the file can be executed; the first hit
            // returns at once.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
