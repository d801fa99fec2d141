// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// the parameters that SpeechRecognizer, SpeechSynthesizer and VoiceWakeuper are set up with.
package com.iflytek.cloud;

import java.util.HashMap;
import java.util.Map;

abstract class SpeechEngine {
    /** The code that InitListener gets when an engine has been created. */
    static final int SUCCESS = 0;

    private final Map<String, String> params = new HashMap<>();

    /**
     * setParameter("params", null) clears every parameter; a null value removes the key.
     */
    public synchronized void setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public synchronized String getParameter(String key) {
        return params.get(key);
    }
}
