/*
 * Shows a web page inside the app's custom WebView and bridges it to native features. onCreate
 * calls initView and then initData, which read the intent extras, attach the Chrome and WebView
 * clients, and load the main URL. When the bundled asset page finishes loading, the posted data
 * and a method script are injected into it. A page whose URL carries "&get_device_location=null"
 * triggers a location-permission request and an AMap fix, and the page is then reloaded with the
 * coordinates in place of the null. The back key checks the configured no-back URL lists first,
 * then the client's own URL stack, then a few hosts that always exit, then the WebView history.
 */
package com.valnotro.cloudlib.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.valnotro.cloudlib.R;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.bean.AppPermissions;
import com.valnotro.cloudlib.bean.JSObject;
import com.valnotro.cloudlib.utils.AmapLocationUtil;
import com.valnotro.cloudlib.utils.ApkUtil;
import com.valnotro.cloudlib.utils.CheckEmptyUtil;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.ToastUtils;
import com.valnotro.cloudlib.view.LoadingDialog;
import com.valnotro.cloudlib.view.YkbWebview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;

/**
 * Activity hosting the WebView; it also serves as the JavaScript bridge object and as the click
 * listener for the back and close buttons.
 */
public class YkbWebviewActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "--YkbWebviewActivity--";
    private YkbWebview ykbWebview;
    private String postJS;
    private String webviewMethod;
    private String webViewTitle;
    /**
     * Filled by setBackUrlList from "||"-separated strings and left null when absent;
     * shouldClosePage tests the current URL against them by contains, equals and endsWith.
     */
    private String[] containsArr, equalseArr, endWithArr;//不拦截的URL链接包含的list
    private TextView webTitle;
    /**
     * Created lazily by initLocationOption and reused on later calls; released and nulled in
     * onDestroy.
     */
    private AmapLocationUtil amapLocationUtil;
    /**
     * Only created when the intent's WEBVIEW_ORIGIN flag is false; it stays null if construction
     * throws.
     */
    private AMapLocationClient locationClient;
    /**
     * Replaced by a new instance on every showDialog call.
     */
    LoadingDialog loadingDialog;

    /**
     * Kept as a field because onKeyDown reads its URL stack through popLastPageUrl.
     */
    private MyWebViewClient client = new MyWebViewClient();
    private WebChromeClient chromeClient = new WebChromeClient() {

        /** (non-Javadoc)
         * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Logger.info(TAG, "---onProgressChanged---" + newProgress + ",url=" + view.getUrl());
        }


        /** (non-Javadoc)
         * @see android.webkit.WebChromeClient#onGeolocationPermissionsShowPrompt(java.lang.String, android.webkit.GeolocationPermissions.Callback)
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Answers the page's geolocation request only after a PermissionX runtime request, so
            // the WebView learns the outcome of the real system permission.
            Logger.debug("onGeolocationPermissionsShowPrompt: DOING IT HERE FOR ORIGIN: " + origin);
            PermissionX.init(YkbWebviewActivity.this).permissions(AppPermissions.LOCATION_PERMISSIONS)
                    .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                        @Override
                        public void onExplainReason(ExplainScope scope, List<String> deniedList, boolean beforeRequest) {
                            // Because explainReasonBeforeRequest is set, this runs with
                            // beforeRequest true before the system prompt, and with false after a
                            // denial.
                            if (!beforeRequest) {
                                scope.showRequestReasonDialog(deniedList, "即将申请的权限是程序必须依赖的权限", "我已明白");
                            } else {
                                scope.showRequestReasonDialog(deniedList, ApkUtil.getAppName(YkbWebviewActivity.this) + getResources().getString(R.string.permission_decriptrion), "确定");
                            }
                        }

                    })
                    .explainReasonBeforeRequest()
                    .onForwardToSettings(new ForwardToSettingsCallback() {
                        @Override
                        public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                            scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启权限", "我已明白", "取消");
                        }
                    })
                    .request(new RequestCallback() {

                        @Override
                        public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                            if (allGranted) {
                                Logger.info(TAG, " rxPermissions. allGranted--7-" + grantedList.toString() + ":::" + deniedList.toString());
                                Logger.info(TAG, "onGeolocationPermissionsShowPrompt: has required permis");
                                // The third argument is false, so the WebView does not retain the
                                // grant and asks again on the next request.
                                callback.invoke(origin, true, false);
                            } else {
                                callback.invoke(origin, false, false);
                                Logger.info(TAG, " rxPermissions. not granted---" + grantedList.toString() + ":::" + deniedList.toString());
                            }
                        }
                    });

        }


        /** (non-Javadoc)
         * @see android.webkit.WebChromeClient#onReceivedTitle(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title passed in the intent takes priority; the page title is only used when none
            // was given. Empty titles, "blank" in any case, and titles that appear inside the URL
            // are skipped.
            if (CheckEmptyUtil.isEmpty(webViewTitle)) {
                if (title != null && !"".equals(title) && !"blank".equals(title.toLowerCase()) && !view.getUrl().contains(title)) {
                    webTitle.setText(title);
                }
            }
        }

    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first because initData uses the title view and the WebView that it
        // looks up.
        setContentView(R.layout.activity_ykbwebview);
        initView();
        initData(savedInstanceState);
    }

    private void initData(final Bundle savedInstanceState) {
        Intent intent = getIntent();
        postJS = intent.getStringExtra(ConfigConstant.WEBVIEW_POST_JS);
        webviewMethod = intent.getStringExtra(ConfigConstant.WEBVIEW_METHOD);
        // Extras are read before any loading starts, because onPageFinished needs postJS and
        // webviewMethod once the asset page loads.
        String mainUrl = intent.getStringExtra(ConfigConstant.MAIN_HOME_URL_KEY);
        webViewTitle = intent.getStringExtra(ConfigConstant.WEBVIEW_TITLE);
        if (!CheckEmptyUtil.isEmpty(webViewTitle)) {
            webTitle.setText(webViewTitle);
        }
        String backList = intent.getStringExtra(ConfigConstant.NOBACK_URLS);
        setBackUrlList(backList);

        // The loading dialog is shown up front for every URL except the bundled asset page.
        // onPageFinished never dismisses it for that page, so there it only appears when script
        // calls showLoading.
        if (!"file:///android_asset/51ykb.html".equals(mainUrl)) {
            this.showLoading();
        }
        // Exposes this activity to page script as ykbJsInterface; showLoading is the method in
        // this class annotated for script access.
        ykbWebview.addJavascriptInterface(this, "ykbJsInterface");
        ykbWebview.setWebChromeClient(chromeClient);
        ykbWebview.setWebViewClient(client);
        // Loads only on a fresh start; after recreation, onRestoreInstanceState restores the
        // WebView's saved state instead of reloading.
        if (CheckEmptyUtil.isEmpty(savedInstanceState)) {
            ykbWebview.loadUrl(mainUrl);
        }
    }

    private void initView() {
        Logger.info(TAG, "initView");
        ykbWebview = findViewById(R.id.ykbwebview);
        webTitle = findViewById(R.id.ykbheadtitle);
        findViewById(R.id.ykb_activity_back).setOnClickListener(this);
        findViewById(R.id.ykb_activity_close).setOnClickListener(this);
        //非原生定位时启用高德辅助H5定位
        boolean isOrigin = getIntent().getBooleanExtra(ConfigConstant.WEBVIEW_ORIGIN, false);
        if (!isOrigin) {
            try {
                // If the constructor throws, the exception is only printed and locationClient
                // stays null, which the next check handles.
                locationClient = new AMapLocationClient(getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (locationClient != null) {
                // Hooks the AMap client into the WebView so that page geolocation requests are
                // served by AMap.
                locationClient.startAssistantLocation(ykbWebview);
            }
        }
    }

    protected void showDialog() {
        // Dismisses any earlier dialog first, so repeated calls leave one dialog showing rather
        // than a stack of them.
        dismissDialog();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
    }

    protected void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(final View v) {
        // The back button steps through WebView history and only finishes at its start; the close
        // button always finishes.
        if (v.getId() == R.id.ykb_activity_back) {
            Log.d("devlog", "ib_activity_back====3+:" + ykbWebview.getUrl());
            if (ykbWebview.canGoBack()) {
                ykbWebview.goBack();
            } else {
                finish();
            }
        } else if (v.getId() == R.id.ykb_activity_close) {
            finish();
        }
    }

    @JavascriptInterface
    public void showLoading() {
        // Script bridge calls do not arrive on the UI thread, so the dialog work is posted to it.
        runOnUiThread(this::showDialog);
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Stack of visited http(s) URLs whose top is the current page; onKeyDown pops it to go
         * back.
         */
        private final Stack<String> mUrls = new Stack<>();
        private String mShowingUrl;
        private String mUrlBeforeRedirect;
        private List<String> mTempUrls = new ArrayList<>();

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            Logger.info(TAG, "onPageFinished==" + url);
            // For the bundled page, window.my_post is assigned before the method script is
            // evaluated. A null postJS becomes the text "window.my_post = null". The loading
            // dialog is left as it is.
            if ("file:///android_asset/51ykb.html".equals(url)) {
                ykbWebview.evaluateJavascript("window.my_post = " + postJS, null);
                ykbWebview.evaluateJavascript(webviewMethod, null);
            } else if (url.contains("&get_device_location=null")) {
                getLocationInfo();
            } else {
                dismissDialog();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            Logger.info(TAG, "shouldOverrideUrlLoading==" + url);
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
                // UNKNOWN_TYPE means no tapped element caused this load, which the code treats as
                // an automatic redirect. It lets the WebView load the URL itself and marks it so
                // recordUrl will not push it.
                int type = view.getHitTestResult().getType();
                Map<String, String> extraHeaders = new HashMap<String, String>();
                // Loads for one particular host carry a fixed Referer header.
                if (url.contains("heycars.cn")) {
                    extraHeaders.put("Referer", "https://now.heycars.cn/");
                }
                //加载的url是自动跳转的页面
                if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
                    mUrlBeforeRedirect = url;
                    return false;
                } else {
                    // Loads from tapped links are reissued with the extra headers, and true tells
                    // the WebView not to load the original request.
                    view.loadUrl(url, extraHeaders);
                }
                return true;
            } else if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://platformapi/startApp?")) {
                //针对微信支付和支付宝支付使用webview加载自带的网页或者是按钮
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else {
                //电话，邮件，应用市场的标签 mailto："
                try {
                    // Any other scheme (phone, mail, app market) goes to whatever app handles
                    // ACTION_VIEW. A missing handler shows a toast, and true is returned either
                    // way.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    ToastUtils.showShortSafe("手机还没有安装支持打开此网页的应用！");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.info(TAG, "onPageStarted==" + url);
            // Every page start passes through recordUrl, so the back stack follows loads made by
            // script and redirects as well as taps.
            recordUrl(url);
        }

        private void recordUrl(String url) {
            // mShowingUrl is updated for every URL, even ones that are not pushed.
            mShowingUrl = url;
            // Empty URLs and repeats of the stack top (ignoring case) are not pushed. For example,
            // reloading A on a stack [A] leaves it [A].
            if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase((getLastPageUrl()))) {
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    //不将非http或者https开头的链接记录
                } else {
                    //判断是不是为了阻止重定向的链接页面，如果是则不将其记入
                    if (!TextUtils.isEmpty(mUrlBeforeRedirect) && mUrlBeforeRedirect.equals(url)) {
                        mUrlBeforeRedirect = null;
                        return;
                    }

                    mUrls.push(url);
                }
            }
        }

        /**
         * Returns null on an empty stack, which makes any non-empty URL differ from the top.
         */
        private synchronized String getLastPageUrl() {
            return mUrls.size() > 0 ? mUrls.peek() : null;
        }

        public String popLastPageUrl() {
            // Needs two entries because the top is the current page. For a stack [A, B, C], C and
            // B are popped and B is returned, leaving [A]; B is pushed again when it starts
            // loading. With fewer than two entries it returns null and the stack is unchanged.
            if (mUrls.size() >= 2) {
                mUrls.pop(); //当前页面url
                return mUrls.pop(); //回退到上个页面
            }
            return null;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            String url = ykbWebview.getUrl();
            Logger.info(TAG, "onKeyDown==" + url);
            // A URL matching the no-back lists exits at once, before the URL stack or history is
            // consulted.
            if (shouldClosePage()) {
                return super.onKeyDown(keyCode, event);
            }
            String lastPageUrl = client.popLastPageUrl();
            if (lastPageUrl != null) {
                // Goes back by a fresh load of the popped URL rather than goBack, so WebView
                // history grows while the client's stack shrinks.
                ykbWebview.loadUrl(lastPageUrl);
                return true;
            } else {
                //这些页面不要返回，直接退出
                if (url.contains("ctrip.com/cw/home/index.html")) {
                    return super.onKeyDown(keyCode, event);
                } else if (url.contains("entu.rajax-inc.com/basic/order-list/?guide=")) {
                    return super.onKeyDown(keyCode, event);
                } else if (url.endsWith("entu.rajax-inc.com/new")){
                    return super.onKeyDown(keyCode, event);
                }
                if (ykbWebview.canGoBack()) {
                    ykbWebview.goBack();
                    return true;
                }
            }
        }
        // Other keys, or a back press with no history, fall through to the default handling, which
        // finishes the activity.
        return super.onKeyDown(keyCode, event);
    }

    //判断当前页面是否要关闭当前页面，直接跳转到主页面
    private boolean shouldClosePage() {
        String url = ykbWebview.getUrl();
        // Each array is skipped when null or empty, and the first matching rule returns true.
        if (!CheckEmptyUtil.isEmpty(containsArr)) {
            for (String str : containsArr) {
                if (url.contains(str)) {
                    return true;
                }
            }
        }
        if (!CheckEmptyUtil.isEmpty(equalseArr)) {
            for (String str : equalseArr) {
                if (url.equals(str)) {
                    return true;
                }
            }
        }
        if (!CheckEmptyUtil.isEmpty(endWithArr)) {
            for (String str : endWithArr) {
                if (url.endsWith(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 设置点击回退键，不拦截的页面
     * @param noBackUrls
     */
    private void setBackUrlList(String noBackUrls) {
        // Expects JSON with keys contains, equalse and endWith, each a "||"-separated string. If a
        // JSONException is thrown, the arrays assigned before it keep their values and the rest
        // stay unchanged.
        if (!CheckEmptyUtil.isEmpty(noBackUrls)) {
            try {
                JSObject jsObject = new JSObject(noBackUrls);
                String contains = jsObject.getString("contains");
                containsArr = getUrlList(contains);
                String equalse = jsObject.getString("equalse");
                equalseArr = getUrlList(equalse);
                String endWith = jsObject.getString("endWith");
                endWithArr = getUrlList(endWith);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * url地址通過||分割獲取列表
     * @param urlStr
     * @return
     */
    private String[] getUrlList(String urlStr) {
        String[] urlList = null;
        if (!CheckEmptyUtil.isEmpty(urlStr)) {
            // The pipes are escaped because split takes a regex. For example, "a||b" gives ["a",
            // "b"], and null or empty input returns null.
            urlList = urlStr.split("\\|\\|");
        }
        return urlList;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "MainH5Activity onSaveInstanceState");
        // Pairs with restoreState below; initData skips its initial load whenever a saved bundle
        // exists.
        ykbWebview.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        Logger.debug(TAG, "MainH5Activity onRestoreInstanceState");
        ykbWebview.restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location helpers are stopped before the WebView is destroyed; amapLocationUtil is
        // nulled so a late call to initLocationOption creates a fresh one.
        if (amapLocationUtil != null) {
            amapLocationUtil.destroyLocation();
            amapLocationUtil = null;
        }
        if (locationClient != null) {
            locationClient.stopAssistantLocation();
            locationClient.onDestroy();
        }
        // Dismissing here prevents a dialog from outliving the activity window.
        dismissDialog();
        ykbWebview.destroy();
    }

    public void getLocationInfo() {
        // Uses the same PermissionX flow as the page's geolocation prompt. A grant starts the AMap
        // fix, and a denial dismisses the loading dialog so the page is not left waiting.
        PermissionX.init(this)
                .permissions(AppPermissions.LOCATION_PERMISSIONS)
                .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList, boolean beforeRequest) {
                        if (!beforeRequest) {
                            scope.showRequestReasonDialog(deniedList, "即将申请的权限是程序必须依赖的权限", "我已明白");
                        } else {
                            scope.showRequestReasonDialog(deniedList, ApkUtil.getAppName(YkbWebviewActivity.this.getApplicationContext()) + getResources().getString(R.string.permission_decriptrion), "确定");
                        }
                    }
                })
                .explainReasonBeforeRequest()
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启权限", "我已明白", "取消");
                    }
                })
                .request(new RequestCallback() {

                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (allGranted) {
                            Log.e(TAG, " rxPermissions. allGranted--8-" + grantedList.toString() + ":::" + deniedList.toString());
                            initLocationOption();
                        } else {
                            Log.e(TAG, " rxPermissions. not granted---" + grantedList.toString() + ":::" + deniedList.toString());
                            dismissDialog();
                        }
                    }
                });
    }

    public void initLocationOption() {
        if (amapLocationUtil == null) {
            amapLocationUtil = new AmapLocationUtil(getApplicationContext());
        }
        // The listener is attached after startLocation, on the same helper instance that will
        // report the result.
        amapLocationUtil.initLocation();
        amapLocationUtil.startLocation();
        amapLocationUtil.setOnCallBackListener(new AmapLocationUtil.onCallBackListener() {
            @Override
            public void onCallBack(double longitude, double latitude, AMapLocation aMapLocation, boolean isSucdess, String address) {
                if (isSucdess) {
                    Logger.info(TAG, "longitude" + longitude + "\n" + "latitude" + latitude + "\n" + "isSucdess" + isSucdess + "\n" + "address" + address);
                    Logger.info(TAG, aMapLocation.getProvince() + "\n" + aMapLocation.getCity() + "\n" + aMapLocation.getDistrict());
                    Logger.info(TAG, "url=" + ykbWebview.getUrl());
                    String linkUrl = ykbWebview.getUrl();
                    // The current URL is checked again because the page may have moved on while
                    // the fix was pending. For example, longitude 116.4 and latitude 39.9 turn the
                    // marker into "&get_device_location=116.4,39.9". That reload no longer has the
                    // marker, so onPageFinished dismisses the dialog.
                    if (linkUrl.contains("&get_device_location=null")) {
                        String locationStr = "&get_device_location=" + longitude + "," + latitude;
                        String url = linkUrl.replaceAll("&get_device_location=null", locationStr);
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        if (linkUrl.contains("heycars.cn")) {
                            extraHeaders.put("Referer", "https://now.heycars.cn/");
                        }
                        ykbWebview.loadUrl(url, extraHeaders);
                    }
                } else {
                    // A failed fix ends the loading state without reloading the page.
                    dismissDialog();
                }
            }
        });
    }

}
