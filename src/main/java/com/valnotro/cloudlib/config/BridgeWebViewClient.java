/*
 * Acts as the WebView's client: it hands navigation decisions and page start/finish events to the
 * Bridge, keeps a stack of visited http(s) URLs for back navigation, and switches between the web
 * view and the activity's error layout. onPageStarted clears the bridge's error flag and records
 * the URL. onReceivedError may call showErrorPage for network failures on known hosts.
 * onPageFinished then reads the error flag to decide which view is visible.
 */
package com.valnotro.cloudlib.config;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.base.ConfigConstant.EventType;
import com.valnotro.cloudlib.event.LiveBus;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.SharePreUtil;

import java.util.Stack;

public class BridgeWebViewClient extends WebViewClient {
    public String mUrlBeforeRedirect;//for backwards
    public final Stack<String> mUrls = new Stack<String>();  //记录用户点击返回栈
    public String mShowingUrl;
    private static final String TAG = "--BridgeWebViewClient--";

    private Bridge bridge;
    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;

    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Both overloads return whatever launchIntent decides; true means the WebView does not
        // load the URL itself.
        return bridge.launchIntent(view,url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This overload is for older WebView versions that pass a plain string, so the URL is
        // parsed before delegating.
        return bridge.launchIntent(view, Uri.parse(url));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.info("-----BridgeWebViewClient-----onPageStarted==========", url);
        super.onPageStarted(view, url, favicon);
        bridge.onPageStarted(view, url, favicon);
        // Each new load starts out error-free, so a finished page is only hidden if an error was
        // flagged after this point.
        bridge.setmErrorShowing(false);
        recordUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.info("-----BridgeWebViewClient-----onPageFinished==========",bridge.ismErrorShowing()+"，"+ url);
        super.onPageFinished(view, url);
        bridge.onPageFinished(view, url);
        // The dialog is dismissed whether or not an error is showing.
        bridge.getActivity().dismissDialog();
        if (bridge.ismErrorShowing()) {
            bridge.getActivity().getErrorLayout().setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);
        } else {
            bridge.getActivity().dismissDialog();
            view.setVisibility(View.VISIBLE);
            bridge.getActivity().getErrorLayout().setVisibility(View.INVISIBLE);
        }
        // While the cached-file preference is non-empty, the invoice-step event is posted after
        // every page finish, not just once.
        if(!TextUtils.isEmpty(SharePreUtil.getString(bridge.getActivity(),ConfigConstant.SHARE_FILE_CACHE,""))){
            LiveBus.getDefault().postEvent(bridge.getActivity().EVENT_KEY_QA,
                    EventType.CALL_INVOICE_STEP, "");
        }

    }

    private void recordUrl(String url) {
        mShowingUrl = url;
        // mShowingUrl is updated even when the URL is not pushed. A reload of the top URL,
        // compared without case, is not pushed twice.
        if (TextUtils.isEmpty(mShowingUrl)
                || (url.equalsIgnoreCase(getLastPageUrl()))) {
            return;
        }
        // The "http" prefix test already covers "https", so only non-http schemes such as file: or
        // about: are left out.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            return;
        }

        // The redirect marker is one-shot: the first matching URL is skipped and the marker is
        // cleared.
        if (!TextUtils.isEmpty(mUrlBeforeRedirect) && mUrlBeforeRedirect.equals(url)) {
            mUrlBeforeRedirect = null;
            return;
        }
        mUrls.push(url);
    }

    private synchronized String getLastPageUrl() {
        // An empty stack gives null, and equalsIgnoreCase(null) is false, so the first URL is
        // always eligible.
        return mUrls.size() > 0 ? mUrls.peek() : null;
    }

    //当前页面迫使返回上一次url
    public String popLastPageUrl() {
        // Drops the current page and returns the one below it. For example, with [A, B, C] it
        // returns B and leaves [A], so B is pushed again when it loads. With fewer than two
        // entries it returns null and leaves the stack unchanged.
        if (mUrls.size() >= 2) {
            mUrls.pop();
            return mUrls.pop();
        }
        return null;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Logger.info(TAG, "onReceivedError2: " + request.getUrl() + ",code=" + error.getErrorCode()+",getDescription="+error.getDescription());
        // If no home URL is stored, the empty string parses to a null host and that host check is
        // skipped.
        Uri uri = Uri.parse(SharePreUtil.getString(bridge.getContext(), ConfigConstant.MAIN_HOME_URL_KEY, ""));
        if (request.getUrl().toString().contains("console-mobile") ||
                request.getUrl().toString().contains("fssc-mobile")
                || request.getUrl().toString().contains("ecs-cloudplatform-api") ||
                (uri.getHost() != null && request.getUrl().toString().contains(uri.getHost()))) {
            String description = error.getDescription().toString();
            // For matched hosts, only these connection-level failures, or a failure of the page's
            // own URL, show the error page. Other sub-resource errors are ignored.
            if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP /*-2*/
                    || error.getErrorCode() == WebViewClient.ERROR_CONNECT /*-6*/
                    || error.getErrorCode() == WebViewClient.ERROR_TIMEOUT /*-8*/
                    || error.getErrorCode() == WebViewClient.ERROR_PROXY_AUTHENTICATION /*-5*/
                    || description.contains("ERR_NETWORK_ACCESS_DENIED") || request.getUrl().toString().equals(view.getUrl())) {
                // Hides any partly rendered body so it cannot show once the web view is made
                // visible again.
                view.evaluateJavascript("document&&document.body&&(document.body.style.display='none')", null);
                bridge.showErrorPage();
            }
        }

    }
}
