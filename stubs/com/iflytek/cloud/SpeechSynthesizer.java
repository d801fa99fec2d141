// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// the speech synthesis engine. It keeps the speaking / paused state and calls its listener as an
// engine does: onSpeakBegin, onSpeakPaused, onSpeakResumed, and onCompleted(null) when the text is
// done. It produces no audio, so a text is done as soon as the main thread comes to it;
// stopSpeaking ends it without a callback (SpeechContrl reports the stop to the page itself).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer extends SpeechEngine {
    private static SpeechSynthesizer synthesizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private volatile SynthesizerListener listener;
    private volatile boolean speaking;
    private volatile boolean paused;

    public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        if (synthesizer == null) {
            synthesizer = new SpeechSynthesizer();
        }
        if (initListener != null) {
            initListener.onInit(SUCCESS);
        }
        return synthesizer;
    }

    public static synchronized SpeechSynthesizer getSynthesizer() {
        return synthesizer;
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        handler.removeCallbacks(completion);
        this.listener = listener;
        speaking = true;
        paused = false;
        listener.onSpeakBegin();
        handler.post(completion);
        return SUCCESS;
    }

    public void pauseSpeaking() {
        if (speaking && !paused) {
            paused = true;
            handler.removeCallbacks(completion);
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (speaking && paused) {
            paused = false;
            listener.onSpeakResumed();
            handler.post(completion);
        }
    }

    public void stopSpeaking() {
        handler.removeCallbacks(completion);
        speaking = false;
        paused = false;
    }

    /**
     * True from startSpeaking until the text is done or stopped, paused or not.
     */
    public boolean isSpeaking() {
        return speaking;
    }

    private void complete() {
        speaking = false;
        listener.onCompleted(null);
    }
}
