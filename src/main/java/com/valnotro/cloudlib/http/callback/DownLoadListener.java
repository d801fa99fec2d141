/*
 * Callbacks a download reports through: start, progress, completion with a path, failure and
 * cancellation.
 */
package com.valnotro.cloudlib.http.callback;

public interface DownLoadListener {
    void onStart();
    void onFinish(String path);
    void onFailure(String err);
    void progress(int percent,float current,float all);
    void onCancel(String url);
}
