/*
 * Generic result callback receiving either a typed success body or an error.
 */
package com.valnotro.cloudlib.http.callback;

public interface ResponseCallback<T> {
    void onFailure(Throwable err);
    void onSuccess(T responseBody);
}
