// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// a wakeup result, carrying the text it is built with.
package com.iflytek.cloud;

public class WakeuperResult {
    private final String resultString;

    public WakeuperResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
