// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// a dictation result, carrying the JSON text it is built with.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
