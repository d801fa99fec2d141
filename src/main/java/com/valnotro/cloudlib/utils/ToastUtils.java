/*
 * Shows toasts through the application context saved by init, which must run before any toast. The
 * Safe variants post to a handler on the main looper, so they may be called from any thread.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * showShort 须在主线程调用；带 Safe 的方法可在任意线程调用，提示被投递到主线程显示。
 */
public class ToastUtils {

    private static Context context;

    /**
     * Bound to the main looper when the class loads, so posted toasts always run on the main
     * thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void init(Context ctx) {
        // Keeps the app-wide context instead of whichever component was passed, so no Activity is
        // held by the static field.
        context = ctx.getApplicationContext();
    }

    public static void showShort(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShortSafe(final String msg) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                showShort(msg);
            }
        });
    }

    public static void showLongSafe(final String msg) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
