/*
 * Connects a MainH5Activity's web view to page and back-button events: it logs page starts, reads
 * and persists cookies when a page finishes, and routes the back key. On back, the URL picks one
 * of three paths: a double-click exit from top-level pages, parent back handling for local asset
 * pages, or a step back through the activity's recorded page URLs and then the web history. The
 * three private helpers wait 500 ms, read the src of the element with id iframeFssc through
 * JavaScript, and open that address in another activity while stepping this web view back.
 */
package com.valnotro.cloudlib.listener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valnotro.cloudlib.activity.DidiActivity;
import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.activity.YkbWebviewActivity;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.inter.WebviewListener;
import com.valnotro.cloudlib.utils.CheckEmptyUtil;
import com.valnotro.cloudlib.utils.Logger;

public class MyWebviewListener implements WebviewListener {

    public static final String TAG = "---MyWebviewListener---";
    /**
     * Host activity; it supplies the exit, parent-back, page-record and activity-launch calls used
     * below.
     */
    private MainH5Activity activity;

    public MyWebviewListener(MainH5Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStart(WebView view, String url, Bitmap favicon) {
        Logger.info(TAG, "onPageStarted======url=" + view.getUrl() + "===: url : " + url);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

    }

    @Override
    public void onPageFinish(WebView view, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Enables cookie acceptance before reading, so the logged value reflects the cookie store
        // for this URL.
        cookieManager.setAcceptCookie(true);
        String CookieStr = cookieManager.getCookie(url);
        Logger.info(TAG, "onPageFinished======url=" + url + "===: endCookie : " + CookieStr);
        // Writes the in-memory cookies to persistent storage so they survive the process ending.
        CookieManager.getInstance().flush();
    }

    //滴滴打开webview
    private void startDidiWebview(final WebView webView) {

         // A plain Handler binds to the calling thread's looper; the 500 ms delay gives the page
         // time to insert the iframe before it is queried.
         new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
                 // The expression short-circuits to null when the element is absent, so the
                 // callback receives either a JSON-quoted src string or the text null.
                 webView.evaluateJavascript("document.getElementById('iframeFssc') && document.getElementById('iframeFssc').src", new ValueCallback<String>() {
                     @Override
                     public void onReceiveValue(String s) {
                         Logger.info(TAG, "webview ======url=" + webView.getUrl() + "document.getElementById('iframeFssc')===: url : " + s);
                         // Rejects both an empty result and the literal null that
                         // evaluateJavascript returns for a missing iframe.
                         if(!CheckEmptyUtil.isEmpty(s) && !"null".equals(s)){
                             String iframeSrc = s.replace("\"", "");
                             Intent intent = new Intent();
                             intent.setClass(activity, DidiActivity.class);
                             intent.putExtra(ConfigConstant.DIDI_ACTIVITY_URL, iframeSrc);
                             activity.startActivity(intent);
                             activity.overridePendingTransition(0,0);
                             // Takes this web view off the page that hosted the iframe, since its
                             // content now shows in the new screen.
                             webView.goBack();
                         }

                     }
                 });
             }
         }, 500);

    }

    //取到document.getElementById('iframeFssc')的src时打开一个新的webview
    private void startNewWebview(final WebView webView) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("document.getElementById('iframeFssc') && document.getElementById('iframeFssc').src", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Logger.info(TAG, "webview ======url=" + webView.getUrl() + "document.getElementById('iframeFssc')===: url : " + s);
                        if(!CheckEmptyUtil.isEmpty(s) && !"null".equals(s)){
                            String iframeSrc = s.replace("\"", "");
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent();
                            // Starts the activity in a new task as well as launching it with the
                            // URL under the main-home key.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(activity, YkbWebviewActivity.class);
                            bundle.putString(ConfigConstant.MAIN_HOME_URL_KEY, iframeSrc);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(0,0);
                            webView.goBack();
                        }

                    }
                });
            }
        }, 500);



    }

    //取到document.getElementById('iframeFssc')的src时从fssc打开MainH5Activity
    private void startNewWebviewFromFssc(final WebView webView) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("document.getElementById('iframeFssc') && document.getElementById('iframeFssc').src", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if(!CheckEmptyUtil.isEmpty(s) && !"null".equals(s)){
                            String iframeSrc = s.replace("\"", "");
                            Intent intent = new Intent(activity, MainH5Activity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString(ConfigConstant.MAIN_HOME_URL_KEY, iframeSrc);
                            // Extra flag telling the new MainH5Activity it was opened from an
                            // iframe address.
                            bundle.putBoolean("main_h5_from_iframe", true);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(0,0);
                            webView.goBack();
                        }

                    }
                });
            }
        }, 500);

    }

    @Override
    public void onBackButtonPress(WebView webView) {
        String url = webView.getUrl();
        // 未跳转之前的页面直接退出
        if (url.contains("#/home/main") || url.contains("#/login") || (url.contains("#/home") && !url.contains("#/home/"))) {
            // Top-level pages: URLs with #/home/main or #/login, or a bare #/home (x#/home?a=1
            // matches, x#/home/list does not).
            activity.setDoubleClickExit();
        }else if(url.contains("file:///android_asset/"))
        {
            // A bundled asset page only goes back when the intent extra fromTestActivity is true;
            // otherwise the key press does nothing.
            if (activity.getIntent().getBooleanExtra("fromTestActivity", false)) {
                activity.parentOnBackPressed();
            }
        }else {
            // Recorded page URLs take priority over web history; only when none remain does it use
            // goBack, and with no history either it falls back to the double-click exit.
            String urlRecord = activity.getBridgeWebViewClient().popLastPageUrl();
            if (urlRecord != null) {
                webView.loadUrl(urlRecord);
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                activity.setDoubleClickExit();
            }
        }
    }


}
