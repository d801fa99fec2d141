// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// the dictation engine. It keeps the listening state and calls its listener as an engine does:
// onBeginOfSpeech when listening starts. It has no recogniser, so it makes up no text: results
// reach the listener it was started with (getListener) from whoever holds them. stopListening and
// cancel end the session without a callback (SpeechContrl reports both states to the page itself).
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer extends SpeechEngine {
    private static SpeechRecognizer recognizer;

    private volatile RecognizerListener listener;
    private volatile boolean listening;

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (recognizer == null) {
            recognizer = new SpeechRecognizer();
        }
        if (initListener != null) {
            initListener.onInit(SUCCESS);
        }
        return recognizer;
    }

    public static synchronized SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        listening = true;
        listener.onBeginOfSpeech();
        return SUCCESS;
    }

    /**
     * Ends the recording; results of the session may still reach the listener.
     */
    public void stopListening() {
        listening = false;
    }

    /**
     * Ends the session and drops its listener.
     */
    public void cancel() {
        listening = false;
        listener = null;
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * The listener of the current session, which results are handed to.
     */
    public RecognizerListener getListener() {
        return listener;
    }
}
