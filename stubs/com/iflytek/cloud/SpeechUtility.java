// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// the app id set-up that SpeechContrl makes before it creates the engines.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    /**
     * Keeps the settings ("appid=...") that the engines are created under.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
