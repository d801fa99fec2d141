// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// the voice wakeup engine. It keeps the listening state and calls onBeginOfSpeech when listening
// starts. It has no wakeup-word spotter, so it makes up no wakeup: a WakeuperResult reaches the
// listener it was started with (getListener) from whoever holds one. stopListening and cancel end
// listening without a callback.
package com.iflytek.cloud;

import android.content.Context;

public class VoiceWakeuper extends SpeechEngine {
    private static VoiceWakeuper wakeuper;

    private volatile WakeuperListener listener;
    private volatile boolean listening;

    public static synchronized VoiceWakeuper createWakeuper(Context context, InitListener initListener) {
        if (wakeuper == null) {
            wakeuper = new VoiceWakeuper();
        }
        if (initListener != null) {
            initListener.onInit(SUCCESS);
        }
        return wakeuper;
    }

    public static synchronized VoiceWakeuper getWakeuper() {
        return wakeuper;
    }

    public int startListening(WakeuperListener listener) {
        this.listener = listener;
        listening = true;
        listener.onBeginOfSpeech();
        return SUCCESS;
    }

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        listening = false;
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * The listener listening was last started with, which a wakeup is handed to.
     */
    public WakeuperListener getListener() {
        return listener;
    }
}
