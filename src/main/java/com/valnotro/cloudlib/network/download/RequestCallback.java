package com.valnotro.cloudlib.network.download;

/**
 * Receives the start, the reply text or an error message, and the end of one request.
 */
public interface RequestCallback {
    void onSuccess(String result);

    void onError(String error);

    void onStart();

    void onFinish();
}
