/*
 * Exposes native Android features to the page in a WebView through @JavascriptInterface methods:
 * toasts, dialogs, voice recording, image caching, biometric checks, SMS, login and key-value
 * storage. Most calls are relayed as events on the hosting MainH5Activity's EVENT_KEY_QA channel
 * through LiveBus, and whatever listens there does the work. Bridge calls arrive off the main
 * thread, so UI work is posted to a main-looper Handler or to the WebView, and results go back by
 * running named JavaScript callbacks. Recording flows from startvoice (permission, then
 * startRecordNative) through PCMRecordTask writing to a file, then stopvoice reading it back as
 * Base64 on an IO thread. destoryContrl clears the shared references and must be called last.
 */
package com.valnotro.cloudlib.jsInterface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.afollestad.materialdialogs.MaterialDialog;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.valnotro.cloudlib.R;
import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.base.ConfigConstant.EventType;
import com.valnotro.cloudlib.base.ContextHolder;
import com.valnotro.cloudlib.bean.AppPermissions;
import com.valnotro.cloudlib.bean.JSObject;
import com.valnotro.cloudlib.bean.LoginVo;
import com.valnotro.cloudlib.bean.RecodeBean;
import com.valnotro.cloudlib.event.LiveBus;
import com.valnotro.cloudlib.inter.RecordInter;
import com.valnotro.cloudlib.network.download.DownLoadManager;
import com.valnotro.cloudlib.utils.ApkUtil;
import com.valnotro.cloudlib.utils.CheckEmptyUtil;
import com.valnotro.cloudlib.utils.EncryptUtil;
import com.valnotro.cloudlib.utils.ImageFileUtil;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.ProxyCheckUtil;
import com.valnotro.cloudlib.utils.RootCheck;
import com.valnotro.cloudlib.utils.SharePreUtil;
import com.valnotro.cloudlib.utils.StringUtil;
import com.valnotro.cloudlib.utils.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class WebContrl {

    /**
     * Receives the recording result when stopvoice is called with false, and also receives read
     * errors; stays null until setRecordListener is called.
     */
    private RecordInter recordInter;

    private Context context;

    private WebView mWebView;

    /**
     * Created once in the constructor; its callbacks write into mFos, so mFos must be open before
     * recording starts.
     */
    private PCMRecordTask mPcmRecordTask;

    /**
     * Opened by startRecordNative and closed and cleared by stopRecodeNative; the recording
     * callback writes into it.
     */
    private FileOutputStream mFos;

    private File mFile;

    /**
     * Static handler on the main looper, used because bridge methods run on a WebView background
     * thread while dialogs, permission requests and biometric prompts need the UI thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    private ObservableOnSubscribe<RecodeBean> fileObserver;

    /**
     * Built once; each subscription runs fileObserver again, so it reads whatever soundFilePath
     * holds at that moment.
     */
    private Observable<RecodeBean> getFileBase64Observable;

    public final String TAG = "-------WebContrl-------";

    /**
     * Path of the last file opened by startRecordNative; the file observer reads from here.
     */
    private String soundFilePath;

    /**
     * Null until the page calls getEcswxCard with an argument or native code calls
     * setWxCallbackParams; read back through getWxCallbackParams.
     */
    private String wxCallbackParams = null;

    // 页面缓存的键加前缀，页面写不到原生保存的键（如 main_home_url_key）
    private static final String PAGE_CACHE_PREFIX = "page_cache_";

    /**
     * Same object as context, cast in the constructor because event keys, permission requests and
     * the biometric prompt need the activity type.
     */
    private MainH5Activity activity;

    /**
     * The context must be a MainH5Activity, or the cast throws ClassCastException. The recorder
     * and the file observable are set up here, so every later recording call can use them.
     */
    public WebContrl(Context context, WebView webView) {
        this.context = context;
        this.mWebView = webView;
        activity = (MainH5Activity) context;
        setPCmRecord();
        setObserver();
    }

    //录音回调：将录音数据写入文件
    private void setPCmRecord() {
        // The callback writes each chunk as it arrives and flushes it, so the file on disk stays
        // current for the later read in stopvoice.
        mPcmRecordTask = new PCMRecordTask();
        mPcmRecordTask.setOnRecording(new OnRecording() {
            @Override
            public void onRecording(byte[] data, int len) {
                try {
                    mFos.write(data, 0, len);
                    mFos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                // On a recorder error the recording stops and the stream closes; mFos keeps its
                // reference, and stopRecodeNative closes it again later.
                mPcmRecordTask.stopRecode();
                try {
                    mFos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public void setRecordListener(RecordInter recordInter) {
        this.recordInter = recordInter;
    }


    private void setObserver() {
        // Emits one RecodeBean holding the file length and its Base64 text. If the file is missing
        // or empty, nothing is emitted and the subscriber in observer never gets a result. If
        // File2Byte fails, it has already sent onError, and the null it returns keeps onNext from
        // running.
        fileObserver = new ObservableOnSubscribe<RecodeBean>() {
            @Override
            public void subscribe(ObservableEmitter<RecodeBean> emitter) throws Exception {
                File file = new File(soundFilePath);
                if (file.exists()) {
                    byte[] bytes = File2Byte(soundFilePath, emitter);
                    if (bytes != null && bytes.length > 0) {
                        // NO_WRAP keeps the text on one line, so it can sit inside the
                        // single-quoted JavaScript string built in observer without breaking it.
                        // The Base64 alphabet has no quote characters either.
                        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        Logger.info(TAG, "base64============"+ StringUtil.fileToBase64(file));
                        RecodeBean bean = new RecodeBean();
                        bean.setLen(bytes.length);
                        bean.setString(base64);
                        emitter.onNext(bean);
                        emitter.onComplete();
                    }
                }
            }
        };
        if (getFileBase64Observable == null) {
            getFileBase64Observable = Observable.create(fileObserver);
        }
    }

    /**
     * Subscribes to the file observable: the file is read on the IO scheduler, and the result is
     * handled on the main thread, where loadUrl must run. isJsInterface picks the target. True
     * hands the result to the page's showResult(len, base64); false hands it to recordInter.
     * Errors go only to recordInter, if one is set.
     */
    private void observer(boolean isJsInterface) {

        getFileBase64Observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<RecodeBean>() {
                    @Override
                    public void accept(RecodeBean bean) throws Exception {
                        Logger.info(TAG, "base64===next=========");
                    }
                }).subscribe(new Consumer<RecodeBean>() {
            @Override
            public void accept(RecodeBean bean) throws Exception {
                Logger.info(TAG, "base64===complete=========" + "len=" + bean.getLen() + "  string：：："
                        + bean.getString());
                if (isJsInterface) {
                    // Example: a 3200-byte recording gives showResult('3200','<base64 text>').
                    // Both values are passed as strings.
                    String script = "javascript: showResult('" + bean.getLen() + "','" + bean.getString() + "');";
                    mWebView.loadUrl(script);
                } else {
                    if (recordInter != null) {
                        recordInter.onFinishRecord(bean);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                Logger.info(TAG, "Exception============" + t.getMessage());
                if (recordInter != null) {
                    recordInter.onError(t.getMessage() == null ? "" : t.getMessage());
                }
            }
        });
    }

    /**
     * 展现toast
     *
     * @param msg
     */
    @JavascriptInterface
    public void showToast(String msg) {
        // Null or empty messages are dropped without showing anything.
        if (CheckEmptyUtil.isEmpty(msg)) return;
        ToastUtils.showLongSafe(msg);
    }

    /**
     * 展示loading
     *
     */
    @JavascriptInterface
    public void showLoading() {
        // Only posts an event; the loading view itself is shown by whatever listens on the
        // activity's channel. dismissLoading posts the same event type with false.
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.SHOW_LOADING,true);
    }


    /**
     * 取消loading
     *
     */
    @JavascriptInterface
    public void dismissLoading() {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.SHOW_LOADING,false);
    }

    /**
     * 展示提示弹框
     * @param title
     * @param content
     */
    @JavascriptInterface
    public void showAlert(String title,String content) {
        // Posted to the main thread because the dialog has to be built and shown on the UI thread,
        // and this call comes from the bridge thread.
        sHandler.post(() -> {
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(null, title);
        dialog.message(null, content, null);
        // The button lambda returns null because the library expects a function with a result, and
        // this dialog needs no action on confirm.
        dialog.positiveButton(null, "确定", materialDialog -> null);
        dialog.show();
        });
    }


    /**
     * 通知获取微信卡
     */
    @JavascriptInterface
    public void getEcswxCard() {
        Logger.info(TAG, "getEcswxCard()============");
        // Posts the same event as the overload with a parameter, but leaves any stored
        // wxCallbackParams as it was.
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.GET_ECS_WX_CARD, true);
    }

    /**
     * 保存回调参数并通知获取微信卡
     *
     * @param wxCardCallbackParams 回调参数
     */
    @JavascriptInterface
    public void getEcswxCard(String wxCardCallbackParams) {
        Logger.info(TAG, "getEcswxCard()============");
        // Stored before the event is posted, so whoever handles GET_ECS_WX_CARD can read the
        // parameters through getWxCallbackParams.
        wxCallbackParams = wxCardCallbackParams;
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.GET_ECS_WX_CARD, true);
    }

    @JavascriptInterface
    public boolean startvoice() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {

                // PermissionX needs the activity and the main thread. With
                // explainReasonBeforeRequest, a reason dialog appears before the system prompt
                // (beforeRequest true) and again after a denial (false). Permanently denied
                // permissions lead to a dialog that sends the user to settings.
                PermissionX.init(activity)
                        .permissions(AppPermissions.getRecordPermissions())
                        .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                            @Override
                            public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList, boolean beforeRequest) {
                                if (!beforeRequest) {
                                    scope.showRequestReasonDialog(deniedList,
                                            "即将申请的权限是程序必须依赖的权限", "我已明白");
                                } else {
                                    scope.showRequestReasonDialog(deniedList,
                                            ApkUtil.getAppName(activity) + activity.getResources().getString(R.string.permission_decriptrion)+ "，"
                                                    + activity.getResources().getString(R.string.permission_decriptrion_record)+"。", "确定");
                                }

                            }
                        }).explainReasonBeforeRequest()
                        .onForwardToSettings(new ForwardToSettingsCallback() {
                            @Override
                            public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                                scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启权限", "我已明白", "取消");
                            }
                        })
                        .request(new RequestCallback() {
                            @Override
                            public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                                if (allGranted) {
                                    Log.e(TAG, " rxPermissions. allGranted--13-" + grantedList.toString()+":::"+deniedList.toString());
                                    // Stopping first closes any stream left from an earlier
                                    // recording before startRecordNative replaces the file and
                                    // opens a new stream. When permission is denied, only a log
                                    // line is written and no recording starts.
                                    stopRecodeNative();
                                    startRecordNative();
                                } else {
                                    Log.e(TAG, " rxPermissions. not granted---" + grantedList.toString()+":::"+deniedList.toString());

                                }

                            }
                        });
            }
        });

        return true;
    }

    @JavascriptInterface
    public void stopvoice() {
        // The no-argument form always sends the result back to the page.
        stopvoice(true);
    }

    /**
     * 录音结束标示
     */
    @JavascriptInterface
    public void stopvoice(boolean isJsInterface) {
        stopRecodeNative();
        observer(isJsInterface);
    }

    @JavascriptInterface
    public void cancelvoice() {
        // Stops and closes the file but starts no read, so no result goes to the page or to
        // recordInter.
        stopRecodeNative();
    }

    /**
     * 直接播放本地录音
     */
    @JavascriptInterface
    public void playVoice() {
        String cacheDir = ApkUtil.getCachePath(context);
        String soundDir = cacheDir + "/sounds/";
        // Plays the same path that startRecordNative writes, so the call plays the most recent
        // recording, as long as that file still exists.
        PCMAudioPlayer.getInstance().startPlay(soundDir + "rcdykb_sound.pcm");
    }

    @JavascriptInterface
    public void scanBarcode() {
        // An empty string stands for "no callback name" when posting the scan event.
        scanBarcode("");
    }

    @JavascriptInterface
    public void scanBarcode(String callbackFun) {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.SCAN_BARCODE,callbackFun);
    }

    @JavascriptInterface
    public void setOrientation(String orientation) {
        Logger.info(TAG, "setOrientation=====" + orientation);
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.CHANGE_ORIENTATION,orientation);
    }

    @JavascriptInterface
    public void setLogoPic(String base64String) {
        Logger.info(TAG, "setLogoPic=====" + base64String);

        // The lazy group captures the image subtype from a data URL. Example:
        // "data:image/png;base64,AAAA" gives imgType "png", and the replace below leaves "AAAA".
        // Input without this prefix is ignored.
        Pattern pattern = Pattern.compile("data:image/(.*?);base64");
        Matcher matcher = pattern.matcher(base64String);
        if (matcher.find()) {
            String imgType = matcher.group(1);
            String result = base64String.replace("data:" + "image/" + imgType + ";base64,", "");
            String dir = ApkUtil.getCachePath(context) + "/Download/";
            File file = new File(dir);
            if (!file.exists()) {
                // mkdir makes only the last folder, and the cache path is expected to exist
                // already.
                file.mkdir();
            }
            String fileName = ConfigConstant.APP_LOGO_NAME + "." + imgType;
            // The saved name is checked to stay inside the Download folder before its name is
            // stored in preferences. The name is stored before decoding, so it is saved even if
            // decoding then fails.
            if (!isInsideDir(file, new File(dir + fileName))) return;
            SharePreUtil.putString(context, ConfigConstant.LOGO_FILE_NAME, fileName);
            try {
                ImageFileUtil.decoderBase64File(result, dir + fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * 仅在应用模式为 0 时通知发送推送 token
     */
    @JavascriptInterface
    public void getDeviceInfo() {
        // Both push-related calls do nothing unless the application mode is YN_APP.
        if(ContextHolder.getApplicationMode()== ConfigConstant.APP_TYPE.YN_APP) {
            LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.SEND_PUSH_TOKEN,true);
        }
    }

    /**
     * 仅在应用模式为 0 时通知反注册信鸽
     */
    @JavascriptInterface
    public void unregisterPush() {
        if(ContextHolder.getApplicationMode()== ConfigConstant.APP_TYPE.YN_APP) {
            LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.UN_REGIST_XG,true);
        }
    }

    /**
     * 清空所有 webview 缓存
     */
    @JavascriptInterface
    public void clearAllWebViewCache() {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.CLEAR_ALL_WEBVIEW_CACHE,true);
    }

    /**
     * 清空当前 webview 缓存
     */
    @JavascriptInterface
    public void clearWebViewCache() {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.CLEAR_WEBVIEW_CACHE,true);

    }

    @JavascriptInterface
    public void ecsSetXcWebView(String jsObject) {
        try {
            // Invalid JSON throws JSONException, which is swallowed, so the page gets no event and
            // no error.
            JSObject object = new JSObject(jsObject);
            LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.OPEN_NEW_WEBVIEWPAGE,object);

        } catch (JSONException e) {

        }
    }

    @JavascriptInterface
    public void rootCheck() {
        // The check runs on the bridge thread, and only the callback is posted to the WebView,
        // since evaluateJavascript must run on the UI thread. The page gets the boolean as the
        // string 'true' or 'false'.
        boolean deviceRooted = RootCheck.isDeviceRooted();
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("rootCallback('"+deviceRooted+"')", null);
            }
        });

    }

    @JavascriptInterface
    public void finishActivity() {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.FINISH_ACTICITY,true);
    }

    /**
     * 网络代理检测，结果回传到H5
     */
    @JavascriptInterface
    public void checkProxy() {
        // Same pattern as rootCheck: detect on the calling thread, then post proxyCallback('true'
        // or 'false') to the WebView thread.
        boolean wifiProxy = ProxyCheckUtil.isWifiProxy(context);
               mWebView.post(new Runnable() {
                   @Override
                   public void run() {
                       mWebView.evaluateJavascript("proxyCallback('"+wifiProxy+"')", null);
                   }
               });

    }

    @JavascriptInterface
    public void downloadAndOpenApk(String url) {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.DOWNLOAD_APK,url);
    }

    /**
     * 设置状态栏颜色
     *
     * @param jsObject
     */
    @JavascriptInterface
    public void setStatusbarColor(String jsObject) {
        try {
            // Invalid JSON is swallowed, the same way as in ecsSetXcWebView, and no color change
            // is posted.
            JSObject object = new JSObject(jsObject);
            LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.SET_STATUSBAR_COLOR,object);

        } catch (JSONException e) {

        }
    }

    /**
     * 本地发送请求
     *
     * @param jsObject
     */
    @JavascriptInterface
    public void httpRequest(String jsObject) {
        // The raw JSON string is passed on without parsing, unlike the calls above that build a
        // JSObject first.
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.COMMON_HTTP_REQUEST,jsObject);
    }

    @JavascriptInterface
    public void startLocation() {
        // The location calls post events with an empty payload, and their results reach the page
        // through whatever listens for these event types.
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.START_LOCATION,"");
    }

    @JavascriptInterface
    public void getLocationInfo() {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.GET_LOCATION_INFO,"");
    }


    @JavascriptInterface
    public void stopLocation() {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.STOP_LOCATION,"");
    }

    @JavascriptInterface
    public void openLocationSetting() {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.OPEN_LOCATION_SETTING,"");
    }

    @JavascriptInterface
    public void getLocationPermission() {
        LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.GET_LOCATION_PERMISSION,"");
    }

    /**
     * 判断生物识别是否支持
     *
     * @return
     */
    @JavascriptInterface
    public boolean biometricPromptSupport() {
        // True only for BIOMETRIC_SUCCESS at the weak biometric class. Every other status, such as
        // no hardware or nothing enrolled, gives false.
        BiometricManager biometricManager = BiometricManager.from(context);
        int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        Logger.info(TAG, "--------biometricManager---------=  " + canAuthenticate);
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 弹出生物识别验证框
     */
    @JavascriptInterface
    public void showBiometricPrompt() {
        BiometricManager biometricManager = BiometricManager.from(context);
        int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        // Returns quietly when biometrics are unavailable, so the page gets no callback in that
        // case; it can call biometricPromptSupport first to know.
        if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) return;
        String appName = ApkUtil.getAppName(activity);
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(appName);
        builder.setNegativeButtonText("取消");
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        BiometricPrompt.PromptInfo promptInfo = builder.build();

        // This executor runs each callback on the thread that delivers it, with no thread switch.
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            //调用生物身份验证时出现致命错误。例如：数据库损坏，硬件或者传感器不可用等
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.info(TAG, "onAuthenticationError=====" + errString);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Errors pass the library's own error code and message to
                        // biometricPromptCallback, posted to the main thread so evaluateJavascript
                        // runs on the UI thread.
                        String js = "biometricPromptCallback('"+errorCode +"','"+String.valueOf(errString)+"')";
                        mWebView.evaluateJavascript(js, null);
                    }
                });

            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Logger.info(TAG, "onAuthenticationSucceeded====getAuthenticationType=" + result.getAuthenticationType()); //AUTHENTICATION_RESULT_TYPE_BIOMETRIC  AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL
                // Success and failure use the codes 100 and 101 here, in the same callback as
                // library errors, so the page tells them apart by code.
                String js = "biometricPromptCallback('"+100 +"','"+"识别成功"+"')";
                mWebView.evaluateJavascript(js, null);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Logger.info(TAG, "onAuthenticationFailed=====");
                // A failed match (finger not recognized) leaves the prompt open for another
                // attempt, so the page can get several 101 calls before a final result.
                String js = "biometricPromptCallback('"+101 +"','"+"识别失败"+"')";
                mWebView.evaluateJavascript(js, null);
            }
        };

        // The prompt is built on the bridge thread and shown on the main thread, since
        // authenticate has to run on the UI thread.
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, authenticationCallback);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                biometricPrompt.authenticate(promptInfo);
            }
        });
    }


    /**
     * set to SharedPreferences
     *
     * @param key
     * @param value
     */
    @JavascriptInterface
    public void setNativeCacheString(String key, String value) {
        // Every page key gets the prefix, so "token" is stored as "page_cache_token". Native keys
        // such as MAIN_HOME_URL_KEY lack the prefix and stay out of the page's reach.
        SharePreUtil.putString(context, PAGE_CACHE_PREFIX + key, value);
    }

    /**
     * get from sharedPreferences
     *
     * @param key
     */
    @JavascriptInterface
    public String getNativeCacheString(String key) {
        // An empty string is the default when the key was never set.
        return getNativeCacheString(key,"");
    }

    @JavascriptInterface
    public String getNativeCacheString(String key,String defval) {
        return SharePreUtil.getString(context, PAGE_CACHE_PREFIX + key,defval);
    }



    /**
     * 发送短信
     *
     * @param sms
     */
    @JavascriptInterface
    public void sendSMSMessage(String sms) {
        try {
            JSObject object = new JSObject(sms);
            String cellPhone = object.getString("cellPhone");
            String content = object.getString("content");
            // ACTION_SENDTO with an smsto URI opens a messaging app with the number and text
            // filled in. The user still sends the message. A missing cellPhone or content field
            // throws JSONException and shows a toast instead.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + cellPhone));
            intent.putExtra("sms_body", content);
            activity.startActivity(intent);

        } catch (JSONException e) {
            ToastUtils.showShortSafe("格式错误");
        }

    }

    /**
     * 用于app主动进行登录
     *
     * @param loginInfo
     */
    @JavascriptInterface
    public void appLogin(String loginInfo) {
        try {
            JSObject object = new JSObject(loginInfo);
            // Every field is required; a missing one throws JSONException, which is only printed,
            // and no request is made.
            String pointerKey = object.getString("pointerKey");
            String loginname = object.getString("loginName");
            String version = object.getString("versionCode");
            String pushToken = object.getString("deviceToken");
            String deviceType = object.getString("deviceType");
            String pulicKey = object.getString("publicKey");
            String opCode = object.getString("opCode");
            String url = SharePreUtil.getString(context, ConfigConstant.MAIN_HOME_URL_KEY,"");
            // Without a stored home URL there is no server to call, so the method returns and the
            // page gets no callback.
            if (CheckEmptyUtil.isEmpty(url)) return;
            String domain = url + "/ecs-cloudplatform-api/login/appLogin";
            // The login name is encrypted with the public key supplied by the page, and the result
            // goes into the first LoginVo field.
            String loginpassword = EncryptUtil.getCipherTest(loginname, pulicKey);
            LoginVo loginVo = new LoginVo(loginpassword, deviceType, "3", version, pushToken, opCode, pointerKey);
            Logger.info(TAG, "appLogin====loginVo created");
            DownLoadManager.getInstance().appLogin(domain, loginVo, new com.valnotro.cloudlib.network.download.RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Logger.info(TAG, "appLogin====onSuccess=" + result);
                    // The response is put into the call as raw text, so it runs as a JavaScript
                    // expression, for example a JSON object literal that AppLoginCallback receives
                    // as an object. Errors are only logged, and the page gets no callback.
                    mWebView.evaluateJavascript("AppLoginCallback(" + result + ")", null);

                }

                @Override
                public void onError(String error) {
                    Logger.info(TAG, "appLogin====onError=" + error);
                }

                @Override
                public void onStart() {
                    Logger.info(TAG, "appLogin====onStart=");
                }

                @Override
                public void onFinish() {
                    Logger.info(TAG, "appLogin====onFinish=");
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 保存图片到文件
     *
     * @param fileName
     * @param base64
     */
    @JavascriptInterface
    public void setPictureCache(String fileName, String base64) {
        Logger.info(TAG, "setPictureCache====name=" + fileName + ", base64=" + base64);

        Pattern pattern = Pattern.compile("data:image/(.*?);base64");
        Matcher matcher = pattern.matcher(base64);
        if (matcher.find()) {
            String imgType = matcher.group(1);
            // The file extension must equal the data URL's image type. Example: "a.png" with
            // "data:image/png;base64,..." is saved, while "a.jpg" with image/jpeg returns early. A
            // name with no dot is compared as a whole to the type.
            String[] split = fileName.split("\\.");
            if (split.length > 0) {
                if (!split[split.length - 1].equals(imgType)) return;
                String result = base64.replace("data:" + "image/" + imgType + ";base64,", "");
                String dir = ApkUtil.getCachePath(context) + "/Download/";
                File file = new File(dir);
                if (!file.exists()) {
                    file.mkdir();
                }
                // Names such as "../x.png" resolve outside the Download folder and are rejected
                // before any write.
                if (!isInsideDir(file, new File(dir + fileName))) return;
                try {
                    ImageFileUtil.decoderBase64File(result, dir + fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }


    /**
     * Returns a data URL rebuilt from the file's extension, for example
     * "data:image/png;base64,..." for "logo.png", or null when the name is empty, leaves the
     * Download folder, or names a missing file.
     */
    @JavascriptInterface
    public String getPictureCache(String fileName) {

        String dir = ApkUtil.getCachePath(context) + "/Download/";
        Logger.info(TAG, "--------getPictureCache---------name=  " + fileName);
        String[] split = fileName.split("\\.");
        if (split.length > 0) {
            String imgType = split[split.length - 1];
            Bitmap bitmap = null;
            try {
                String base = "";
                // 文件存在时读取并转为 base64
                if (!CheckEmptyUtil.isEmpty(fileName)) {
                    File file = new File(dir + fileName);
                    if (isInsideDir(new File(dir), file) && file.exists()) {
                        bitmap = ImageFileUtil.loadBitmap(dir + fileName, context);
                        // The file is decoded into a Bitmap and encoded again, so the Base64
                        // returned is not always the same bytes that setPictureCache wrote.
                        base = ImageFileUtil.bitmaptoString(bitmap);
                    }
                }
                if(!CheckEmptyUtil.isEmpty(base)) {
                    return "data:" + "image/" + imgType + ";base64," + base;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 分享文件
     *
     * @param js
     */
    @JavascriptInterface
    public void shareFilePrint(String js) {
        try {
            JSObject object = new JSObject(js);
            // Invalid JSON is printed and dropped, and no share event is posted.
            LiveBus.getDefault().postEvent(activity.EVENT_KEY_QA,EventType.SHARE_FILE,object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束当前页面
     *
     */
    @JavascriptInterface
    public void backToConsoleMain() {
        // Finishes the activity directly, unlike finishActivity, which only posts an event.
        activity.finish();
    }


    /**
     * Always reuses a single file name, deleting the earlier recording, so only the latest one is
     * kept. soundFilePath and mFos must be set before recode(), because the recording callback
     * writes into mFos and the later read uses soundFilePath.
     */
    private void startRecordNative() {
        try {
            String cacheDir = ApkUtil.getCachePath(context);
            String soundDir = cacheDir + "/sounds/";
            File file = new File(soundDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            mFile = new File(file, "/rcdykb_sound.pcm");
            if(mFile.exists()){
                mFile.delete();
            }
            try {
                mFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            soundFilePath = mFile.getPath();
            mFos = new FileOutputStream(mFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mPcmRecordTask.recode();
    }

    /**
     * Safe to call when nothing is recording: the stream is closed only if it is open, and
     * clearing it afterwards makes a second call skip the close.
     */
    private void stopRecodeNative() {
        mPcmRecordTask.stopRecode();
        if (mFos != null) {
            try {
                mFos.close();
                mFos = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. Adding the
     * separator matters: base "/c/Download" accepts "/c/Download/a.png" but rejects
     * "/c/DownloadX/a.png" and the base folder itself. An IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the file in 1024-byte chunks into memory; a 2500-byte file takes reads of 1024, 1024
     * and 452 bytes. On any exception the error goes to the emitter and null is returned, and both
     * streams are closed in every case.
     */
    public byte[] File2Byte(String filePath, ObservableEmitter<RecodeBean> emitter) {
        byte[] buffer = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            File file = new File(filePath);
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            buffer = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return buffer;
    }

    public String getWxCallbackParams() {
        return wxCallbackParams;
    }

    public void setWxCallbackParams(String wxCallbackParams) {
        this.wxCallbackParams = wxCallbackParams;
    }

    /**
     * Stops the recorder before clearing it, because stopRecodeNative uses mPcmRecordTask. Most
     * bridge methods read the fields cleared here, so this call has to be the last one made on
     * this object.
     */
    public void destoryContrl() {
        context = null;
        mWebView = null;
        if (mPcmRecordTask != null) {
            stopRecodeNative();
            mPcmRecordTask = null;
        }
        fileObserver = null;
        activity=null;


    }

}
