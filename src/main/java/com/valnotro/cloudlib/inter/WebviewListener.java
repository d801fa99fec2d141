/*
 * Hooks for WebView page start and finish, load progress and back-button presses, each passing the
 * WebView involved.
 */
package com.valnotro.cloudlib.inter;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebviewListener {

    void onPageStart(final WebView view, String url,Bitmap bitmap);
    void onPageFinish(WebView view, String url);
    void onProgressChanged(WebView view, int newProgress);
    void onBackButtonPress(WebView view);
}
