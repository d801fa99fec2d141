/*
 * Shows a web page whose URL comes in as an intent extra, with a loading dialog on top until the
 * page reports full progress. The hardware back key and the back button step back through the web
 * history and finish the activity once there is none left. The close button finishes it directly.
 * When the page asks for geolocation, the chrome client requests location permissions through
 * PermissionX and passes the outcome back to the page's callback. The loadingDialog field is
 * shared by showDialog, the progress callback and onDestroy.
 */
package com.valnotro.cloudlib.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.valnotro.cloudlib.R;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.bean.AppPermissions;
import com.valnotro.cloudlib.utils.ApkUtil;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.view.DidiWebview;
import com.valnotro.cloudlib.view.LoadingDialog;

import java.util.List;

public class DidiActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "---DidiActivity---";

    private DidiWebview didiWebview;
    /**
     * Created afresh by each showDialog call and dismissed either when progress reaches 100 or in
     * onDestroy.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_didi);
        initView();
        initData();
    }

    private void initView() {
        Logger.info("===DidiActivity===", "initView");
        didiWebview = findViewById(R.id.didiwebview);
        findViewById(R.id.didi_activity_back).setOnClickListener(this);
        findViewById(R.id.ykb_activity_close).setOnClickListener(this);
        String url = getIntent().getStringExtra(ConfigConstant.DIDI_ACTIVITY_URL);
        // The URL is read from the DIDI_ACTIVITY_URL extra. The chrome client is attached after
        // loading starts, and the dialog is shown last, so only progress reported through
        // chromeClient can hide it.
        didiWebview.loadUrl(url);
        didiWebview.setWebChromeClient(chromeClient);
        showDialog();
    }

    private void initData() {
    }

    protected void showDialog() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
    }

    protected void dismissDialog() {
        // The isShowing check lets onDestroy run safely after the progress callback has already
        // dismissed the dialog.
        if (null != loadingDialog && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * 监听物理返回键的单击事件
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key either moves back in the web history
        // or finishes, and pageGoBack's return value is ignored.
        pageGoBack(didiWebview, didiWebview.client);
    }

    /**
     * Returns true only when the web history stepped back one page. It returns false after
     * finishing, or when either argument is null. The null checks apply to the arguments, but
     * navigation uses the didiWebview field; both callers pass that same field.
     */
    public boolean pageGoBack(WebView webview, DidiWebview.MyWebViewClient client) {
        if (client != null) {
            if (webview != null) {
                Log.d("====DidiAcitivity==", "===pageGoback====url:" + didiWebview.getUrl());
                if (didiWebview.canGoBack()) {
                    Log.d("====DidiAcitivity==", "===pageGoback====goBack");
                    didiWebview.goBack();
                    return true;
                } else {
                    Log.d("====DidiAcitivity==", "===pageGoback====finish");
                    finish();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.didi_activity_back) {
            String url = didiWebview.getUrl();
            // On the home page or the passport login page the activity finishes here. pageGoBack
            // still runs afterwards, because this branch does not return.
            if (url.contains("open.es.xiaojukeji.com") && url.endsWith("/home")) {
                Log.d("====DidiAcitivity==", "===home====finish");
                finish();
            } else if (url.contains("open.es.xiaojukeji.com") && url.endsWith("#?hash_passport_login")) {
                Log.d("====DidiAcitivity==", "===passport_login====finish");
                finish();
            }
            pageGoBack(didiWebview, didiWebview.client);
        } else if (v.getId() == R.id.ykb_activity_close) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
        // The web view is destroyed after super.onDestroy, once the dialog has been dismissed.
        didiWebview.destroy();
    }

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The dialog hides only when progress is exactly 100; a page that never completes
            // keeps it showing until onDestroy.
            if (newProgress == 100) {
                dismissDialog();
            }
        }

        /**
         * 网页请求定位时申请定位权限，并把结果回传给网页
         * @param origin
         * @param callback
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            Logger.debug("onGeolocationPermissionsShowPrompt: DOING IT HERE FOR ORIGIN: " + origin);
            // Because explainReasonBeforeRequest is set, onExplainReason runs once before the
            // system request with beforeRequest true, showing the app name plus the description
            // string. After a denial it runs again with beforeRequest false. Permissions denied
            // permanently go to onForwardToSettings, which offers to open the app settings.
            PermissionX.init(DidiActivity.this)
                    .permissions(AppPermissions.LOCATION_PERMISSIONS)
                    .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                        @Override
                        public void onExplainReason(ExplainScope scope, List<String> deniedList, boolean beforeRequest) {
                            if (!beforeRequest) {//拒绝权限后的弹框
                                scope.showRequestReasonDialog(deniedList,
                                        "即将申请的权限是程序必须依赖的权限", "我已明白");
                            } else {//申请前弹框
                                scope.showRequestReasonDialog(deniedList,
                                        ApkUtil.getAppName(DidiActivity.this)+getResources().getString(R.string.permission_decriptrion),
                                        "确定");
                            }
                        }
                    })
                    .explainReasonBeforeRequest()
                    .onForwardToSettings(new ForwardToSettingsCallback() {
                        @Override
                        public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                            scope.showForwardToSettingsDialog(deniedList,
                                    "您需要去应用程序设置当中手动开启权限",
                                    "我已明白","取消");
                        }
                    })
                    .request(new RequestCallback() {
                        @Override
                        public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                            if (allGranted) {
                                Logger.info(TAG, " rxPermissions. allGranted--5-" + grantedList.toString() + ":::" + deniedList.toString());
                                Logger.info(TAG, "onGeolocationPermissionsShowPrompt: has required permis");
                                // The third argument, retain, is false, so the WebView does not
                                // remember this decision and will ask again on the next
                                // geolocation request.
                                callback.invoke(origin, true, false);

                            } else {
                                // Any denied permission rejects geolocation for the page, even if
                                // some location permissions were granted.
                                callback.invoke(origin, false, false);
                                Logger.info(TAG, " rxPermissions. not granted---" + grantedList.toString() + ":::" + deniedList.toString());
                            }
                        }
                    });
        }

    };
}
