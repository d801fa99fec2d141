/*
 * Adjusts an Activity window's status bar: its background colour, light or dark icons, and whether
 * the root layout leaves room for the bar.
 */
package com.valnotro.cloudlib.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    /**
     * 设置状态栏背景色（颜色值）
     */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect while the translucent-status flag is clear and the
        // window draws system bar backgrounds, so both flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * dark 为 true 时状态栏文字图标为深色（浅色背景），否则为浅色
     */
    public static void setStatusBarDarkTheme(Activity activity, boolean dark) {
        View decorView = activity.getWindow().getDecorView();
        // Starts from the current flags so that other system UI bits survive. Only the
        // light-status-bar bit is set or cleared.
        int flags = decorView.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * 设置页面根布局是否为状态栏留出空间
     */
    public static void setRootViewFitsSystemWindows(Activity activity, boolean fitSystemWindows) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the layout given to setContentView. Before
        // any content is set there is no child, and the call does nothing.
        if (content.getChildCount() > 0) {
            View rootView = content.getChildAt(0);
            rootView.setFitsSystemWindows(fitSystemWindows);
        }
    }
}
