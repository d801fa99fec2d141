// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// the path of an engine resource file.
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {
    public enum RESOURCE_TYPE { assets }

    /**
     * The path of a resource in the app's assets, as the WebView and engines address assets.
     */
    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return "file:///android_asset/" + path;
    }
}
