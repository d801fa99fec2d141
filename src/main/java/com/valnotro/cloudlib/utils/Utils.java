/*
 * Keeps the application-wide Context in a static field set by init.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;

/**
 * 保存应用的 Application Context。
 */
public class Utils {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
