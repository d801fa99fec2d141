/*
 * Reports whether the http.proxyHost and http.proxyPort JVM system properties together describe a
 * proxy. A non-numeric port makes parseInt throw NumberFormatException.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;

public class ProxyCheckUtil {

    public static boolean isWifiProxy(Context context) {

        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        return (!CheckEmptyUtil.isEmpty(proxyAddress)) && (proxyPort != -1);
    }

}
