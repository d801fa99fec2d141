package com.valnotro.cloudlib.jsInterface;

/**
 * Callback for recording: receives each voice chunk with its vol, or the error that stopped
 * recording.
 */
public interface OnRecording {
    void onRecording(byte[] voice, int vol);
    void onError(Exception e);
}
