/*
 * Forwards page-load progress to the Bridge and turns a page's file input into a system picker
 * launched through the Bridge's activity-result hook. The picked Uris go back to the WebView
 * through filePathCallback. Request code 1001 tags the picker, so the kept callback ignores
 * results from other requests.
 */
package com.valnotro.cloudlib.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient：进度交给 Bridge，网页选文件通过 Bridge 打开系统选择器，选中的文件交回网页
 */
public class BridgeWebChromeClientHW extends WebChromeClient {
    private static final String TAG = "--BridgeWebChromeClientHW--";
    private static final int FILE_CHOOSER_CODE = 1001;

    private Bridge bridge;

    public BridgeWebChromeClientHW(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        bridge.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // createIntent builds the picker intent from the page's accepted types and its
        // multiple-selection flag.
        Intent intent = fileChooserParams.createIntent();
        try {
            bridge.getBridgeInter().startActivityForResult((requestCode, resultCode, data) -> {
                // Bridge keeps this callback until the next request, so only this request's result is taken.
                if (requestCode == FILE_CHOOSER_CODE) {
                    filePathCallback.onReceiveValue(pickedUris(resultCode, data));
                }
            }, intent, FILE_CHOOSER_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no file chooser", e);
            // false lets the WebView answer the page itself (with no file).
            return false;
        }
        // Returning true tells the WebView that filePathCallback will be called. It is called even
        // on cancel, with null, and the WebView waits for that before it opens another chooser.
        return true;
    }

    /**
     * 选中的文件：多选时在 ClipData 里，单选时在 data 里；取消时为 null
     */
    private static Uri[] pickedUris(int resultCode, Intent data) {
        // A cancel, or a result with no data, yields null, meaning no file was chosen.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clipData = data.getClipData();
        // Picking three files with multiple selection gives a ClipData of three items and a
        // three-element array; a single pick may arrive only through getData().
        if (clipData != null) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
