/*
 * A WebView carrying the same settings as DidiWebview but with no custom WebViewClient installed,
 * so it keeps no URL history and does no scheme routing. Each constructor calls initWebview, which
 * enables JavaScript and DOM storage, forces overview-mode layout with zoom disabled, blocks mixed
 * content and keeps file URLs under the same-origin rule.
 */
package com.valnotro.cloudlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class YkbWebview extends WebView {

    public YkbWebview(Context context) {
        super(context);
        initWebview();
    }

    public YkbWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebview();
    }

    public YkbWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebview();
    }

    private void initWebview() {
        // Settings are applied in sequence, and where one is set twice the later value is the one
        // that stays.
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setUseWideViewPort(true);
        // Turned back off by setSupportMultipleWindows(false) below.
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
        // Zoom support is disabled, so these controls have no effect and the display flag below
        // also keeps them hidden.
        s.setBuiltInZoomControls(true);//启用内置缩放工具
        s.setDisplayZoomControls(false);//不显示webview缩放按钮
        //设置不使用辅助窗口
        s.setSupportMultipleWindows(false);
        // Replaces the LOAD_DEFAULT cache mode set earlier in this method.
        s.setCacheMode(WebSettings.LOAD_NORMAL);
        //允许访问Content Provider内容
        s.setAllowContentAccess(true);
        //HTTPS页面不加载HTTP内容
        //参数值
        //0: MIXED_CONTENT_ALWAYS_ALLOW
        //1: MIXED_CONTENT_NEVER_ALLOW
        //2: MIXED_CONTENT_COMPATIBILITY_MODE
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Pages opened from file URLs cannot read other origins or other local files, although
        // plain file access stays enabled.
        s.setAllowUniversalAccessFromFileURLs(false);//file协议页面遵循同源策略
        s.setAllowFileAccessFromFileURLs(false);
    }
}
