package com.valnotro.cloudlib.jsInterface;

/**
 * Callback for recording: receives each voice chunk with its length, or the error that stopped
 * recording.
 */
public interface OnRecording {
    void onRecording(byte[] voice, int len);
    void onError(Exception e);
}
