/*
 * Checks whether the package named by WX_PACKAGE is installed on the device.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class WxUtil {

    private static final String WX_PACKAGE = "com.tencent.mm";

    /**
     * 微信是否已安装
     */
    public static boolean isWxAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is absent or not
            // visible to this app, and that case gives false.
            context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
