// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// the engines' log level.
package com.iflytek.cloud;

public class Setting {
    public enum LOG_LEVEL { all, none }

    private static LOG_LEVEL logLevel = LOG_LEVEL.all;

    public static void setLogLevel(LOG_LEVEL level) {
        logLevel = level;
    }
}
