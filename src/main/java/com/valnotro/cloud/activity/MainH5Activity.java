/*
 * Hosts the app's main page in an X5 WebView and connects that page to native features. onCreate
 * reads the start URL from the intent extras, creates the WX API and location clients and requests
 * runtime permissions. initView wires the web view, the "jscallback" JavaScript interface and the
 * download listener. initData syncs cookies, loads the URL and subscribes to LiveBus events posted
 * under WebContrl.EVENT_KEY_QA, and most of those handlers answer the page through
 * evaluateJavascript. File-chooser callbacks wait in uploadFile or uploadFiles until
 * onActivityResult or onResume hands them a value, and downloads go through DownLoadManager to
 * either the file reader or the APK installer.
 */
package com.valnotro.cloud.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.location.AMapLocationClient;
import com.noahark.core_library.base.BaseActivity;
import com.noahark.core_library.event.LiveBus;
import com.noahark.core_library.utils.ActivityUtil;
import com.noahark.core_library.utils.ApkUtil;
import com.noahark.core_library.utils.FileUtil;
import com.noahark.core_library.utils.SharePreUtil;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.cydarex.alipaycardsdk.OpenCard;
import com.valnotro.cloud.R;
import com.valnotro.cloud.base.CloudApplication;
import com.valnotro.cloud.bean.VersionBean;
import com.valnotro.cloud.databinding.LayoutX5Binding;
import com.valnotro.cloud.jsInterface.WebContrl;
import com.valnotro.cloud.network.download.DownLoadManager;
import com.valnotro.cloud.network.download.ProgressCallBack;
import com.valnotro.cloud.utils.CheckEmptyUtil;
import com.valnotro.cloud.utils.Logger;
import com.valnotro.cloud.utils.MaterialDialogUtils;
import com.valnotro.cloud.utils.StatusBarUtil;
import com.valnotro.cloud.utils.ToastUtils;
import com.valnotro.cloud.utils.UrlParse;
import com.valnotro.cloud.utils.WxUtil;
import com.valnotro.cloud.viewmodel.MainHomeH5ViewModel;
import com.valnotro.cloud.x5webview.MyX5WebView;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面H5
 */
public class MainH5Activity extends BaseActivity<MainHomeH5ViewModel, LayoutX5Binding> implements TbsReaderView.ReaderCallback {

    public static final String DATA = "再按一次退出App";
    /**
     * Passed as the first argument of showDeviceInfoResult when a push token arrives.
     */
    public final static String DEVICE_TYPE = "android";
    private static final int CODE_SELECT_IMAGE = 1;
    public final String TAG = "x5webview";
    /**
     * Set back to true each time a request-code-100 chooser result is handled in onActivityResult.
     */
    public boolean flag = true;
    /**
     * Never changed from 0 in this class, so the check in onResume always passes.
     */
    private int mResultCode = 0;
    /**
     * Time in milliseconds of the back press that last showed the exit toast. Because it starts at
     * 0, the first press always shows the toast.
     */
    private long exitTime = 0;
    private String webUrl;
    private MyX5WebView myX5WebView;
    private TbsReaderView readerView;
    private Bundle extras;
    /**
     * Pending callback from the single-file openFileChooser path. It must receive exactly one
     * value and is then set to null.
     */
    private ValueCallback<Uri> uploadFile;
    /**
     * Pending callback from onShowFileChooser. It is likewise given one value and then cleared, in
     * onActivityResultAboveL or onResume.
     */
    private ValueCallback<Uri[]> uploadFiles;
    /**
     * File URI that the camera intents write to. It is also the fallback result when the chooser
     * returns no content URI.
     */
    private Uri imageUri;
    /**
     * Update dialog, built on first use and shown again on later version results.
     */
    private MaterialDialog dialog;
    private ProgressDialog progressDialog;
    //权限处理
    private RxPermissions rxPermission;
    /**
     * Requested one by one at startup through requestEach, so each permission gets its own grant
     * or denial callback.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
    };
    /**
     * Shared by showError and both showNotAcceptDialog overloads. Once created, only its title and
     * content are replaced.
     */
    private MaterialDialog mdialog;
    /**
     * All three must be granted before barcode scanning or the file chooser's camera/picker is
     * started.
     */
    private String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private IWXAPI api;
    private FrameLayout webparent;
    /**
     * Request code for CustomScanActivity. Its result is expected back with resultCode 200.
     */
    private static int SCAN_ACTIVITY_CODE = 999;

    @Override
    protected int onCreate() {
        // The launching intent must carry extras containing main_home_url_key. The URL read here
        // is loaded in initData.
        extras = getIntent().getExtras();
        webUrl = extras.getString("main_home_url_key");
        // This instance later sends the card-package request in the get_ecs_wx_card handler.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // The location client is created here because initView starts assistant location on it. It
        // is stopped and released in onDestroy.
        locationClient=new AMapLocationClient(getApplicationContext());
        requestPermission();
        Logger.i(TAG, "load url : " + webUrl);
        return R.layout.layout_x5;
    }

    /**
     * requestEach emits one Permission per entry of PERMISSIONS. A granted READ_PHONE_STATE with
     * no stored XG_TOKEN starts the push SDK. Denials with or without "don't ask again" both end
     * in the same dialog.
     */
    @SuppressLint("CheckResult")
    private void requestPermission() {
        rxPermission = new RxPermissions(this);
        rxPermission.requestEach(PERMISSIONS)
                .subscribe(new Consumer<Permission>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            // 用户已经同意该权限
                            Log.d(TAG, permission.name + " is granted.");
                            // Read for every granted permission but only consulted when the
                            // permission is READ_PHONE_STATE.
                            String XgToken = SharePreUtil.getString(getApplicationContext(), "XG_TOKEN", "");
                            //获取信鸽token
                            if (permission.name.equals(Manifest.permission.READ_PHONE_STATE) && CheckEmptyUtil.isEmpty(XgToken)) {
                                CloudApplication.mInstance.initPushSdk(true);
                            }
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 用户拒绝了该权限，没有选中『不再询问』
                            Log.d(TAG, permission.name + " is denied.");
                            // This overload only names recording and location, so a denied CAMERA,
                            // for example, shows just the generic sentence.
                            showNotAcceptDialog(permission);
                        } else {
                            // 用户拒绝了该权限，并且选中『不再询问』
                            Log.d(TAG, permission.name + " is denied.");
                            showNotAcceptDialog(permission);
                        }
                    }
                });
    }

    @Override
    protected void initView() {
        // Removing this activity from the tracked list first lets finishAllActivity close every
        // other tracked activity while this one survives.
        ActivityUtil.getInstance().removeActivity(this);
        ActivityUtil.getInstance().finishAllActivity();
        myX5WebView = dataBinding.mainX5web;
        webparent = dataBinding.x5webframe;
        // Hidden until the page sends set_title_bar_visible with true.
        dataBinding.rlActivityTitle.setVisibility(View.GONE);//默认不显示标题
        myX5WebView.setWebChromeClient(webChromeClient);

        // Pages call native code through the name "jscallback". WebContrl posts the LiveBus events
        // that registWebCtrlEvents handles.
        myX5WebView.addJavascriptInterface(new WebContrl(this, myX5WebView), "jscallback");
        // Returning true consumes every long click, so the web view's own long-press handling
        // never runs.
        myX5WebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myX5WebView.setDownloadListener(new MyWebViewDownLoadListener());
        // Started after the web view is set up. finishActivity and onDestroy stop it.
        locationClient.startAssistantLocation();
        Logger.i("==============getJavaScriptEnabled", "" + myX5WebView.getSettings().getJavaScriptEnabled());
        setStatusBar();
        // OpenCard is handed the web view and this activity. No reference to it is kept here.
        new OpenCard(myX5WebView, this);
    }

    /**
     * Called by the set_title_bar_visible observer. A true value shows the native title bar, whose
     * back button is bound to Presenter.
     */
    protected void setTitleBarVisible(boolean visible) {
        Logger.i("==============setTitleBarVisible", "" + visible);
        dataBinding.rlActivityTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initData() {
        // Binds Presenter so the layout's back button can call onBackButtonClick.
        dataBinding.setPresenter(new Presenter());
        dataBinding.setLifecycleOwner(this);

        // createInstance must run before getInstance().sync(). Cookie acceptance is switched on
        // before loadUrl so the first page can set cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();
        myX5WebView.loadUrl(webUrl);
        openHardwareAccelerate();
        // Subscriptions are made with observe(this, ...), so they follow this activity's
        // lifecycle.
        registWebCtrlEvents();
    }

    /**
     * 需要观察的事件
     */
    @SuppressLint("CheckResult")
    private void registWebCtrlEvents() {

        // The token is inserted between single quotes. For example, token abc produces
        // showDeviceInfoResult('android','abc').
        registerSubscriber(WebContrl.EVENT_KEY_QA, "send_push_token", String.class)
                .observe(this, token -> {
                    if (token != null) {
                        myX5WebView.evaluateJavascript("showDeviceInfoResult('" + DEVICE_TYPE + "','" + token + "')", null);
                    }
                });

        // A true value unregisters the push service, which the page sends on logout.
        registerSubscriber(WebContrl.EVENT_KEY_QA, "un_regist_xg", Boolean.class)
                .observe(this, aBoolean -> {
                    if (aBoolean) {
                        XGPushManager.unregisterPush(getApplicationContext());//退出后卸载注册信鸽
                    }
                });
        // true shows the base loading dialog with an empty message, and false dismisses it.
        registerSubscriber(WebContrl.EVENT_KEY_QA, "show_loading", Boolean.class)
                .observe(this, aBoolean -> {
                    if (aBoolean) {
                        showDialog("");
                    } else {
                        dismissDialog();
                    }
                });

        // Asks the WX app to let the user pick invoice cards, with multi-select. The picked cards
        // come back later through the send_ex_card_result event, not through this handler.
        registerSubscriber(WebContrl.EVENT_KEY_QA, "get_ecs_wx_card", Boolean.class)
                .observe(this, aBoolean -> {
                    if (aBoolean) {
                        // Stops with a toast when the WX app is not installed, so no request is
                        // sent.
                        if (!WxUtil.isWxAppInstalled(this)) {
                            Toast.makeText(getApplicationContext(), "未检测到微信", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ChooseCardFromWXCardPackage.Req req = new ChooseCardFromWXCardPackage.Req();
                        req.appId = "YOUR_WX_APP_ID";
                        req.timeStamp = "1";
                        req.nonceStr = "";
                        req.cardSign = "0";
                        req.cardType = "INVOICE";
                        req.signType = "SHA1";
                        req.canMultiSelect = "1";
                        api.sendReq(req);
                    }
                });

        // Converts the card-package response into the page's format. For example, cardItemList
        // [{"card_id":"c1","encrypt_code":"e1"}] becomes a call to PostWxInvoiceList with
        // {"invoiceList":[{"encryptCode":"e1","cardId":"c1"}]}. A missing key throws
        // JSONException, which is logged, and nothing is sent to the page.
        registerSubscriber(WebContrl.EVENT_KEY_QA, "send_ex_card_result", BaseResp.class)
                .observe(this, resp -> {
                    if (!CheckEmptyUtil.isEmpty(resp)) {
                        try {
                            String list = ((ChooseCardFromWXCardPackage.Resp) resp).cardItemList;
                            // An empty card list ends the handler without calling the page.
                            if (CheckEmptyUtil.isEmpty(list)) return;
                            JSONArray array = new JSONArray();
                            JSONArray jsonArray = new JSONArray(list);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String cardId = jsonObject.getString("card_id");
                                String encryptCode = jsonObject.getString("encrypt_code");
                                JSONObject bean = new JSONObject();
                                bean.put("encryptCode", encryptCode);
                                bean.put("cardId", cardId);
                                array.put(bean);
                            }
                            String method = "PostWxInvoiceList('{\"invoiceList\":" + array.toString() + "}')";
                            Log.i(TAG, method);
                            myX5WebView.evaluateJavascript(method, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i(TAG, e.getMessage());
                        }
                    }
                });
        // request() folds the three permissions into one boolean that is true only when all are
        // granted. Only then does the scanner open.
        registerSubscriber(WebContrl.EVENT_KEY_QA, "scan_barcode", Boolean.class)
                .observe(this, abool -> {
                    if (abool) {
                        rxPermission.request(CAMERA_PERMISSIONS).subscribe(granted -> {
                            if (granted) {
                                Log.e(TAG, "所有权限都已打开！");
                                openScanBarcode();
                            } else {
                                Log.e(TAG, "至少有一个权限被禁止！");
                                showNotAcceptDialog(android.Manifest.permission.CAMERA);
                            }
                        });
                    }
                });

        // Posted by onActivityResult after a scan. JSONObject.quote wraps the text in double
        // quotes and escapes it, so a"b is passed as "a\"b".
        registerSubscriber(WebContrl.EVENT_KEY_QA, "scan_barcode_finish", String.class)
                .observe(this, result -> {
                    if (!CheckEmptyUtil.isEmpty(result)) {
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                        // 扫码内容作为转义后的字符串字面量传入JS
                        String method = "GetScaningData(" + JSONObject.quote(result) + ")";
                        myX5WebView.evaluateJavascript(method, null);
                    }
                });
        registerSubscriber(WebContrl.EVENT_KEY_QA, "set_title_bar_visible", Boolean.class)
                .observe(this, this::setTitleBarVisible);
        registerSubscriber(WebContrl.EVENT_KEY_QA, "set_bar_title", String.class)
                .observe(this, result -> {
                    if (!CheckEmptyUtil.isEmpty(result)) {
                        dataBinding.titleName.setText(result);
                    }
                });
        // Runs whenever the view model publishes a version result, for example after checkUpdata.
        // Any difference in the version-name string, not only a newer one, opens the update
        // dialog.
        viewModel.getCheckVersionResult().observe(this, new Observer<VersionBean>() {
            @Override
            public void onChanged(VersionBean versionBean) {
                Logger.i("new Version======", versionBean.toString());
                if (!ApkUtil.getVersionName(MainH5Activity.this).equals(versionBean.getAppVersion())) {
                    showUpdataDialog(versionBean);
                }
            }
        });
    }

    @Override
    protected MainHomeH5ViewModel initViewModel() {
        return ViewModelProviders.of(this).get(MainHomeH5ViewModel.class);
    }

    /**
     * The error object is cast to String, so callers must pass text. The shared mdialog is reused
     * when it exists.
     */
    @Override
    protected void showError(Object o) {
        if (mdialog != null) {
            mdialog.setTitle("错误");
            mdialog.setContent((String) o);
            mdialog.show();
        } else {
            mdialog = MaterialDialogUtils.showBasicDialogNoCancel(this, "错误", (String) o).show();
        }
    }

    /**
     * Asks only when fine location is not already granted. A denial shows the location message.
     */
    @SuppressLint("CheckResult")
    private void checkLocationPermission() {
        Boolean location = rxPermission.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!location) {
            rxPermission.request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(granted -> {
                if (granted) {
                    Log.e(TAG, "所有权限都已打开！");
                } else {
                    Log.e(TAG, "至少有一个权限被禁止！");
                    showNotAcceptDialog(android.Manifest.permission.ACCESS_FINE_LOCATION);
                }
            });
        }
    }

    /**
     * Matches permission names case-insensitively. The last branch matches the exact concatenation
     * of CAMERA and READ_EXTERNAL_STORAGE that the file-chooser callbacks pass. Unmatched names
     * get only the generic sentence.
     */
    private void showNotAcceptDialog(String permission) {
        StringBuilder s = new StringBuilder("");
        Logger.i("showNotAcceptDialog==========", permission);
        if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            s.append("录音");
        } else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            s.append("定位");
        } else if (permission.equalsIgnoreCase(android.Manifest.permission.CAMERA)) {
            s.append("相机");
        } else if (permission.equals(Manifest.permission.CAMERA + Manifest.permission.READ_EXTERNAL_STORAGE)) {
            s.append("相机或文件");
        }
        s.append("权限被拒绝，使用时请在设置里面开启");
        if (mdialog != null) {
            mdialog.setTitle("权限被拒绝");
            mdialog.setContent(s);
            mdialog.show();
        } else {
            mdialog = MaterialDialogUtils.showBasicDialogNoCancel(this, "权限被拒绝", s.toString()).show();
        }
    }

    /**
     * Used by requestPermission with the emitted Permission object. Only recording and location
     * get a specific prefix.
     */
    private void showNotAcceptDialog(Permission permission) {
        StringBuilder s = new StringBuilder("");
        Logger.i("showNotAcceptDialog==========", permission.name);
        if (permission.name.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            s.append("录音");
        } else if (permission.name.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            s.append("定位");
        }
        s.append("权限被拒绝，使用时请在设置里面开启");
        if (mdialog != null) {
            mdialog.setTitle("权限被拒绝");
            mdialog.setContent(s);
            mdialog.show();
        } else {
            mdialog = MaterialDialogUtils.showBasicDialogNoCancel(this, "权限被拒绝", s.toString()).show();
        }
    }

    @Override
    protected void dataObserver() {

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sends the installed version name to the view model, whose answer reaches the observer in
     * registWebCtrlEvents.
     */
    private void checkUpdata() {
        viewModel.checkUpdata(ApkUtil.getVersionName(this));
    }

    /**
     * The web view is detached from its parent before destroy and then set to null. The location
     * client is stopped, destroyed and nulled, and super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        if (myX5WebView != null) {
            ViewGroup parent = (ViewGroup) myX5WebView.getParent();
            if (parent != null) {
                parent.removeView(myX5WebView);
            }
            myX5WebView.clearHistory();
            myX5WebView.clearCache(true);
            myX5WebView.destroy();
            myX5WebView = null;
        }
        if (readerView != null) {
            readerView.onStop();
        }
        if (locationClient != null) {
            locationClient.stopAssistantLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back-key press is consumed here. When the web view reports isFinish false, the
        // press does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (myX5WebView.isFinish) {
                String url = myX5WebView.getUrl();
                // indexOf(...) > 0 requires the route to appear after the first character. The
                // home and login routes lead to double-press exit instead of history navigation.
                if (url.indexOf("#/home/main") > 0 || url.indexOf("#/login") > 0) {
                    setDoubleClickExit();
                } else if (myX5WebView.canGoBack()) {
                    // On one external host, the /home page skips back two entries and the
                    // passport-login page skips back three. Every other page goes back one entry.
                    if (url.contains("open.es.xiaojukeji.com") && url.endsWith("/home")) {
                        myX5WebView.goBackOrForward(-2);
                    } else if (url.contains("open.es.xiaojukeji.com") && url.endsWith("/index#?hash_passport_login")) {
                        myX5WebView.goBackOrForward(-3);
                    } else {
                        myX5WebView.goBack();
                    }
                } else {
                    setDoubleClickExit();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 双击退出
     */
    private void setDoubleClickExit() {
        // 2000 ms window. A press at 10000 ms shows the toast and stores 10000; a press at 11500
        // ms (1500 apart) finishes; a press at 12500 ms would show the toast again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis(); // 把第一次点击的时间更新为当前时间
        } else {
            finishActivity();
        }
    }

    /**
     * Clears base-class events and finishes. Location is stopped here as well, while
     * locationClient is still non-null because onDestroy has not yet run.
     */
    private void finishActivity() {
        clearEvent();
        finish();
        locationClient.stopAssistantLocation();
    }

    /**
     * Builds a chooser that offers every installed camera activity plus a GET_CONTENT picker for
     * any type, started with request code 100. The photo target is
     * Pictures/MyApp/IMG_<millis>.jpg, for example IMG_123.jpg, and it is stored in imageUri
     * before the intents are built.
     */
    private void takePhoto() {
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        File file = new File(imageStorageDir + File.separator + "IMG_"
                + String.valueOf(System.currentTimeMillis())
                + ".jpg");
        imageUri = Uri.fromFile(file);
        // 指定开启系统相机的Action
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Each camera activity gets its own explicit intent carrying EXTRA_OUTPUT, so whichever
        // one the user picks writes to imageUri.
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent i = new Intent(captureIntent);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            i.setPackage(packageName);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(i);
        }
        // 创建一个 Intent，用于选择文件
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooserIntent = Intent.createChooser(i, "请选择文件或者拍照");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{}));
        // 开启 Intent
        startActivityForResult(chooserIntent, 100);
    }

    /**
     * Code 100 with RESULT_OK gives the chosen URI to the pending callback. A camera result with
     * no data falls back to imageUri. On cancel, only uploadFile is cleared here, and uploadFiles
     * is left for onResume to flush.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri result;
        if (resultCode == Activity.RESULT_OK) {
            // Returns early when no chooser callback is pending, so a stale result is ignored.
            if (requestCode == 100) {
                if (uploadFile == null && uploadFiles == null) {
                    return;
                }
                if (data == null || resultCode != Activity.RESULT_OK) {
                    result = null;
                } else {
                    result = data.getData();
                }
                if (uploadFiles != null) {
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (uploadFile != null) {
                    // 如果选择的文件路径为空，则使用拍照所用的路径
                    Log.e("result", "" + result);
                    if (result == null) {
                        uploadFile.onReceiveValue(imageUri);
                        uploadFile = null;
                        Log.e("imageUri", "" + imageUri);
                    } else {
                        uploadFile.onReceiveValue(result);
                        uploadFile = null;
                    }
                }
                flag = true;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (uploadFile != null) {
                uploadFile.onReceiveValue(null);
                uploadFile = null;
            }
        } else if (requestCode == SCAN_ACTIVITY_CODE && resultCode == 200) {
            String result1 = data.getStringExtra("result");
            LiveBus.getDefault().postEvent(WebContrl.EVENT_KEY_QA, "scan_barcode_finish", result1);
        }

    }

    /**
     * Called only from the RESULT_OK branch. No data means a camera shot, so imageUri is used.
     * ClipData gives one URI per picked item, but a non-null dataString then replaces them with a
     * single URI. If neither yields anything, imageUri is delivered anyway, so uploadFiles always
     * gets exactly one value.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != 100 || uploadFiles == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                results = new Uri[]{imageUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        if (results != null) {
            uploadFiles.onReceiveValue(results);
            uploadFiles = null;
        } else {
            results = new Uri[]{imageUri};
            uploadFiles.onReceiveValue(results);
            uploadFiles = null;
        }
    }

    /**
     * 开启硬件加速
     */
    public void openHardwareAccelerate() {
        try {
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {

                getWindow().setFlags(16777216, 16777216);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Chrome client installed in initView, assigned at construction so it exists before that.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        // Every JavaScript alert is confirmed without any dialog being shown.
        public boolean onJsAlert(WebView arg0, String arg1, String arg2, JsResult arg3) {
            arg3.confirm();
            return true;
        }

        // Every JavaScript confirm is cancelled without any UI, so confirm() in the page returns
        // false.
        public boolean onJsConfirm(WebView arg0, String arg1, String arg2, JsResult arg3) {
            arg3.cancel();
            return true;
        }


        public void onReceivedTitle(WebView arg0, final String arg1) {
            super.onReceivedTitle(arg0, arg1);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissionsCallback geolocationPermissionsCallback) {
            // Grants geolocation to the requesting origin without retaining the decision. The
            // runtime location permission is then checked separately.
            geolocationPermissionsCallback.invoke(s, true, false);
            Logger.i("=======onGeolocationPermissionsShowPrompt========");
            checkLocationPermission();
            super.onGeolocationPermissionsShowPrompt(s, geolocationPermissionsCallback);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @SuppressLint("CheckResult")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadFile = uploadMsg;
            rxPermission.request(CAMERA_PERMISSIONS).subscribe(granted -> {
                if (granted) {
                    Log.e(TAG, "所有权限都已打开！");
                    takePhoto();
                } else {
                    Log.e(TAG, "至少有一个权限被禁止！");
                    showNotAcceptDialog(android.Manifest.permission.CAMERA + android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            });
        }

        @SuppressLint("CheckResult")
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            uploadFiles = valueCallback;
            rxPermission.request(CAMERA_PERMISSIONS).subscribe(granted -> {
                if (granted) {
                    Log.e(TAG, "所有权限都已打开！");
                    takePhoto();
                } else {
                    Log.e(TAG, "至少有一个权限被禁止！");
                    showNotAcceptDialog(android.Manifest.permission.CAMERA + android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            });
            return true;
        }
    };

    /**
     * The scan result returns in onActivityResult with request code 999.
     */
    private void openScanBarcode() {
        // 跳转到扫码界面扫码
        Intent intent = new Intent(MainH5Activity.this, CustomScanActivity.class);
        startActivityForResult(intent, SCAN_ACTIVITY_CODE);
    }

    /**
     * Any callback still pending on resume is given null so the page can open a chooser again. A
     * real chooser result arrives in onActivityResult before onResume, and that path already nulls
     * the callback, so no result is delivered twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 回调未处理的文件选择，使页面下次还能选择文件
        if (mResultCode == 0) {
            try {
                if (null != uploadFiles) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }

                if (null != uploadFile) {
                    uploadFile.onReceiveValue(null);
                    uploadFile = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 定位客户端
     */
    public AMapLocationClient locationClient = null;

    /**
     * Opens an existing file directly. Otherwise it downloads the file with a loading dialog,
     * opens it only if it then exists, and dismisses the dialog on completion or error.
     */
    private void openOrDownLoadFile(String destFileDir, String fileName, String url) {
        if (FileUtil.fileExists(destFileDir, fileName)) {
            openFile(destFileDir, fileName);
        } else {
            DownLoadManager.getInstance().load(url, new ProgressCallBack<ResponseBody>(destFileDir, fileName, this) {
                @Override
                public void onStart() {
                    showDialog("");
                }

                @Override
                public void onSuccess(ResponseBody responseBody) {
                    if (FileUtil.fileExists(destFileDir, fileName)) {
                        openFile(destFileDir, fileName);
                    }
                }

                @Override
                public void onCompleted() {
                    dismissDialog();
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

    /**
     * 文件预览
     */
    private void openFile(String destFileDir, String fileName) {
        // The path is plain concatenation, so destFileDir must end with a separator. Callers pass
        // a directory ending in "/Download/".
        String path = destFileDir + fileName;
        HashMap<String, String> params = new HashMap<>();
        params.put("style", "1");
        params.put("local", "false");
        params.put("topBarBgColor", "#007aff");
        // Opens the file in the X5 file reader with the given style, local flag and top-bar
        // colour. The callback only logs.
        QbSdk.openFileReader(this, path, params, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Logger.i("onReceiveValue=========" + s);
            }
        });
    }

    /**
     * Reader callback required by TbsReaderView.ReaderCallback. It only logs.
     */
    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {
        Logger.i("onCallBackAction=======");

    }

    /**
     * 设置沉浸式顶部
     */
    protected void setStatusBar() {
        // Makes the root view fit system windows, paints the status bar colorPrimary through both
        // the utility and the window, and keeps light status-bar text.
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏颜色
        StatusBarUtil.setStatusBarColor(this, R.color.colorPrimary);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        //设置白色的字体
        StatusBarUtil.setStatusBarDarkTheme(this, false);
    }

    /**
     * Unlike the overload above, color here is a colour value, not a resource id, and it goes to
     * both the utility and the window.
     */
    protected void setStatusBar(int color) {
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏颜色
        StatusBarUtil.setStatusBarColor(this, color);
        getWindow().setStatusBarColor(color);
        //设置白色的字体
        StatusBarUtil.setStatusBarDarkTheme(this, false);
    }

    private void showUpdataDialog(VersionBean versionBean) {
        // The dialog is built only once. Later calls show it again with the first VersionBean's
        // text and download URL.
        if (dialog != null)
            dialog.show();
        else {
            MaterialDialog.Builder builder = MaterialDialogUtils.showBasicDialog(this, "检测到新版本，是否更新？", versionBean.getUpdateInfo());
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Each download gets a unique name, valnotro<millis>.apk, in the cache
                    // Download directory.
                    String destFileDir = ApkUtil.getCachePath(MainH5Activity.this) + "/Download/";
                    String destFileName = "valnotro" + System.currentTimeMillis() + ".apk";

                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(MainH5Activity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    //进度条方式
                        progressDialog.setTitle("正在下载...");
                        progressDialog.setCancelable(false);
                        // dialog here is the click callback's parameter, which is the update
                        // dialog.
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    progressDialog.show();
                    // When the download succeeds and the file exists, it is passed to the APK
                    // installer. Any error shows a toast and closes the progress dialog.
                    DownLoadManager.getInstance().load(versionBean.getDownloadUrl(), new ProgressCallBack<ResponseBody>(destFileDir, destFileName, MainH5Activity.this) {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onCompleted() {
                            progressDialog.dismiss();
                        }

                        @SuppressLint("CheckResult")
                        @Override
                        public void onSuccess(ResponseBody responseBody) {
                            ToastUtils.showShortSafe("文件下载完成！");
                            if (FileUtil.fileExists(destFileDir, destFileName)) {
                                File file = new File(destFileDir, destFileName);
                                ApkUtil.installApk(MainH5Activity.this, file);
                            }
                        }

                        @Override
                        public void progress(long progress, long total) {
                            // Both values are cast to int, so the bar is exact only for sizes up
                            // to Integer.MAX_VALUE bytes.
                            progressDialog.setMax((int) total);
                            progressDialog.setProgress((int) progress);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            ToastUtils.showShortSafe("文件下载失败！");
                            progressDialog.dismiss();
                        }
                    });
                }
            });
            dialog = builder.show();
        }
    }

    /**
     * Bound into the layout in initData. onBackButtonClick uses the same history skips as
     * onKeyDown but never exits, and does nothing when there is no history.
     */
    public class Presenter {

        /**
         * webview 回退点击
         */
        public void onBackButtonClick(View view) {
            String url = myX5WebView.getUrl();
            Logger.i("onBackButtonClick======url=" + url);
            if (myX5WebView.canGoBack()) {
                if (url.contains("open.es.xiaojukeji.com") && url.endsWith("/home")) {
                    myX5WebView.goBackOrForward(-2);
                } else if (url.contains("open.es.xiaojukeji.com") && url.endsWith("/index#?hash_passport_login")) {
                    myX5WebView.goBackOrForward(-3);
                } else {
                    myX5WebView.goBack();
                }
            }
        }
    }

    /**
     * Takes the file name from the attachmentName query parameter and rejects names that resolve
     * outside the cache Download directory before opening or downloading.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // 获取沙盒路径
            String destFileDir = ApkUtil.getCachePath(MainH5Activity.this) + "/Download/";
            String fileName = (String) UrlParse.getUrlParams(url).get("attachmentName");
            if (fileName != null && !isInsideDir(destFileDir, fileName)) {
                ToastUtils.showShortSafe("文件下载失败！");
                return;
            }
            openOrDownLoadFile(destFileDir, fileName, url);
        }

        /**
         * Canonical paths resolve ".." and links. For example, dir /c/Download/ with name ../a.pdf
         * gives /c/a.pdf, which lacks the /c/Download/ prefix and returns false. Requiring the
         * trailing separator also rejects sibling directories such as Download2. An IOException
         * counts as outside.
         */
        private boolean isInsideDir(String dir, String name) {
            try {
                String base = new File(dir).getCanonicalPath();
                String target = new File(dir, name).getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }
}
