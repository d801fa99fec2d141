/*
 * Bridges a WebView page to the speech SDK's wake-word listener, dictation recognizer and speech
 * synthesizer. The page calls the @JavascriptInterface methods, and results come back by
 * evaluating page functions such as onRecognizStatusChange, onRecognizResult,
 * onSpeechingStatusChange, getWakeupStatus, onWakeup and audioPermissonResult. init creates the
 * SDK singletons that the start methods later fetch, so it must run before them; until it has,
 * those methods only log, and wakeup also reports an error. The fields recognizeStatus and
 * wakeupStatus mirror the last status sent to the page and gate repeated starts and stops, while
 * autoStartListen chains a recognition after synthesis.
 */
package com.valnotro.cloudlib.jsInterface;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.VoiceWakeuper;
import com.iflytek.cloud.WakeuperListener;
import com.iflytek.cloud.WakeuperResult;
import com.iflytek.cloud.util.ResourceUtil;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.valnotro.cloudlib.R;
import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.base.ContextHolder;
import com.valnotro.cloudlib.base.ValnotroHandler;
import com.valnotro.cloudlib.base.YNSpeechConstant;
import com.valnotro.cloudlib.bean.AppPermissions;
import com.valnotro.cloudlib.utils.ApkUtil;
import com.valnotro.cloudlib.utils.CheckEmptyUtil;
import com.valnotro.cloudlib.utils.JsonParser;
import com.valnotro.cloudlib.utils.ToastUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechContrl {
    public final String TAG = "---SpeechContrl---";
    /**
     * App id handed to SpeechUtility.createUtility and ValnotroHandler in initXunFeiSdk.
     */
    public final static String XUNFEI_APP_ID = "your_xunfei_app_id";
    private VoiceWakeuper mIvw;
    private SpeechRecognizer mIat;
    private SpeechSynthesizer mTts;
    /**
     * The three init listeners only log a nonzero code; nothing is sent to the page from them.
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechSynthesizer InitListener init() code = " + code);
            if (code != 0) {
                Log.i(TAG, "SpeechSynthesizer 初始化失败,错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };
    private InitListener mIvwInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "VoiceWakeuper init() code = " + code);
            if (code != 0) {
                Log.i(TAG, "语音唤醒 初始化失败，错误码：" + code);
            }
        }
    };
    private InitListener mIatInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != 0) {
                Log.i(TAG, "语音听写 初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };
    private Context context;
    private WebView mWebView;
    /**
     * Keys are the sn values of dictation results; the LinkedHashMap keeps insertion order, and
     * onResult concatenates values in that order to build the full text.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    private int wakeupStatus = YNSpeechConstant.STOP_WAKEUP; //0:开启语音唤醒，1:停止语音唤醒，2:错误
    private int recognizeStatus = YNSpeechConstant.STOP_RECOGNIZE; //0:开始识别，1:停止识别, 2:取消识别,3.识别错误
    /**
     * Latest concatenated dictation text; it is sent along with a STOP status and then cleared by
     * onRecognizStatusChange.
     */
    private String returnResult;
    /**
     * Set by synthesizer; when synthesis completes without error or is stopped through
     * stopSynthesizer(), recognition starts once and the flag is cleared.
     */
    private boolean autoStartListen = false;

    public SpeechContrl(Context context, WebView mWebView) {
        this.context = context;
        this.mWebView = mWebView;
    }

    /**
     * Only drops the references held here; it stops no SDK session, which is what stop() does.
     */
    public void destoryContrl() {
        mIvw = null;
        mIat = null;
        mTts = null;
        context = null;
        mWebView = null;
        mIvwInitListener = null;
        mIatInitListener = null;
        mTtsInitListener = null;
    }

    /**
     * 初始化讯飞Android SDK
     */
    private void initXunFeiSdk() {
        Log.e(TAG, "----initXunFeiSdk---");
        ValnotroHandler.setXunFeiAppId(XUNFEI_APP_ID);
        // 设置应用appid
        SpeechUtility.createUtility(context, "appid=" + XUNFEI_APP_ID);
        //日志打印
        Setting.setLogLevel(Setting.LOG_LEVEL.none);
    }

    //初始化Android SDK
    private void init() {
        Log.e(TAG, "----init---");
        //初始化Android SDK
        initXunFeiSdk();

        //语音唤醒相关
        if (VoiceWakeuper.getWakeuper() == null)
            mIvw = VoiceWakeuper.createWakeuper(context, mIvwInitListener);
        //语音听写相关
        if (SpeechRecognizer.getRecognizer() == null)
            mIat = SpeechRecognizer.createRecognizer(context, mIatInitListener);
        //语音合成相关
        if (SpeechSynthesizer.getSynthesizer() == null)
            mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
    }

    /**
     * 启动语音唤醒识别
     */
    private void start() {
        Log.e(TAG, "----start---");
        // Resumes wakeup only if the last reported status was START. Example: startSpeechWakeup
        // reports START, destroyAndroidXunfeiSdk cancels without a status change, so a later
        // initAndroidXunfeiSdk starts listening again; on a fresh instance the status is STOP and
        // nothing starts.
        if (getWakeupStatus() == YNSpeechConstant.START_WAKEUP && getmIvw() != null) {
            getmIvw().startListening(wakeuperListener);
        }
    }

    /**
     * 停止语音
     */
    private void stop() {
        // Wakeup is cancelled without a status callback. Synthesizer and recognizer are stopped
        // through methods that notify the page.
        if (getmIvw() != null && getmIvw().isListening())
            getmIvw().cancel();
        // stopSynthesizer also sends FINISH to the page and, when autoStartListen is set, starts
        // recognition before the recognizer check below runs.
        if (getmTts() != null && getmTts().isSpeaking())
            stopSynthesizer();
        if (getmIat() != null && getmIat().isListening())
            stopRecognizer();

    }

    //初始化语音sdk
    @JavascriptInterface
    public void initAndroidXunfeiSdk() {
        Log.e(TAG, "----initAndroidXunfeiSdk----");
        // init runs first so start() can use an existing wakeuper.
        init();
        start();
    }

    //销毁sdk
    @JavascriptInterface
    public void destroyAndroidXunfeiSdk() {
        // The SDK singletons are not destroyed, so a later initAndroidXunfeiSdk reuses them.
        stop();
    }

    @JavascriptInterface
    public boolean checkAudioPermisson() {
        Log.d(TAG, "checkAudioPermisson ------");
        // The context must be a MainH5Activity; the cast throws ClassCastException otherwise.
        final MainH5Activity activity = (MainH5Activity) context;
        // When both permissions are already held this returns true at once and does not call init.
        if (PermissionX.isGranted(activity, Manifest.permission.RECORD_AUDIO)
                && PermissionX.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.e(TAG, " rxPermissions.isGranted.");
            return true;
        }

        // JavaScript interface methods run on a WebView background thread, so the PermissionX
        // request is moved onto the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "checkAudioPermisson start------" + Thread.currentThread());

                PermissionX.init(activity)
                        .permissions(AppPermissions.getRecordPermissions())
                        .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                            @Override
                            public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList, boolean beforeRequest) {
                                // Before the system prompt an app-specific message from resources
                                // is shown; after a denial the generic reason dialog is shown.
                                if (!beforeRequest) {
                                    scope.showRequestReasonDialog(deniedList, "即将申请的权限是程序必须依赖的权限", "我已明白");
                                } else {
                                    String message = ApkUtil.getAppName(activity) + activity.getResources().getString(R.string.permission_decriptrion) + "，" +
                                            activity.getResources().getString(R.string.permission_decriptrion_record);
                                    scope.showRequestReasonDialog(deniedList, message, "确定");
                                }
                            }
                        })
                        .explainReasonBeforeRequest()
                        .onForwardToSettings(new ForwardToSettingsCallback() {
                            @Override
                            public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                                scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启权限", "我已明白", "取消");
                            }
                        })
                        .request(new RequestCallback() {
                            @Override
                            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                                // On a grant only init runs; the caller must still start a
                                // recognizer or wakeup itself.
                                if (allGranted) {
                                    Log.e(TAG, " rxPermissions. allGranted--1-" + grantedList.toString() + ":::" + deniedList.toString());
                                    init();
                                } else {
                                    Log.e(TAG, " rxPermissions. not granted---" + grantedList.toString() + ":::" + deniedList.toString());
                                }
                                // The page receives the flag as a quoted string, 'true' or
                                // 'false'.
                                String js = "audioPermissonResult(" + "'" + allGranted + "'" + ")";
                                mWebView.evaluateJavascript(js, null);
                            }
                        });

            }
        });

        // false here means the request is still pending, not that it was denied; the outcome
        // arrives later through audioPermissonResult.
        return false;
    }

    /**
     * 开始语音识别
     */
    @JavascriptInterface
    public void startRecognizer() {
        Log.d("TAG", "startRecognizer ------");
        // Delegates without a permission check, as stopSynthesizer and the synthesis listener also
        // do.
        startRecognizer(false);
    }

    /**
     * 开始语音识别
     */
    @JavascriptInterface
    public void startRecognizer(boolean checkPermission) {
        Log.d("TAG", "startRecognizer ------" + "checkPermission:" + checkPermission);

        // Same permission flow as checkAudioPermisson, but success continues into a recognition
        // session.
        if (checkPermission) {
            final MainH5Activity activity = (MainH5Activity) context;
            if (PermissionX.isGranted(activity, Manifest.permission.RECORD_AUDIO) && PermissionX.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e(TAG, " rxPermissions.isGranted.");
                setRecognizer();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PermissionX.init(activity)
                                .permissions(AppPermissions.getRecordPermissions())
                                .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                                    @Override
                                    public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList, boolean beforeRequest) {
                                        if (!beforeRequest) {
                                            scope.showRequestReasonDialog(deniedList, "即将申请的权限是程序必须依赖的权限", "我已明白");
                                        } else {
                                            String message = ApkUtil.getAppName(activity) + activity.getResources().getString(R.string.permission_decriptrion) + "，" +
                                                    activity.getResources().getString(R.string.permission_decriptrion_record);
                                            scope.showRequestReasonDialog(deniedList, message, "确定");
                                        }
                                    }
                                })
                                .explainReasonBeforeRequest()
                                .onForwardToSettings(new ForwardToSettingsCallback() {
                                    @Override
                                    public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                                        scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启权限", "我已明白", "取消");
                                    }
                                })
                                .request(new RequestCallback() {
                                    @Override
                                    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                                        if (allGranted) {
                                            Log.e(TAG, " rxPermissions. allGranted--2-" + grantedList.toString() + ":::" + deniedList.toString());
                                            // init comes first so the recognizer singleton exists
                                            // before setRecognizer fetches it.
                                            init();
                                            setRecognizer();
                                        } else {
                                            Log.e(TAG, " rxPermissions. not granted---" + grantedList.toString() + ":::" + deniedList.toString());
                                            // A denial is reported to the page as a recognition
                                            // error status.
                                            onRecognizStatusChange(YNSpeechConstant.ERROR_RECOGNIZE);
                                        }

                                    }
                                });

                    }
                });

            }
        } else
            setRecognizer();
    }

    private void setRecognizer() {
        // Re-fetched because init may have found an existing singleton without storing it in mIat.
        mIat = SpeechRecognizer.getRecognizer();
        // recognizeStatus becomes START only in onBeginOfSpeech, so this stops a second start
        // during a running session.
        if (recognizeStatus == YNSpeechConstant.START_RECOGNIZE)
            return;
        if (null == mIat) {// 创建单例失败
            Log.i(TAG, "创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        // 清空参数
        mIat.setParameter("params", null);
        // Cleared so fragments from a previous session are not concatenated into the new text.
        mIatResults.clear();
        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        mIat.setParameter("language", "zh_cn");
        Log.e(TAG, "last language:" + mIat.getParameter("language"));

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", "6000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", "2000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "1");
        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mIat.setParameter("audio_format", "wav");
        // Recording is written to external storage, which needs the storage permission checked by
        // the callers.
        mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/msc/iat.wav");
        mIat.setParameter("request_audio_focus", "false");

        //设置听写结果是否结果动态修正，为“wpgs”则在听写过程中动态递增地返回结果
        mIat.setParameter("asr_dwa", "wpgs");

        //音频焦点设置
        mIat.setParameter("request_audio_focus", "true");
        mIat.setParameter("KEY_REQUEST_FOCUS", "true");

        // 开始听写前停止语音唤醒
        stopSpeechWakeup();
        // stopSpeechWakeup above also reports STOP to the page when a wakeuper is held.
        int ret = mIat.startListening(mRecognizerListener);
        // A failed start is only logged; the page gets no status and recognizeStatus is unchanged.
        if (ret != 0) {
            Log.i(TAG, "听写失败,错误码：" + ret + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
        }
    }

    /**
     * 停止语音识别
     */
    @JavascriptInterface
    public void stopRecognizer() {
        Log.d("TAG", "stopRecognizer ------");
        //只有停止与取消状态不用停止
        if (recognizeStatus != YNSpeechConstant.STOP_RECOGNIZE && recognizeStatus != YNSpeechConstant.CANCLE_RECOGNIZE) {
            // Calls in STOP or CANCLE state send nothing, so repeated stops do not duplicate the
            // page callback.
            if (null != mIat) // 停止听写
                mIat.stopListening();

            // returnResult is read as the argument before onRecognizStatusChange clears the field,
            // so the page gets the text collected so far.
            onRecognizStatusChange(YNSpeechConstant.STOP_RECOGNIZE, returnResult);
        }
    }

    /**
     * 取消语音识别
     */
    @JavascriptInterface
    public void cancleRecognizer() {
        Log.d("TAG", "cancleRecognizer ------");
        // Unlike stopRecognizer there is no state guard: the page always receives a CANCLE status
        // with an empty result.
        if (null != mIat)
            mIat.cancel();
        onRecognizStatusChange(YNSpeechConstant.CANCLE_RECOGNIZE);
    }

    /**
     * 语音合成，暂停语音
     */
    @JavascriptInterface
    public void pauseSynthesizer() {
        Log.d(TAG, "pauseSynthesizer ------");
        // mTts is null until init or synthesizer has set it; then there is nothing to pause.
        if (mTts != null)
            mTts.pauseSpeaking();
    }

    /**
     * 语音合成，重新开始，保持停止前状态和进度
     */
    @JavascriptInterface
    public void resumeSynthesizer() {
        Log.d(TAG, "resumeSynthesizer ------");
        // Same null guard as pauseSynthesizer.
        if (mTts != null)
            mTts.resumeSpeaking();
    }

    /**
     * 停止语音合成，如设置了自动听写则开始语音识别
     */
    @JavascriptInterface
    public void stopSynthesizer() {
        Log.d(TAG, "stopSynthesizer ------");

        if (mTts != null)
            mTts.stopSpeaking();
        // FINISH is sent even when nothing was playing.
        onSpeechingStatusChange(YNSpeechConstant.FINISH_SPEECHING);
        if (autoStartListen) {
            // The flag is cleared after starting, so one synthesis triggers at most one
            // recognition from here.
            startRecognizer();
            autoStartListen = false;
        }
    }

    /**
     * 停止语音合成，参数控制是否开启语音识别
     *
     * @param startListen
     */
    @JavascriptInterface
    public void stopSynthesizer(boolean startListen) {
        Log.d(TAG, "stopSynthesizer ------");

        if (mTts != null)
            mTts.stopSpeaking();
        onSpeechingStatusChange(YNSpeechConstant.FINISH_SPEECHING);
        // Uses the argument instead of autoStartListen; when startListen is false the flag is left
        // as it was.
        if (startListen) {
            startRecognizer();
            autoStartListen = false;
        }
    }

    /**
     * 语音合成
     *
     * @param content
     */
    @JavascriptInterface
    public void synthesizer(String content, boolean startListen) {
        Log.d(TAG, "synthesizer ------");
        // Stored before anything else so onCompleted or stopSynthesizer can act on it.
        autoStartListen = startListen;
        // A running recognition is cancelled first, so the page sees a CANCLE status before
        // synthesis starts.
        if (recognizeStatus == YNSpeechConstant.START_RECOGNIZE)
            cancleRecognizer();

        // Re-fetched for the same reason as in setRecognizer.
        mTts = SpeechSynthesizer.getSynthesizer();
        if (null == mTts) {
            // 创建单例失败
            Log.i(TAG, "创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }

        // Clearing params first drops any values left from a previous call before the fixed set
        // below is applied.
        mTts.setParameter("params", null);
        mTts.setParameter("engine_type", "cloud");

        mTts.setParameter("tts_data_notify", "1"); //支持实时音频流抛出

        // 发音人、语速、音调、音量
        mTts.setParameter("voice_name", "x2_yezi");
        mTts.setParameter("speed", "50");
        mTts.setParameter("pitch", "50");
        mTts.setParameter("volume", "50");
        mTts.setParameter("stream_type", "3");

        //取消合成音频占用音频焦点，设为false不会打断其它应用音频播放
        mTts.setParameter("stream_type", "3");
        mTts.setParameter("request_audio_focus", "false");

        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mTts.setParameter("audio_format", "pcm");
        // PCM output is saved to external storage alongside the dictation recording.
        mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory() + "/msc/tts.pcm");
        //开始合成
        int code = mTts.startSpeaking(content, mTtsListener);
        // A failed start is only logged; autoStartListen stays as set, and no status reaches the
        // page.
        if (code != 0) {
            Log.i(TAG, "语音合成失败,错误码: " + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
        }
    }

    /**
     * 语音合成
     *
     * @param content
     */
    @JavascriptInterface
    public void synthesizer(String content) {
        Log.d(TAG, "synthesizer ------" + "content:" + content);
        // The overload below sets the flag again, so this line and the call agree.
        autoStartListen = false;
        synthesizer(content, false);
    }

    //开启语音唤醒
    @JavascriptInterface
    public void startSpeechWakeup() {
        Log.d(TAG, "startSpeechWakeup ------");
        // Delegates without a permission check.
        startSpeechWakeup(false);
    }

    //开启语音唤醒
    @JavascriptInterface
    public void startSpeechWakeup(boolean checkPermission) {
        Log.d(TAG, "startSpeechWakeup ------");
        if (checkPermission) {
            // Same cast precondition as checkAudioPermisson.
            final MainH5Activity activity = (MainH5Activity) context;
            if (PermissionX.isGranted(activity, Manifest.permission.RECORD_AUDIO)
                    && PermissionX.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e(TAG, " rxPermissions.isGranted.");
                setSpeechWakeup();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PermissionX.init(activity)
                                .permissions(AppPermissions.getRecordPermissions())
                                .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                                    @Override
                                    public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList, boolean beforeRequest) {
                                        if (!beforeRequest) {
                                            scope.showRequestReasonDialog(deniedList, "即将申请的权限是程序必须依赖的权限", "我已明白");
                                        } else {
                                            String message = ApkUtil.getAppName(activity) + activity.getResources().getString(R.string.permission_decriptrion) + "，" +
                                                    activity.getResources().getString(R.string.permission_decriptrion_record);
                                            scope.showRequestReasonDialog(deniedList, message, "确定");
                                        }
                                    }
                                })
                                .explainReasonBeforeRequest()
                                .onForwardToSettings(new ForwardToSettingsCallback() {
                                    @Override
                                    public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                                        scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启权限", "我已明白", "取消");
                                    }
                                })
                                .request(new RequestCallback() {
                                    @Override
                                    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                                        if (allGranted) {
                                            Log.e(TAG, " rxPermissions. allGranted--3-" + grantedList.toString() + ":::" + deniedList.toString());
                                            // init first so the wakeuper singleton exists before
                                            // setSpeechWakeup fetches it.
                                            init();
                                            setSpeechWakeup();
                                        } else {
                                            // Unlike startRecognizer, a denial here sends nothing
                                            // to the page.
                                            Log.e(TAG, " rxPermissions. not granted---" + grantedList.toString() + ":::" + deniedList.toString());
                                        }
                                    }
                                });

                    }
                });


            }
        } else
            setSpeechWakeup();
    }

    private void setSpeechWakeup() {
        // Re-fetched because init may have found an existing singleton without storing it in mIvw.
        mIvw = VoiceWakeuper.getWakeuper();
        // Prevents restarting while the last reported status is START; a wakeup result or error
        // resets it.
        if (wakeupStatus == YNSpeechConstant.START_WAKEUP)
            return;
        if (mIvw != null) {
            // 清空参数
            mIvw.setParameter("params", null);
            // 唤醒门限值，根据资源携带的唤醒词个数按照“id:门限;id:门限”的格式传入
            mIvw.setParameter("ivw_threshold", "0:" + 1000);
            // 设置唤醒模式
            mIvw.setParameter("sst", "wakeup");
            // 设置是否持续进行唤醒
            mIvw.setParameter("keep_alive", "0");
            // 设置闭环优化网络模式
            mIvw.setParameter("ivw_net_mode", "0");
            // 设置唤醒资源路径
            mIvw.setParameter("ivw_res_path", getResource());
            // 设置唤醒录音保存路径
            mIvw.setParameter("ivw_audio_path", Environment.getExternalStorageDirectory().getPath() + "/msc/ivw.wav");
            mIvw.setParameter("audio_format", "wav");
            // 启动唤醒
            mIvw.startListening(wakeuperListener);
            // START is reported as soon as listening is requested; errors come later through
            // wakeuperListener.onError.
            onWakeupStatusChange(YNSpeechConstant.START_WAKEUP);
        } else {
            Log.i(TAG, "唤醒未初始化");
            // Without a wakeuper the page is told ERROR, and wakeupStatus is left in that state.
            onWakeupStatusChange(YNSpeechConstant.ERROR_WAKEUP);
        }
    }

    /**
     * 停止语音唤醒
     */
    @JavascriptInterface
    public void stopSpeechWakeup() {
        Log.d(TAG, "stopSpeechWakeup ------");
        // Called by setRecognizer before every dictation, so the page also receives STOP whenever
        // recognition starts with a wakeuper held.
        if (!CheckEmptyUtil.isEmpty(mIvw)) {
            mIvw.stopListening();
            onWakeupStatusChange(YNSpeechConstant.STOP_WAKEUP);
        }
    }

    /**
     * 获取从语音入口传递过来的参数，读取后清空
     */
    @JavascriptInterface
    public String getInitSpeechIntent() {
        Log.d(TAG, "getInitSpeechIntent ------");
        // Read-once value: a non-empty intent is returned and reset in ContextHolder, so a second
        // call returns an empty string.
        String intent = ContextHolder.getInstance().getInitSpeechIntent();
        if (!CheckEmptyUtil.isEmpty(intent)) {
            ContextHolder.getInstance().setInitSpeechIntent("");
        } else {
            // Null or empty values are normalized so the page always receives a string.
            intent = "";
        }

        return intent;
    }

    //获取唤醒资源文件路径
    private String getResource() {
        // Resource file name is the app id held in ContextHolder with a .jet suffix, under the ivw
        // folder in assets.
        final String resPath = ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "ivw/" + ContextHolder.getInstance().getXunFeiAppId() + ".jet");
        Log.d(TAG, "resPath: " + resPath);
        return resPath;
    }

    // 转义拼接到 JS 单引号字符串中的文本
    private static String escapeJs(String text) {
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again. Example: it's becomes it\'s, and a\b becomes a\\b.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 听写监听器
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            Log.i(TAG, "开始说话");
            // The page learns a session is live only here, which is also when setRecognizer's
            // START guard takes effect.
            onRecognizStatusChange(YNSpeechConstant.START_RECOGNIZE);
            returnResult = "";
        }

        public void onError(SpeechError error) {
            // 错误码：10118(您没有说话)时不提示
            Log.i(TAG, error.getPlainDescription(true));
            // For error 10118 the page gets neither a toast nor status 3, but the session has ended,
            // so a later startRecognizer starts a new one.
            if(10118!=error.getErrorCode()) {
                ToastUtils.showLongSafe(error.getPlainDescription(true));
                // Sets recognizeStatus to ERROR, so stopRecognizer will still send STOP
                // afterwards.
                onRecognizStatusChange(YNSpeechConstant.ERROR_RECOGNIZE);
            } else {
                recognizeStatus = YNSpeechConstant.STOP_RECOGNIZE;
            }
        }

        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            Log.i(TAG, "结束说话");
            // Results arriving after this still reach onRecognizResult, but returnResult has been
            // reset by this call.
            onRecognizStatusChange(YNSpeechConstant.STOP_RECOGNIZE, returnResult);
        }

        //听写结果回调
        public void onResult(final RecognizerResult results, boolean isLast) {
            Log.d(TAG, results.getResultString());
            // Parsed text of this fragment; the raw JSON is parsed again below for the sn, pgs and
            // rg fields.
            String text = JsonParser.parseIatResult(results.getResultString());

            String sn = null;
            // 读取json结果中的 sn、pgs、rg 字段
            String pgs = null;
            String rg = null;

            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                // optString yields an empty string for a missing key, so a fragment without pgs is
                // appended instead of replacing earlier ones.
                sn = resultJson.optString("sn");

                pgs = resultJson.optString("pgs");
                rg = resultJson.optString("rg");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //rpl，修正中间结果
            if (pgs.equals("rpl")) {
                // rg has the form [start,end]. Example: sn 1 gives hello, sn 2 gives word, then sn
                // 3 with pgs rpl and rg [2,2] gives world; key 2 is removed and 3 added, so the
                // text becomes helloworld.
                String[] parts = rg.replace("[", "").replace("]", "").split(",");
                int start = Integer.parseInt( parts[0] );
                int end = Integer.parseInt( parts[1] );
                for (int i = start; i <= end; i++) {
                    mIatResults.remove("" + i);
                }
            }
            // Put after the removals so the replacement text takes the place of the removed
            // fragments at the end of the order.
            mIatResults.put(sn, text);
            StringBuffer buffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                buffer.append(mIatResults.get(key));
            }
            final String content = buffer.toString();

            // Empty text sends nothing and leaves returnResult as it was.
            if (CheckEmptyUtil.isEmpty(content))
                return;

            // Kept so stopRecognizer and onEndOfSpeech can send the full text with their STOP
            // status.
            returnResult = content;
            // Content is escaped because it is placed inside a single-quoted JS string literal.
            final String js = "javascript: onRecognizResult('" + escapeJs(content) + "');";
            Log.i(TAG, "听写结果-----" + js);

            //将听写结果回传给页面
            mWebView.post(() -> mWebView.evaluateJavascript(js, null));
        }

        public void onVolumeChanged(int volume, byte[] data) {
        }

        public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {
        }
    };


    /**
     * 合成监听器
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            Log.i(TAG, "开始播放");
            onSpeechingStatusChange(YNSpeechConstant.IS_SPEECHING);
        }

        @Override
        public void onSpeakPaused() {
            Log.i(TAG, "暂停播放");
            // A pause is reported with the same FINISH status as the end of speech, so the page
            // cannot tell them apart.
            onSpeechingStatusChange(YNSpeechConstant.FINISH_SPEECHING);
        }

        @Override
        public void onSpeakResumed() {
            Log.i(TAG, "继续播放");
            onSpeechingStatusChange(YNSpeechConstant.IS_SPEECHING);
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            // 合成进度
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
        }

        @Override
        public void onCompleted(SpeechError error) {
            // FINISH is sent whether synthesis ended normally or with an error.
            onSpeechingStatusChange(YNSpeechConstant.FINISH_SPEECHING);
            if (error == null) {
                Log.i(TAG, "播放完成");
                // Automatic recognition follows only a successful completion; after an error
                // autoStartListen stays set until a later stop or completion uses it.
                if (autoStartListen) {
                    startRecognizer();
                    autoStartListen = false;
                }
            } else if (error != null) {
                Log.i(TAG, error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 获取与云端的会话id
            if (20001 == eventType) {
                // Session id is read from the event bundle for logging only.
                String sid = obj.getString("session_id");
                Log.d(TAG, "session id =" + sid);
            }

            //实时音频流输出
            if (21001 == eventType) {
                // Streamed audio bytes arrive in the buffer key; only their length is logged.
                byte[] buf = obj.getByteArray("buffer");
                Log.e("MscSpeechLog_", "bufis =" + buf.length);
            }
        }
    };


    //唤醒监听器
    public WakeuperListener wakeuperListener = new WakeuperListener() {
        //返回最终结果
        @Override
        public void onResult(WakeuperResult result) {
            Log.i(TAG, "WakeuperListener onResult: success");
            // The result string is inserted as-is into the JS call.
            final String js = "javascript: onWakeup('" + result.getResultString() + "');";
            Log.i(TAG, js);
            // Status STOP is posted before onWakeup, and posts run in order, so the page sees
            // getWakeupStatus first.
            onWakeupStatusChange(YNSpeechConstant.STOP_WAKEUP);
            mWebView.post(() -> mWebView.evaluateJavascript(js, null));
        }

        @Override
        public void onError(SpeechError error) {
            Log.i(TAG, "WakeuperListener onResult: error" + error.getErrorDescription());
            // Sets wakeupStatus to ERROR, so setSpeechWakeup's START guard no longer blocks a
            // restart.
            onWakeupStatusChange(YNSpeechConstant.ERROR_WAKEUP);
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {
        }

        @Override
        public void onVolumeChanged(int volume) {
        }
    };

    /**
     * 语音识别的状态（0：开始识别，1：停止识别，2：取消识别，3：识别错误）
     *
     * @param recognizeStatus
     */
    private void onRecognizStatusChange(int recognizeStatus) {
        // Single-argument form sends an empty result string.
        onRecognizStatusChange(recognizeStatus, "");
    }

    private void onRecognizStatusChange(int recognizeStatus, String result) {
        // The field is updated before the page call so the guards in setRecognizer and
        // stopRecognizer see the new state at once.
        this.recognizeStatus = recognizeStatus;
        // Cleared on every status change, so text from one session never carries into the next.
        returnResult = "";
        result = result == null ? "" : result;
        // The status and escaped text are both sent as quoted strings, e.g.
        // onRecognizStatusChange('<status>','hello').
        String js = "javascript: onRecognizStatusChange('" + recognizeStatus + "','" + escapeJs(result) + "');";
        Log.i(TAG, "听写状态变化-----" + js);
        mWebView.post(() -> mWebView.evaluateJavascript(js, null));
    }

    /**
     * 唤醒状态变化回调 0:开启，1:停止,2:错误
     *
     * @param wakeupStatus
     */
    private void onWakeupStatusChange(int wakeupStatus) {
        // Stored for start() and setSpeechWakeup's guard, then mirrored to the page.
        this.wakeupStatus = wakeupStatus;
        String js = "javascript: getWakeupStatus('" + wakeupStatus + "');";
        Log.i(TAG, "唤醒状态变化-----" + js);
        mWebView.post(() -> mWebView.evaluateJavascript(js, null));
    }

    /**
     * 语音合成播放状态(0、播放，1停止)
     *
     * @param speechingStatus
     */
    private void onSpeechingStatusChange(int speechingStatus) {
        // Playback status is not stored here; it is only passed to the page.
        String js = "javascript: onSpeechingStatusChange('" + speechingStatus + "');";
        Log.i(TAG, "语音合成播放状态变化-----" + js);
        mWebView.post(() -> mWebView.evaluateJavascript(js, null));
    }


    /**
     * Getters return the fields, which can lag behind the SDK singletons until a start method
     * re-fetches them.
     */
    public int getWakeupStatus() {
        return wakeupStatus;
    }

    public VoiceWakeuper getmIvw() {
        return mIvw;
    }

    public SpeechRecognizer getmIat() {
        return mIat;
    }

    public SpeechSynthesizer getmTts() {
        return mTts;
    }
}
