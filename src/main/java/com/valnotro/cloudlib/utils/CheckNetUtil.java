/*
 * Reports connectivity from ConnectivityManager. checkNet scans every network the manager lists
 * and returns true at the first one whose state is CONNECTED. isWifi and isMobile look only at the
 * active network's type. All three log through Logger when the answer is positive, and checkNet
 * also logs when no manager is available.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetUtil {

    public static final String TAG = "---CheckNetUtil---";

    /**
     * 检查手机网络是否可用
     */
    public static boolean checkNet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.info(TAG, "NetWorkState : Unavailabel");
            return false;
        } else {
            // getAllNetworkInfo can include networks other than the active one, so this can return
            // true even when no network is active.
            NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
            if (netInfo != null) {
                // Stops at the first connected entry. A null array or an array with no connected
                // entry falls through to false.
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        Logger.info(TAG, "NetWorkState : Availabel");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断是否是wifi连接
     */
    public static boolean isWifi(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            Logger.info(TAG, "NetWorkState : TYPE_WIFI_SUCCESS");
            return true;
        }
        return false;
    }

    /**
     * 判断是否是移动数据
     */
    public static boolean isMobile(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // A null active network, meaning no network is active, yields false.
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                Logger.info(TAG, "NetWorkState : TYPE_MOBILE_SUCCESS");
                return true;
            }
        }
        return false;
    }

    /**
     * 获取网络相关信息
     *
     * @return 获取失败 返回null
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and both callers treat null
        // as "not this type".
        return cm.getActiveNetworkInfo();
    }
}
