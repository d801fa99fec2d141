/*
 * Thin wrappers over android.util.Log. The one-argument methods log under TAG.
 */
package com.valnotro.cloudlib.utils;

import android.util.Log;

import com.valnotro.cloudlib.config.CapConfig;

/**
 * 日志输出到 android.util.Log；没有 tag 的方法使用 TAG。
 */
public class Logger {

    public static final String TAG = "cloudlib";

    private static CapConfig config;

    public static void init(CapConfig capConfig) {
        config = capConfig;
    }

    public static void info(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log;
        // the other methods do the same.
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
