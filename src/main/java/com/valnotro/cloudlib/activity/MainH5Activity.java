/*
 * Hosts an H5 page in a WebView and connects it to native features: the WeChat SDK, camera
 * scanning, location, file download and sharing, status-bar styling and opening more web pages.
 * onCreate sets the layout, then initData finds the WebView, attaches the JS interfaces and
 * subscribes to LiveBus events keyed by EVENT_KEY_QA. After that, initWebView builds the Bridge
 * and loads the start URL. Each event handler does the native work and usually reports back by
 * calling a page function through evaluateJavascript. Activity lifecycle, permission, result and
 * back-press callbacks are forwarded to the Bridge, and onDestroy stops services and clears the
 * recorded bus subscriptions.
 */
package com.valnotro.cloudlib.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.cydarex.alipaycardsdk.OpenCard;
import com.valnotro.cloudlib.R;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.base.ConfigConstant.EventType;
import com.valnotro.cloudlib.base.ContextHolder;
import com.valnotro.cloudlib.bean.AppPermissions;
import com.valnotro.cloudlib.bean.JSObject;
import com.valnotro.cloudlib.config.Bridge;
import com.valnotro.cloudlib.config.BridgeWebChromeClientHW;
import com.valnotro.cloudlib.config.BridgeWebViewClient;
import com.valnotro.cloudlib.event.LiveBus;
import com.valnotro.cloudlib.inter.LibStatusInter;
import com.valnotro.cloudlib.inter.WxInvoiceInter;
import com.valnotro.cloudlib.jsInterface.SpeechContrl;
import com.valnotro.cloudlib.jsInterface.WebContrl;
import com.valnotro.cloudlib.listener.MyWebviewListener;
import com.valnotro.cloudlib.listener.location.LocationInfo;
import com.valnotro.cloudlib.listener.location.LocationManager;
import com.valnotro.cloudlib.network.download.DownLoadManager;
import com.valnotro.cloudlib.network.download.ProgressCallBack;
import com.valnotro.cloudlib.service.ForegroundCoreService;
import com.valnotro.cloudlib.utils.ApkUtil;
import com.valnotro.cloudlib.utils.CheckEmptyUtil;
import com.valnotro.cloudlib.utils.CheckNetUtil;
import com.valnotro.cloudlib.utils.DensityUtil;
import com.valnotro.cloudlib.utils.FileUtil;
import com.valnotro.cloudlib.utils.ImageFileUtil;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.SharePreUtil;
import com.valnotro.cloudlib.utils.StatusBarUtil;
import com.valnotro.cloudlib.utils.StringUtil;
import com.valnotro.cloudlib.utils.ToastUtils;
import com.valnotro.cloudlib.utils.UrlParse;
import com.valnotro.cloudlib.utils.WxUtil;
import com.valnotro.cloudlib.view.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every native feature is reached through a LiveBus event. initData has to run before initWebView,
 * because it is the step that finds the WebView which the Bridge and the web clients attach to.
 */
public class MainH5Activity extends AppCompatActivity {

    /**
     * Created in initWebView. The start, resume, pause, stop and destroy callbacks use it without
     * a null check, so it must exist before the first of them runs.
     */
    protected Bridge bridge;
    private BridgeWebViewClient bridgeWebViewClient;

    /**
     * Looked up in initData. The JS interfaces, the download listener and the Bridge all attach to
     * this same instance.
     */
    public WebView webView;
    /**
     * Stays null if the constructor throws in onCreate, which is why the calls in initData and
     * onDestroy check it first.
     */
    private AMapLocationClient locationClient;

    private Button reloadButton;
    private View errorLayout;

    private IWXAPI api;
    private WxInvoiceInter wxInvoiceInter;

    private WebContrl webContrl;
    private SpeechContrl speechContrl;
    private LoadingDialog loadingDialog;
    /**
     * Holds every key built by registerSubscriber, so clearEvent can release all of this
     * activity's bus entries.
     */
    private List<Object> eventKeys=new ArrayList<>();
    /**
     * Prefix for every bus subscription made by this activity. It is also saved to preferences
     * under "EVENT_KEY_QA" just before a WeChat card request is sent.
     */
    public  String EVENT_KEY_QA;
    /**
     * Request code for CustomScanActivity. onActivityResult hands every other request code to the
     * Bridge.
     */
    private  static int SCAN_ACTIVITY_CODE=999;
    private final String TAG="---MainH5Activity---";
    /**
     * Time of the last back press that showed the exit toast, in milliseconds, used by
     * setDoubleClickExit.
     */
    private  long exitTime=0;
    /**
     * Set from the GET_ECS_WX_CARD payload. It decides whether chosen invoices go back to the page
     * through JS (true) or to wxInvoiceInter (false).
     */
    private boolean wxFromJsInterface=true;
    public boolean activityFromIframe=false;//activity是否被iframe调用，被iframe调用双击后退按钮退出当前activity


    /**
     * Created lazily by startForegroundService. stopForegroundService does nothing while it is
     * still null.
     */
    private Intent mForegroundService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field has no initializer, so on a new instance this always generates a key before
        // any subscription uses it.
        if (EVENT_KEY_QA ==null){
            EVENT_KEY_QA = StringUtil.getEventKey();
        }
        // If the location client cannot be built, the error is printed and onCreate carries on
        // without assistant location.
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
        }catch (Exception e){
            e.printStackTrace();
        }
        // The layout must be set before initActivity, because every later step looks up views by
        // id.
        setContentView(R.layout.bridge_layout_main);
        getInitSpeechIntent();
        initActivity(savedInstanceState);
    }

    public Bridge getBridge() {
        return bridge;
    }

    public BridgeWebViewClient getBridgeWebViewClient() {
        return bridgeWebViewClient;
    }

    private void initActivity(Bundle savedInstanceState){
        initData();
        setStatusBar();
        setTitleBarInSdk();
        initWebView(savedInstanceState);
    }
    private void initWebView(Bundle savedInstanceState){
        // The start URL comes from the launching intent. When it is missing, a local test asset
        // page is used instead.
        String main_home_url_key = getIntent().getStringExtra(ConfigConstant.MAIN_HOME_URL_KEY);
        if (CheckEmptyUtil.isEmpty(main_home_url_key)){
            main_home_url_key = "file:///android_asset/test.html";
        }
        if (!main_home_url_key.contains("file://")){
            SharePreUtil.putString(this,ConfigConstant.MAIN_HOME_URL_KEY,main_home_url_key);
        }
        // One Bridge is shared by the chrome client and the web view client, so both report to the
        // same listener and lifecycle.
        bridge = new Bridge(this,webView);
        bridge.setWebviewListener(new MyWebviewListener(this));
        // register web chrome client
        webView.setWebChromeClient(new BridgeWebChromeClientHW(bridge));
        // register web view client
        bridgeWebViewClient = new BridgeWebViewClient(bridge);
        webView.setWebViewClient(bridgeWebViewClient);
        // load Url
        webView.loadUrl(main_home_url_key);
    }
    private void setTitleBarInSdk(){
        // The back bar is shown only in YN_SDK mode and only when the intent supplies a non-empty
        // title.
        int applicationMode = ContextHolder.getApplicationMode();
        if (applicationMode == ConfigConstant.APP_TYPE.YN_SDK){
            String title = getIntent().getStringExtra(ConfigConstant.MAIN_HOME_TITLE);
            if (!CheckEmptyUtil.isEmpty(title)){
                findViewById(R.id.rl_activity_back).setVisibility(View.VISIBLE);
                TextView tv = findViewById(R.id.title_sdk_name);
                tv.setText(title);
                ImageView iv_back = findViewById(R.id.ib_activity_quit);
                iv_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through finishActivity so the bus subscriptions are cleared before
                        // finishing.
                        finishActivity();
                    }
                });
            }
        }

    }

    /**
     * The order of these steps matters. webView, reloadButton and webContrl must all be assigned
     * before registEvent installs handlers that use them.
     */
    private void initData(){
        activityFromIframe =getIntent().getBooleanExtra("main_h5_from_iframe",false);
        // The WeChat API is registered once here. The invoice request in registEvent sends through
        // this same instance.
        api = WXAPIFactory.createWXAPI(this, ConfigConstant.WX_APP_ID, false);
        api.registerApp(ConfigConstant.WX_APP_ID);
        webView = findViewById(R.id.webview);
        if (locationClient!=null){
            locationClient.startAssistantLocation(webView);
        }
        reloadButton = findViewById(R.id.reload);
        errorLayout = findViewById(R.id.errorLayout);
        // JS调用回调接口
        webContrl = new WebContrl(this, webView);
        // Page scripts reach webContrl as window.jscallback, and speechContrl as
        // window.speechInterface below.
        webView.addJavascriptInterface(webContrl, "jscallback");
        // 语音服务
        speechContrl = new SpeechContrl(this, webView);
        webView.addJavascriptInterface(speechContrl, "speechInterface");
        String appUa = getAppUa();
        // A fixed 100% text zoom keeps page text at its designed size whatever the system font
        // scale is.
        webView.getSettings().setTextZoom(100);
        // Appends the app marker from getAppUa, which begins with a space, to the WebView's
        // default user agent.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + appUa);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes every long press, so the WebView's own long-press
                // handling does not run.
                return true;
            }
        });
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        findViewById(R.id.splash_bg).setVisibility(View.INVISIBLE);
        View rl_activity_title = findViewById(R.id.rl_activity_title);
        rl_activity_title.setVisibility(View.GONE);
        // The OpenCard object is not kept in a field. Only its constructor, given the WebView and
        // this activity, is relied on.
        new OpenCard(webView,this);
        registEvent();
        syncCookie();
        openHardwareAccelerate();
        setLogo();
    }
    private void setLogo(){
        // The logo file is expected in the cache Download folder under the name stored in
        // LOGO_FILE_NAME. With no stored name, nothing is added.
        String url = ApkUtil.getCachePath(this)+"/Download/";
        String name = SharePreUtil.getString(this, ConfigConstant.LOGO_FILE_NAME, "");
        Logger.info(TAG,"--------setLogo---------name=  "+name);
        if (!CheckEmptyUtil.isEmpty(name)){
            File imageFile = new File(url+name);
            if (imageFile.exists()){
                Bitmap bitmap = null;
                try {
                    bitmap = ImageFileUtil.loadBitmap(url+name, this);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap==null){
                    // Returns quietly when the file cannot be decoded, including after a
                    // FileNotFoundException that left bitmap null.
                    return;
                }
                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(bitmap);
                int screenWith = DensityUtil.getWith(this);
                int screenHeight = DensityUtil.getHeight(this);
                int logoWith = 330;
                int logoHeight = 112;
                // Scales 330x112 against a 750x1334 basis. Multiplying before dividing keeps the
                // integer result from collapsing to zero. On a 1080x1920 screen this gives
                // 1080*330/750 = 475 and 1920*112/1334 = 161.
                logoWith = screenWith * logoWith / 750;
                logoHeight = screenHeight * logoHeight / 1334;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(logoWith, logoHeight);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                RelativeLayout relativeLayout = findViewById(R.id.logo_parent);
                // Pinned bottom-centre inside logo_parent and scaled with FIT_CENTER, so the
                // bitmap keeps its aspect ratio within that box.
                relativeLayout.addView(imageView);
            }
        }
    }
    private void registEvent() {
        // Every observe call binds the handler to this activity's lifecycle. LiveData delivers
        // values only while the activity is at least started and drops the observer on destroy.
        registerSubscriber(EVENT_KEY_QA, EventType.SHOW_LOADING,Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean show) {
                if (show){
                    showDialog();
                }else {
                    dismissDialog();
                }
            }
        });
        //微信发票
        registerSubscriber(EVENT_KEY_QA, EventType.GET_ECS_WX_CARD,Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean from) {
                // The payload says whether the request came from the JS interface. The result
                // handler reads this flag later to pick a destination.
                wxFromJsInterface=from;
                if (!WxUtil.isWxAppInstalled(MainH5Activity.this)){
                    ToastUtils.showShortSafe("未检测到微信");
                    return;
                }
                // Saves the current bus key before the request goes out.
                SharePreUtil.putString(getApplicationContext(),"EVENT_KEY_QA", EVENT_KEY_QA);
                ChooseCardFromWXCardPackage.Req req = new ChooseCardFromWXCardPackage.Req();
                req.appId = ConfigConstant.WX_APP_ID;
                req.timeStamp = "1";
                req.nonceStr = "";
                req.cardSign = "0";
                req.cardType = "INVOICE";
                req.signType = "SHA1";
                req.canMultiSelect = "1";
                // The user's selection comes back later as a SEND_EX_CARD_RESULT event, handled
                // below.
                api.sendReq(req);
            }
        });
        // The response is cast to the card-package response type. An empty list or the literal
        // "[]" produces no callback at all.
        registerSubscriber(EVENT_KEY_QA,EventType.SEND_EX_CARD_RESULT,BaseResp.class).observe(this, new Observer<BaseResp>() {
            @Override
            public void onChanged(BaseResp resp) {
                if (!CheckEmptyUtil.isEmpty(resp)){
                    try {
                        String cardItemList = ((ChooseCardFromWXCardPackage.Resp) resp).cardItemList;
                        String openId = ((ChooseCardFromWXCardPackage.Resp) resp).openId;
                        if (!CheckEmptyUtil.isEmpty(cardItemList) && !"[]".equals(cardItemList)) {

                                JSONArray wxCardArray=new JSONArray();
                                //从api获得的用户发票进行解析
                                JSONArray wxCardJsonArray = new JSONArray(cardItemList);
                                // Renames the fields of each chosen card. For example,
                                // [{"card_id":"a","encrypt_code":"b"}] becomes
                                // [{"encryptCode":"b","cardId":"a"}].
                                for (int i = 0; i < wxCardJsonArray.length(); i++) {
                                    JSONObject object = wxCardJsonArray.getJSONObject(i);
                                    String cardId = object.getString("card_id");
                                    String encryptCode = object.getString("encrypt_code");
                                    JSONObject wxCardObject=new JSONObject();
                                    wxCardObject.put("encryptCode",encryptCode);
                                    wxCardObject.put("cardId",cardId);
                                    wxCardArray.put(wxCardObject);
                                }
                                if (wxFromJsInterface){
                                    String wx_callback_params = webContrl.getWxCallbackParams();
                                    // With no stored callback parameters, the fixed page function
                                    // PostWxInvoiceList receives {invoiceList, openId} as a
                                    // single-quoted JSON string.
                                    if (CheckEmptyUtil.isEmpty(wx_callback_params)){
                                        JSONObject wxResult = new JSONObject();
                                        wxResult.put("invoiceList", wxCardArray);
                                        wxResult.put("openId", openId);
                                        String s = "PostWxInvoiceList('" + escapeJs(wxResult.toString()) + "')";
                                        Logger.info(TAG,s);
                                        webView.evaluateJavascript(s, null);
                                    }else {
                                        // With stored parameters, they are parsed and must name
                                        // funName. The invoice list and openId are added to the
                                        // same object, which is then passed to that function.
                                        JSObject object = new JSObject(wx_callback_params);
                                        String funName = object.getString("funName");
                                        if (!CheckEmptyUtil.isEmpty(funName)) {
                                            object.put("invoiceList",wxCardArray);
                                            object.put("openId",openId);
                                            String js = funName + "('" + escapeJs(object.toString()) + "')";
                                            webView.evaluateJavascript(js, null);
                                        }
                                    }
                                }else {
                                    // For non-JS callers the cards go under cardList rather than
                                    // invoiceList. wxInvoiceInter must have been set through
                                    // setWxInvoiceInter beforehand.
                                    JSObject result=new JSObject();
                                    result.put("cardList",wxCardArray);
                                    result.put("openId",openId);
                                    wxInvoiceInter.getWxInvoiceResult(result);
                                }
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.info(TAG,e.getMessage());
                    }finally {
                        // Runs even after a JSON error, so stale callback parameters never carry
                        // over to the next invoice request.
                        webContrl.setWxCallbackParams(null);
                    }

                }

            }
        });
        registerSubscriber(EVENT_KEY_QA,EventType.SCAN_BARCODE,String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(final String params) {
                // Asks for the camera permissions, then opens the scanner only when all of them
                // are granted. The params string is passed through unchanged.
                PermissionX.init(MainH5Activity.this)
                        .permissions(AppPermissions.getCameraPermissions())
                        .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                            @Override
                            public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList, boolean b) {
                                // b is true when explaining before the first system prompt, which
                                // gets the longer message built from the app name. After a denial
                                // the short fixed message is used.
                                if (! b) {
                                    scope.showRequestReasonDialog(deniedList, "即将申请的权限是程序必须依赖的权限", "我已明白");
                                }else {
                                    scope.showRequestReasonDialog(deniedList, ApkUtil.getAppName(bridge.getActivity())+bridge.getActivity().getResources().getString(R.string.permission_decriptrion)+"，"+bridge.getActivity().getResources().getString(R.string.permission_decriptrion_image), "确定");
                                }
                            }
                        })
                        .explainReasonBeforeRequest()
                        .onForwardToSettings(new ForwardToSettingsCallback() {
                            @Override
                            public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                                // Called for permissions that can no longer be requested in-app.
                                // It offers to send the user to the app's settings.
                                scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启权限", "我已明白", "取消");
                            }
                        })
                        .request(new RequestCallback() {
                            @Override
                            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                                if (allGranted) {
                                    Log.e(TAG, " rxPermissions. allGranted--6-"+grantedList.toString()+":::"+deniedList.toString());
                                    openScanBarcode(params);
                                } else {
                                    // When not every permission is granted, the denial is only
                                    // logged and the page gets no callback.
                                    Log.e(TAG, " rxPermissions. not granted---"+grantedList.toString()+":::"+deniedList.toString());
                                }
                            }
                        });
            }
        });

        registerSubscriber(EVENT_KEY_QA,EventType.CHANGE_ORIENTATION,String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(String type) {
                //0 横屏，1 竖屏，直接作为 requestedOrientation 使用
                if (!CheckEmptyUtil.isEmpty(type)){
                    // Any value other than "0" or "1" is ignored. These map to the platform's
                    // landscape (0) and portrait (1) orientation constants.
                    if ("1".equals(type)||"0".equals(type)){
                        int orientation = Integer.parseInt(type);
                        // Skips the call when the activity already requests that orientation.
                        if (getRequestedOrientation()!=orientation){
                            setRequestedOrientation(orientation);
                        }
                    }
                }
            }
        });
        findViewById(R.id.ib_activity_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = webView.getUrl();
                Log.d("h5nav","ib_activity_back====2+:"+url);
                // Does nothing when there is no history. For one specific host it skips
                // intermediate entries: 2 back from a URL ending in "/home", 3 back from one
                // ending in "/index#?hash_passport_login", otherwise 1.
                if (webView.canGoBack()){
                    if (url.contains("open.es.xiaojukeji.com")&&url.endsWith("/home")){
                        Log.d("h5nav","======goBackOrForward(-2)");
                        webView.goBackOrForward(-2);
                    }else if (url.contains("open.es.xiaojukeji.com")&&url.endsWith("/index#?hash_passport_login")){
                        Log.d("h5nav","======goBackOrForward(-3)");
                        webView.goBackOrForward(-3);
                    }else {
                        webView.goBack();
                    }
                }
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads only when the network check passes, and shows the loading dialog first.
                // Without a network only a toast is shown.
                if (CheckNetUtil.checkNet(bridge.getActivity())){
                    showDialog();
                    webView.reload();
                    Logger.info(TAG,"reloadButton--click");
                }else {
                    ToastUtils.showShortSafe("请检查网络！");
                }
            }
        });
        // Full wipe: cookies, all Web Storage data, saved usernames and passwords, HTTP auth
        // credentials, form data and icons.
        registerSubscriber(EVENT_KEY_QA, EventType.CLEAR_ALL_WEBVIEW_CACHE,Boolean.class).observe(this, flag->{
            if (flag){
                Logger.info("---MainActivity---","----CLEAR_ALL_WEBVIEW_CACHE------");
                CookieManager.getInstance().removeAllCookies(null);
                WebStorage.getInstance().deleteAllData();
                WebViewDatabase.getInstance(getApplicationContext()).clearUsernamePassword();
                WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
                WebViewDatabase.getInstance(getApplicationContext()).clearFormData();
                WebIconDatabase.getInstance().removeAllIcons();
            }
        });
        // Lighter wipe than CLEAR_ALL_WEBVIEW_CACHE. It keeps Web Storage data and saved site
        // usernames and passwords.
        registerSubscriber(EVENT_KEY_QA, EventType.CLEAR_WEBVIEW_CACHE,Boolean.class).observe(this, flag->{
            if (flag){
                Logger.info("---MainActivity---","----CLEAR_WEBVIEW_CACHE------");
                CookieManager.getInstance().removeAllCookies(null);
                WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
                WebViewDatabase.getInstance(getApplicationContext()).clearFormData();
                WebIconDatabase.getInstance().removeAllIcons();
            }
        });
        registerSubscriber(EVENT_KEY_QA,EventType.OPEN_NEW_WEBVIEWPAGE,JSObject.class).observe(this, new Observer<JSObject>() {
            @Override
            public void onChanged(JSObject object) {
                // Reads slPostData, slPostUrl, slWebvieTitle and noBackUrls. An empty URL opens
                // nothing.
                if (!CheckEmptyUtil.isEmpty(object)){
                    String postData = object.getString("slPostData");
                    String postUrl = object.getString("slPostUrl");
                    String webviewtitle = object.getString("slWebvieTitle");
                    String noBackUrls = object.getString("noBackUrls");
                    if (CheckEmptyUtil.isEmpty(postUrl)){
                        return;
                    }
                    Bundle bundle=new Bundle();
                    Intent intent=new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // YkbWebviewActivity is the default target. The branch below can switch it for
                    // URLs on the specific host when no POST data is given.
                    intent.setClass(MainH5Activity.this, YkbWebviewActivity.class);
                    // Empty data or "{}" means a plain GET page, so the URL is passed as
                    // MAIN_HOME_URL_KEY.
                    if (CheckEmptyUtil.isEmpty(postData)||"{}".equals(postData)){
                        if (postUrl.contains("open.es.xiaojukeji.com")){
                            intent.putExtra(ConfigConstant.DIDI_ACTIVITY_URL,postUrl);
                            intent.setClass(MainH5Activity.this, DidiActivity.class);
                        }else {
                            bundle.putString(ConfigConstant.MAIN_HOME_URL_KEY, postUrl);
                        }
                    }else {
                        Logger.info("---MainActivity---","---------OPEN_NEW_WEBVIEWPAGE-----------"+postData);
                        // The data is inserted as a JS object literal, not as a string. For
                        // example, URL u and data {"a":"1"} give my_post('u',{"a":"1"}).
                        String postJs ="my_post('"+postUrl+"',"+postData+")";
                        // Defines my_post, which builds a form with one hidden input per params
                        // key and submits it to path. This sends the data as a POST from a local
                        // asset page.
                        String jsFunction="function my_post(path,params) { var method = 'POST';var form = document.createElement('form');form.setAttribute('method', method);form.setAttribute('action', path);for(let key in params) { let hiddenFild = document.createElement('input');hiddenFild.setAttribute('type', 'hidden');hiddenFild.setAttribute('name', key);hiddenFild.setAttribute('value', params[key]);form.appendChild(hiddenFild);};document.body.appendChild(form);form.submit();}";
                        bundle.putString(ConfigConstant.MAIN_HOME_URL_KEY, "file:///android_asset/51ykb.html");
                        bundle.putString(ConfigConstant.WEBVIEW_METHOD, postJs);
                        bundle.putString(ConfigConstant.WEBVIEW_POST_JS, jsFunction);
                    }
                    bundle.putString(ConfigConstant.WEBVIEW_TITLE, webviewtitle);
                    bundle.putString(ConfigConstant.NOBACK_URLS, noBackUrls);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Passing 0 for both animations removes the transition between this activity
                    // and the new page.
                    overridePendingTransition(0,0);
                }
            }
        });
        registerSubscriber(EVENT_KEY_QA, EventType.FINISH_ACTICITY,Boolean.class).observe(this, ok->{
            if (ok){
                finishActivity();
            }
        });
        registerSubscriber(EVENT_KEY_QA, EventType.SET_STATUSBAR_COLOR,JSObject.class).observe(this, new Observer<JSObject>() {
            @Override
            public void onChanged(JSObject object) {
                // isDark must be exactly "true" to choose dark status-bar icons. Any other value,
                // including null, selects light icons.
                String color = object.getString("color");
                String isDark = object.getString("isDark");
                int icolor;
                try {
                    // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and a set of
                    // color names.
                    icolor = Color.parseColor(color);
                } catch (Exception e) {
                    // 没有颜色或颜色无法识别时不改状态栏
                    e.printStackTrace();
                    return;
                }
                if ("true".equals(isDark)){
                    setStatusBar(icolor,true);
                }else {
                    setStatusBar(icolor,false);
                }
            }
        });
        registerSubscriber(EVENT_KEY_QA, EventType.START_LOCATION,String.class).observe(this, s->{
            // Starts the foreground service once location permission is granted, as implemented in
            // startLocation.
            startLocation();
        });
        registerSubscriber(EVENT_KEY_QA, EventType.GET_LOCATION_INFO,String.class).observe(this, s->{
            // Asks for a location and reports it, or an error code, to updateLocationInfo.
            getLocationInfo();
        });
        registerSubscriber(EVENT_KEY_QA, EventType.STOP_LOCATION,String.class).observe(this, s->{
            // Only stops the foreground service. LocationManager is released in onDestroy.
            stopLocation();
        });
        registerSubscriber(EVENT_KEY_QA, EventType.GET_LOCATION_PERMISSION,String.class).observe(this, s->{
            // Uses a location attempt to tell the page, through updateLocationPermission, whether
            // location is available.
            getLocationPermission();
        });
        registerSubscriber(EVENT_KEY_QA, EventType.OPEN_LOCATION_SETTING,String.class).observe(this, s->{
            openLocationSetting();
        });
        registerSubscriber(EVENT_KEY_QA, EventType.SHARE_FILE,JSObject.class).observe(this, new Observer<JSObject>() {
            @Override
            public void onChanged(JSObject object) {
                shareFile(object);
            }
        });

    }

    /**
     * fileJsonData is expected as a data URL, with the Base64 payload after the first comma. Input
     * with no comma throws, and the catch below swallows it, so nothing is shared.
     */
    private void shareFile(JSObject object){
        if (CheckEmptyUtil.isEmpty(object)){
            return;
        }
        try {
            String fileJsonData = object.getString("fileJsonData");
            String fileName = object.getString("fileName");
            if (CheckEmptyUtil.isEmpty(fileJsonData)||CheckEmptyUtil.isEmpty(fileName)){
                return;
            }
            String split = fileJsonData.split(",")[1];
            String path = ApkUtil.getCachePath(this) + "/Download/";
            File downDir = new File(path);
            if (!downDir.exists()) {
                downDir.mkdir();
            }
            // Rejects names that resolve outside the Download folder, such as "../x", before
            // anything is written.
            if (!isInsideFolder(path, fileName)){
                return;
            }
            byte[] decode = Base64.decode(split, Base64.DEFAULT);
            // Any existing file with the same name is overwritten before the share intent starts.
            FileOutputStream outputStream = new FileOutputStream(path + fileName);
            outputStream.write(decode);
            outputStream.close();
            FileUtil.shareFileIntent(this,path,fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are canonicalised, which resolves ".." and symlinks. For example, folder
     * "/c/Download/" with name "../a.txt" gives "/c/a.txt", which fails the prefix test.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            // The added separator rejects the folder itself and siblings such as "/c/Download2/x",
            // which share the text prefix.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }

    // 转义放进 JS 单引号字符串的 JSON 文本
    private static String escapeJs(String text) {
        // Backslashes are doubled first so the escapes added for quotes are not doubled again. For
        // example, a'b\c becomes a\'b\\c.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void openScanBarcode(String params){
        Intent intent = new Intent(this, CustomScanActivity.class);
        intent.putExtra("scanParams",params);
        // onActivityResult reads scanParams back from the result intent, not from this field or
        // intent.
        startActivityForResult(intent,SCAN_ACTIVITY_CODE);
    }
    public void setDoubleClickExit(){
        // Only YN_APP mode that was not opened from an iframe needs a second press. Every other
        // case finishes at once.
        if (ContextHolder.getApplicationMode()==ConfigConstant.APP_TYPE.YN_APP&&!activityFromIframe){
            // A second press within 2000 ms finishes. Presses at 10000 and 11500 finish, while a
            // press at 12500 shows the toast again and restarts the timer.
            if((System.currentTimeMillis()-exitTime) > 2000){
                ToastUtils.showShort("再次返回将退出程序");
                exitTime = System.currentTimeMillis();
            }else {
                finishActivity();
            }
        }else {
            finishActivity();
        }
    }
    private void finishActivity(){
        // Releases the bus entries before finishing. onDestroy calls clearEvent again for the same
        // keys.
        clearEvent();
        finish();
    }
    public void setTitleBarVisible(boolean visible){
        findViewById(R.id.rl_activity_title).setVisibility(visible?View.VISIBLE:View.GONE);
    }


    protected void setStatusBar() {
        // Default look: the app's colour resource with light status-bar icons.
        StatusBarUtil.setStatusBarColor(this,R.color.colorValnotro);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorValnotro));
        StatusBarUtil.setStatusBarDarkTheme(this,false);
    }
    /**
     * colorId takes a color value already parsed by Color.parseColor, not a resource id. The root
     * view is also set to fit system windows.
     */
    protected void setStatusBar(int colorId,boolean isDark) {
        StatusBarUtil.setRootViewFitsSystemWindows(this,true);
        StatusBarUtil.setStatusBarColor(this,colorId);
        getWindow().setStatusBarColor(colorId);
        StatusBarUtil.setStatusBarDarkTheme(this,isDark);
    }


    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String s1, String contentDisposition, String mimetype,
                                    long contentLength) {
            // Builds a local file name from the URL's query parameters, then opens the file if it
            // is already cached or downloads it first.
            Logger.info(TAG,"---------onDownloadStart-----------");
            String cachePath = ApkUtil.getCachePath(MainH5Activity.this);
            String path = cachePath + "/Download/";
            Map<String,String> map = UrlParse.getUrlParams(url);
            String name = map.get("attachmentName");
            String fieldId = map.get("fieldId");
            if (!TextUtils.isEmpty(fieldId)){
                // fieldId is cut at its first '.' and all '/' are removed. For example, "ab/c.pdf"
                // becomes "abc", and with attachmentName "r.pdf" the file name is "abc_r.pdf".
                if (fieldId.contains(".")){
                    fieldId = fieldId.split("\\.")[0];
                }
                if (fieldId.contains("/")){
                    fieldId = fieldId.replace("/","");
                }
            }else {
                // Without a fieldId, the current time in milliseconds becomes the prefix.
                fieldId = new Date().getTime()+"";
            }
            name = fieldId +"_"+name;
            if (!isInsideFolder(path, name)){
                return;
            }
            openOrDownLoadFile(path,name,url);
        }
    }

    private void openOrDownLoadFile(final String path, final String name,String url){
        // A file already in the Download folder is opened straight away, with no download.
        boolean isExsits = FileUtil.fileExists(path, name);
        if (isExsits) {
            openFile(path, name);
        } else {
            // The callback is given path and name, and onSuccess opens the file only if it now
            // exists at that location.
            DownLoadManager.getInstance().load(url, new ProgressCallBack<ResponseBody>(path, name, this) {
                @Override
                public void onStart() {
                    showDialog();
                }

                @Override
                public void onCompleted() {
                    // The loading dialog shown in onStart is closed either here or in onError.
                    dismissDialog();
                }

                @Override
                public void onSuccess(ResponseBody responseBody) {
                    if (FileUtil.fileExists(path,name)){
                        openFile(path, name);
                    }
                }

                @Override
                public void progress(long progress, long total) {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    ToastUtils.showShortSafe("文件下载失败！");
                    dismissDialog();
                }
            });
        }
    }
    private void openFile(String path, String name) {
        String filePath = path+name;
        // Only a ".pdf" suffix opens the in-app PdfViewerActivity. Every other type goes to the
        // QbSdk file reader with a fixed style and top bar colour.
        if (!TextUtils.isEmpty(filePath)&&filePath.endsWith(".pdf")){
            Intent intent = new Intent(this, PdfViewerActivity.class);
            intent.putExtra("path",filePath);
            startActivity(intent);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("style", "1");
        params.put("local", "true");
        params.put("topBarBgColor", "#007aff");
        QbSdk.openFileReader(this, filePath, params, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Logger.info("onReceiveValue=========",value);
            }
        });
    }
    protected void showDialog() {
        // Closing the previous dialog first means only the most recent dialog is tracked in
        // loadingDialog.
        dismissDialog();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

    }
    public void dismissDialog(){
        // Safe to call before any dialog exists, or after it is already closed.
        if (loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    protected <T> MutableLiveData<T> registerSubscriber(@NonNull Object key, String eventName, @NonNull Class<T> type){
        // The recorded key is the key with the event name appended, or just the key when the name
        // is empty. For example, key "k" with name "E" records "kE", which clearEvent later
        // releases.
        String eventKey = TextUtils.isEmpty(eventName) ? (String) key : key + eventName;
        eventKeys.add(eventKey);
        return LiveBus.getDefault().subscribe(key,eventName,type);
    }
    protected void clearEvent() {
        if (eventKeys!=null&&eventKeys.size()>0){
            // The list is never emptied, so each call releases every key recorded so far.
            for (int i=0;i<eventKeys.size();i++){
                LiveBus.getDefault().clear(eventKeys.get(i));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // All back handling is left to the Bridge. Before the Bridge exists, back presses are
        // ignored.
        if (bridge == null) return;

        bridge.onBackPressed();
    }

    /**
     * Lets the Bridge fall back to the activity's default back behaviour.
     */
    public void parentOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (bridge == null) return;

        bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_ACTIVITY_CODE) {//扫码回调
            // Only result code 200 counts as a scan. Any other result is dropped without a page
            // callback.
            if (resultCode == 200) {
                String result = data.getStringExtra("result");String scanParams = data.getStringExtra("scanParams");
                if (!CheckEmptyUtil.isEmpty(result)){
                    if (CheckEmptyUtil.isEmpty(scanParams)){
                        // 扫码内容作为 JS 字符串字面量传入，避免引号破坏脚本
                        String s = "GetScaningData(" + JSONObject.quote(result) + ")";
                        webView.evaluateJavascript(s,null);
                    }else {
                        try {
                            // With scanParams, funName must be present. The result is added to the
                            // parsed object, and the whole object is passed to funName as one
                            // quoted JSON string.
                            JSObject object = new JSObject(scanParams);
                            String funName = object.getString("funName");
                            object.put("result",result);
                            String scanData = object.toString();
                            if (CheckEmptyUtil.isEmpty(funName)){
                                return;
                            }
                            String s = funName + "(" + JSONObject.quote(scanData) + ")";
                            webView.evaluateJavascript(s,null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }else {
            // Results from every other request code belong to the Bridge.
            bridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    public SpeechContrl getSpeechContrl(){
        return speechContrl;
    }

    private void getInitSpeechIntent(){
        int applicationMode = ContextHolder.getApplicationMode();
        // Only YN_SDK mode accepts the speech setup string from the launching intent and stores it
        // in ContextHolder.
        if (applicationMode==ConfigConstant.APP_TYPE.YN_SDK){
            String init_speech_inent = getIntent().getStringExtra(ConfigConstant.INIT_SPEECH_INENT);
            if (!CheckEmptyUtil.isEmpty(init_speech_inent)){
                ContextHolder.getInstance().setInitSpeechIntent(init_speech_inent);
            }
        }
    }
    public void openHardwareAccelerate(){
        try {//API 11 以上开启硬件加速
            // Build.VERSION.SDK is parsed as a string and compared with HONEYCOMB (API 11). Any
            // parsing failure is ignored.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {

        }
    }


    private String getAppUa(){
        // The leading space separates the marker from the default user agent. YN_APP with version
        // "2.1" gives " YNC_android_app_2.1", YN_SDK gives " YNC_android_sdk", and other modes
        // give just " ".
        StringBuilder uaSb=new StringBuilder(" ");
        if (ContextHolder.getApplicationMode()==ConfigConstant.APP_TYPE.YN_APP){
            uaSb.append("YNC_android_app");
            String versionName = SharePreUtil.getString(this, ConfigConstant.APP_VERSION_NAME, "");
            if (!CheckEmptyUtil.isEmpty(versionName)) {
                uaSb.append("_").append(versionName);
            }
        }else if (ContextHolder.getApplicationMode()==ConfigConstant.APP_TYPE.YN_SDK){
            uaSb.append("YNC_android_sdk");
        }
        return uaSb.toString();
    }
    private void syncCookie() {
        // Enables cookies for the WebView, then triggers a sync through the CookieSyncManager
        // path.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();
    }

    public WebContrl getWebContrl() {
        return webContrl;
    }

    public IWXAPI getApi() {
        return api;
    }

    public View getErrorLayout() {
        return errorLayout;
    }

    public Button getReloadButton() {
        return reloadButton;
    }
    public void setWxInvoiceInter(WxInvoiceInter inter){
        // Receives invoice results when a card request was not started from the JS interface.
        wxInvoiceInter=inter;
    }

    @Override
    public void onStart() {
        super.onStart();
        bridge.onStart();
        Logger.debug(TAG,"MainH5Activity started");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        bridge.onRestart();
        Logger.debug(TAG,"MainH5Activity restarted");
    }

    @Override
    public void onResume() {
        super.onResume();
        bridge.onResume();
        Logger.debug(TAG,"MainH5Activity resumed");
    }

    @Override
    public void onPause() {
        super.onPause();
        bridge.onPause();
        Logger.debug(TAG,"MainH5Activity paused");
    }

    @Override
    public void onStop() {
        super.onStop();
        bridge.onStop();
        Logger.debug(TAG,"MainH5Activity stopped");
    }

    @Override
    public void onDestroy() {
        // The foreground service is stopped here and once more by stopLocation. The location
        // manager is released before super.onDestroy.
        stopForegroundService();
        stopLocation();
        LocationManager.getInstance().release();
        super.onDestroy();
        if (locationClient!=null){
            locationClient.stopAssistantLocation();
        }
        // Tears down the Bridge, both JS controllers and the WebView, then clears subscriptions
        // and notifies the library status listener if one is set.
        bridge.onDestroy();
        speechContrl.destoryContrl();
        webContrl.destoryContrl();
        webView.destroy();
        clearEvent();
        LibStatusInter statusInter = ContextHolder.getInstance().getLibStatusInter();
        if (statusInter!=null){
            statusInter.onDestroy();
        }
        Logger.debug(TAG, "MainH5Activity destroyed");
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.debug(TAG, "MainH5Activity onDetachedFromWindow");

        // Removes child views and destroys the WebView when the window detaches.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "MainH5Activity onSaveInstanceState");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.debug(TAG, "MainH5Activity onRestoreInstanceState");
    }

    private void startForegroundService(){
        // One Intent is kept, so stopService later targets the same service that was started.
        if (mForegroundService == null) {
            mForegroundService = new Intent(this, ForegroundCoreService.class);
        }
        startService(mForegroundService);
    }
    private void stopForegroundService(){
        if (mForegroundService != null){
            stopService(mForegroundService);
        }
    }
    private void doIgnoreBatteryOptimizations(){
        boolean status = isIgnoringBatteryOptimizations();
        // Opens the system prompt only when the app is not yet exempt from battery optimizations.
        if (!status){
            requestIgnoreBatteryOptimizations();
        }
    }
    private boolean isIgnoringBatteryOptimizations() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(pm!=null){
            return pm.isIgnoringBatteryOptimizations(this.getPackageName());
        }
        // Returns false when the PowerManager service is unavailable, so the exemption request is
        // shown.
        return  false;
    }
    public  void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void startLocation(){
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasPermission!= PackageManager.PERMISSION_GRANTED){
            RxPermissions rxPermissions = new RxPermissions(this);
            // RxPermissions emits true only when both fine and coarse location are granted. A
            // denial starts nothing.
            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(granted -> {
                if (granted){
                    doIgnoreBatteryOptimizations();
                    startForegroundService();
                }
            });
        }else {
            doIgnoreBatteryOptimizations();
            startForegroundService();
        }
    }
    private void getLocationInfo(){
        LocationManager.getInstance().startLocation(this, true, new LocationManager.LocationCallback() {
            @Override
            public void onSuccess(LocationInfo info) {
                // The location info is serialized with fastjson and passed on with error 0.
                if (info != null) {
                    String locationInfo = JSON.toJSONString(info);
                    Logger.info(TAG, "----startLocation------onSuccess locationInfo = " + locationInfo);
                    doLocationInfo(locationInfo,0);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                Logger.info(TAG, "----startLocation------onFailed errorCode = " + errorCode+"---errorMsg:"+errorMsg);
                int error = 3;
                // A permission failure reports error 1. Every other failure reports 3, with an
                // empty info string.
                if (errorCode==AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION){
                    error = 1;
                }
                doLocationInfo("",error);
            }
        });
    }
    private void getLocationPermission(){
        LocationManager.getInstance().startLocation(this, true, new LocationManager.LocationCallback() {
            @Override
            public void onSuccess(LocationInfo info) {
                if (info != null) {
                    String locationInfo = JSON.toJSONString(info);
                    Logger.info(TAG, "----getLocationPermission------onSuccess locationInfo = " + locationInfo);
                    webView.post(()->{
                        Logger.info(TAG, "----updateLocationPermission------result = " + 3);
                        // On success the page first gets updateLocationPermission('0'), then the
                        // location through updateLocationInfo.
                        webView.evaluateJavascript("updateLocationPermission('" + 0 + "')", null);
                        doLocationInfo(locationInfo,0);
                    });
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                Logger.info(TAG, "----getLocationPermission------onFailed errorCode = " + errorCode);
                int error=1;
                // A permission failure reports 2 and any other failure reports 1, the reverse of
                // the numbering in getLocationInfo.
                if (errorCode==AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION){
                    error = 2;
                }
                int finalError = error;
                webView.post(()->{
                    Logger.info(TAG, "----updateLocationPermission------errorCode = " + finalError);
                    webView.evaluateJavascript("updateLocationPermission('" + finalError + "')", null);
                });
            }
        });
    }
    private void openLocationSetting(){
        Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The settings screen is started in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    private void doLocationInfo(String locationInfo,int error){
        // evaluateJavascript must run on the UI thread, and posting to the WebView ensures this.
        // For example, the page receives updateLocationInfo('{...}','0').
        webView.post(()->{
            Logger.info(TAG, "----updateLocationInfo------result = " + locationInfo+"----error:"+error);
            webView.evaluateJavascript("updateLocationInfo('" + locationInfo + "','"+error+"')", null);
        });

    }
    private void stopLocation(){
        // Stopping location only stops the foreground service started by startLocation.
        stopForegroundService();
    }
}
