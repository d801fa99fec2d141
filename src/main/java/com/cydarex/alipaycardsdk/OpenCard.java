/*
 * Connects a WebView page to the Alipay invoice-selection auth flow. The constructor turns on
 * JavaScript and exposes this object to the page under the name "native". The page calls
 * PullAliCard, which builds the invoice-select URL and starts an OpenAuthTask. When the task
 * finishes, the callback sends a JSON result back into the same WebView by calling the page's
 * PostAliInvoiceList function.
 */
package com.cydarex.alipaycardsdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class OpenCard {
    WebView view;
    Activity activity;
    public static final String TAG = "demo_cardsdk";

    public OpenCard(WebView view, Activity activity) {
        this.view = view;
        this.activity = activity;
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is enabled first so the page can reach this object as window.native; the page
        // can call only methods marked @JavascriptInterface.
        this.view.addJavascriptInterface(this, "native");
    }

    @JavascriptInterface
    public void PullAliCard(String einvMerchantId, String serverRedirectUrl) {
        // The page's entry point just hands both arguments on to openAuth.
        openAuth(einvMerchantId, serverRedirectUrl);
    }

    public void openAuth(String einvMerchantId, String serverRedirectUrl) {
        Map<String, String> params = new HashMap<>();
        // Both arguments are joined into the query string exactly as given, after
        // scene=INVOICE_EXPENSE.
        params.put("url", "/www/invoiceSelect.htm?scene=INVOICE_EXPENSE&einvMerchantId=" + einvMerchantId + "&serverRedirectUrl=" + serverRedirectUrl);
        new com.alipay.sdk.app.OpenAuthTask(activity).execute("alipaysdk",
                com.alipay.sdk.app.OpenAuthTask.BizType.Invoice,
                params,
                mAuthTaskCallback,
                false);
    }

    private com.alipay.sdk.app.OpenAuthTask.Callback mAuthTaskCallback = new com.alipay.sdk.app.OpenAuthTask.Callback() {
        @Override
        public void onResult(int code, String status, Bundle extInfo) {
            String result = "";
            // Only code 9000 reads status and token from extInfo. Any other code reports the
            // callback's own status with an empty token, e.g.
            // {"code":6001,"status":"x","token":""}.
            if (code == 9000) {
                StringBuffer bf = new StringBuffer();
                for (String key : extInfo.keySet()) {
                    bf.append(String.format("%s=%s;", key, extInfo.getString(key)));
                }
                result = String.format("{\"code\":%d,\"status\":\"%s\",\"token\":\"%s\"}", code, extInfo.getString("status"), extInfo.getString("token"));
                // the result carries the auth token, so only the code is logged
                Log.i("demo_dev", "onResult: code = " + code);
                // The JSON is wrapped in single quotes and passed as one string argument to the
                // page's PostAliInvoiceList.
                view.loadUrl("javascript:PostAliInvoiceList('" + result + "')");
            } else {
                result = String.format("{\"code\":%d,\"status\":\"%s\",\"token\":\"%s\"}", code, status, "");
                Log.i("demo_dev", "onResult: " + result);
                view.loadUrl("javascript:PostAliInvoiceList('" + result + "')");
            }
        }
    };
}
