/*
 * A WebView preconfigured with JavaScript, DOM storage, overview-mode layout and strict
 * file/mixed-content rules, paired with a client that routes each navigation by URL scheme. Web
 * schemes load in place, and every other scheme, including WeChat and Alipay payment links, is
 * handed to the system as an ACTION_VIEW intent. As pages start, the client keeps a stack of
 * visited http(s) URLs that callers can unwind through popLastPageUrl to go back one page.
 */
package com.valnotro.cloudlib.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DidiWebview extends WebView {

    /**
     * Public so callers can reach the URL history; the field initializer runs before initWebview,
     * so the client is non-null when it is installed.
     */
    public MyWebViewClient client = new MyWebViewClient();

    public DidiWebview(Context context) {
        super(context);
        initWebview();
    }

    public DidiWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebview();
    }

    public DidiWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebview();
    }

    /**
     * Settings are applied in order, so where one is set twice the later call wins: multiple
     * windows ends up disabled.
     */
    private void initWebview() {
        setWebViewClient(client);

        WebSettings s = this.getSettings();
        s.setJavaScriptEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setUseWideViewPort(true);
        // Overridden by setSupportMultipleWindows(false) further down.
        s.setSupportMultipleWindows(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setGeolocationEnabled(true);
        s.setPluginState(WebSettings.PluginState.ON_DEMAND);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 大部分网站使用的viewport都没有指定width，直接使用它设置的值来渲染页面，会导致初始缩放比例不合适甚至出现横向滚动条
        // 解决办法：WebView对页面的缩放由viewport和缩放相关的设置项根据具体规则共同决定。可以设置 WebSettings 的
        // setLoadWithOverviewMode()方法为true，这样，在页面没有指定width的情况下，WebView的缩放比会被控制在一个合理的比例。
        s.setLoadWithOverviewMode(true);
        //缩放设置
        s.setSupportZoom(false);//不支持缩放
        // Zoom support is off, so these built-in controls stay hidden and do nothing here.
        s.setBuiltInZoomControls(true);//启用内置缩放工具
        s.setDisplayZoomControls(false);//不显示webview缩放按钮
        //设置不使用辅助窗口
        s.setSupportMultipleWindows(false);
        //允许访问Content Provider内容
        s.setAllowContentAccess(true);
        //HTTPS页面不加载HTTP内容
        //参数值
        //0: MIXED_CONTENT_ALWAYS_ALLOW
        //1: MIXED_CONTENT_NEVER_ALLOW
        //2: MIXED_CONTENT_COMPATIBILITY_MODE
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Pages loaded from file URLs can reach neither other origins nor other files, even though
        // general file access is enabled above.
        s.setAllowUniversalAccessFromFileURLs(false);//file协议页面遵循同源策略
        s.setAllowFileAccessFromFileURLs(false);
    }

    public class MyWebViewClient extends WebViewClient {

        /**
         * Set on every page start, including empty or repeated URLs that are not pushed.
         */
        private String mShowingUrl;

        /**
         * Visited http(s) URLs, most recent on top; consecutive duplicates are never pushed.
         */
        private final Stack<String> mUrls = new Stack<>();

        /**
         * Checked by recordUrl to drop one URL; it is cleared once matched.
         */
        private String mUrlBeforeRedirect;

        private List<String> mTempUrls = new ArrayList<>();

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The "http" prefix also covers "https".
            if (url.startsWith("http") || url.startsWith("https") || url
                    .startsWith("ftp")) {
                Logger.info("====Didi==Webview===1=",url);
                view.loadUrl(url);
            } else if (url.startsWith("weixin://wap/pay?") || url
                    .startsWith("alipays://platformapi/startApp?")) {//微信、支付宝支付
                // If the payment app cannot be launched, returning false lets the WebView try the
                // URL itself.
                try {
                    Logger.info("====Didi==Webview===2=",url);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    return false;
                }
            } else {
                Logger.info("====Didi==Webview===3=",url);
                // Other schemes also go to the system; a missing handler shows a toast instead of
                // loading anything.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ToastUtils.showShortSafe("手机还没有安装支持打开此网页的应用！");
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            // True means the WebView does not load the URL on its own, because it was either
            // loaded explicitly or handed off.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // History is recorded when a page starts, so redirects that start pages are recorded
            // too.
            recordUrl(url);
        }

        /**
         * With stack [a, b], starting b again (any letter case) pushes nothing, and non-http URLs
         * are never pushed.
         */
        private void recordUrl(String url) {
            mShowingUrl = url;
            if (TextUtils.isEmpty(url) ||
                    url.equalsIgnoreCase(getLastPageUrl())) {
                return;
            }

            if (url.startsWith("http") || url.startsWith("https")) {
                //如果页面在间接重定向前后都是同一条URL，那么忽略该URL的入栈
                if ((!TextUtils.isEmpty(mUrlBeforeRedirect) && mUrlBeforeRedirect
                        .equals(url))) {
                    mUrlBeforeRedirect = null;
                    return;
                }

                mUrls.push(url);
            }

        }

        private synchronized String getLastPageUrl() {
            String lastPageUrl = null;
            if (mUrls.size() > 0) {
                lastPageUrl = mUrls.peek();
            }
            return lastPageUrl;
        }

        /**
         * Returns null with fewer than two entries. With [a, b, c] it returns b and leaves [a]; if
         * the caller loads b, onPageStarted pushes it back, giving [a, b].
         */
        public String popLastPageUrl() {
            String lastPageUrl = null;
            if (mUrls.size() >= 2) {
                mUrls.pop();//把当前的url丢弃
                lastPageUrl = mUrls.pop();
            }
            return lastPageUrl;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears any network-image block so images are fetched once the page has finished.
            super.onPageFinished(view, url);
            //页面加载完成后恢复加载网络图片
            view.getSettings().setBlockNetworkImage(false);
        }
    }
}
