/*
 * Stores strings in one private preferences file named by FILE_NAME.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;

/**
 * 所有键值保存在同一个 SharedPreferences 文件中。
 */
public class SharePreUtil {

    private static final String FILE_NAME = "cloudlib_share_data";

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory map at once and writes to disk in the background. A
        // getString right after putString already sees the new value.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
