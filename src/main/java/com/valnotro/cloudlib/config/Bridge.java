/*
 * Connects a MainH5Activity's WebView to native behaviour: it routes URL loads, forwards page and
 * progress events to an optional WebviewListener, and shows the error layout. It also relays
 * activity lifecycle, back presses and activity results. The constructor builds a BridgeInterImpl
 * around this instance and the JS injector from three exported scripts. launchIntent decides
 * whether each URL is handled natively (returns true) or left to the WebView (returns false).
 * Activity results reach whichever RequestResult was stored last through setCallback.
 */
package com.valnotro.cloudlib.config;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valnotro.cloudlib.activity.DidiActivity;
import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.inter.BridgeInter;
import com.valnotro.cloudlib.inter.RequestResult;
import com.valnotro.cloudlib.inter.WebviewListener;
import com.valnotro.cloudlib.jsInterface.SpeechContrl;
import com.valnotro.cloudlib.utils.CheckEmptyUtil;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.SharePreUtil;
import com.valnotro.cloudlib.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Capacitor JS 桥
 */
public class Bridge {
    private static String  TAG = "---Bridge---";

    /**
     * The hosting activity is used both as the Context and for activity-specific calls such as the
     * error layout, the speech controller and starting activities.
     */
    private MainH5Activity context;
    private BridgeInter bridgeInter;
    private String buildInJs;


    private JSInjector jSInjector;
    private WebView webView;
    private boolean  mErrorShowing = false;

    private WebviewListener webviewListener;
    private RequestResult requestResult;

    public Bridge(MainH5Activity context, WebView webView) {
        this.context = context;
        this.webView = webView;

        //获得与JS交互的接口实现
        this.bridgeInter = new BridgeInterImpl(this);

        // The injector is built from the global, core and common scripts exported for this
        // activity; buildInJs keeps the script text it reports.
        jSInjector = getJSInjector();
        //核心JS代码
        buildInJs = jSInjector.getScriptString();
    }

    /**
     * 获取上下文
     */
    public Context getContext() {
        return context;
    }
    public MainH5Activity getActivity() {
        return context;
    }


    /**
     * 获取webview，可对加载进行控制
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * 获取与JS 交换的接口
     */
    public BridgeInter getBridgeInter() {
        return bridgeInter;
    }


    public void setWebviewListener(WebviewListener webviewListener) {
        this.webviewListener = webviewListener;
    }


    /**
     * 初始化核心JS，导出失败时返回null
     */
    private JSInjector getJSInjector() {
        try{
            String globalJS = JSExport.getGlobalJS(this.context, false);
            String coreJS = JSExport.getCoreJS(this.context);
            String commonJS = JSExport.getCommonJS(this.context);
            return new JSInjector(globalJS, coreJS, commonJS);
        }catch (Exception e) {
            // Export failure is logged and turned into null instead of being thrown from the
            // constructor.
            Logger.error("Unable to export Capacitor JS. App will not function!", e);
            return null;
        }
    }




    /**
     * 处理跳转URL：网页地址在webview内加载，支付、短信及其他协议交给系统应用打开
     * 返回false表示交由webview自行加载
     */
    public boolean launchIntent(WebView view, Uri uri) {
        String url = uri.toString();
        Logger.info(TAG, "shouldOverrideUrlLoading=========url="+url);
        //是否执行全局跳转控制
        if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {

            // Host checks run before the hit-test check, so these two hosts are handled natively
            // even on redirects.
            if(url.contains("open.es.xiaojukeji.com")){

                startDidiWebview(view, url);

            } else if(url.contains("heycars.cn")){

                //添加referer
                Map<String, String> header = new HashMap<String, String>();
                // The second host is loaded with a fixed Referer header, which a plain loadUrl
                // would not send.
                header.put("Referer", "https://now.heycars.cn/");
                view.loadUrl(url, header);

            }else if(view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE){
                //记录重定向前的url
                getActivity().getBridgeWebViewClient().mUrlBeforeRedirect = url;
                // An unknown hit-test type means no tapped element started the load, such as
                // a redirect or script navigation. The WebView loads it itself.
                return false;
            }else{
                // A load started by a tapped element is reloaded explicitly and reported as
                // handled.
                view.loadUrl(url);
            }
        } else if(url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://platformapi/startApp?")) {
            // weixin://wap/pay 打开微信支付, alipays://platformapi/startApp? 打开支付宝支付
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // If no app accepts the payment scheme, startActivity throws and false hands the
                // URL back to the WebView.
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                //检查失败，可能手机未安装微信或者支付宝
                //跳过执行
                return false;
            }
            return true;
        }else if(url.startsWith("sms:")) {
            // Example: "sms:12345?body=hi" becomes "12345?body=hi" and splits into "12345" and
            // "hi", giving smsto:12345 with body "hi". Without "?body=" only one part exists,
            // nothing is launched, and true is still returned.
            String sb_str = url.replaceAll("sms:", "");
            String[] arr = sb_str.split("\\?body=");
            if(arr.length==2) {
                String smsNumber = arr[0];
                String smsBody = arr[1];
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsNumber));
                smsIntent.putExtra("sms_body", smsBody);
                view.getContext().startActivity(smsIntent);
            }

            return true;
        }else {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Any other scheme goes to an external app that accepts browsable VIEW intents;
                // the component and selector are cleared so the data URI alone picks the target.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no matching app, a toast is shown and the URL is still reported as handled,
                // so the WebView never tries the unknown scheme.
                ToastUtils.showShortSafe("手机还没有安装支持打开此网页的应用！");
                return true;
            } catch (RuntimeException e) {
                // Other runtime failures are only printed; control falls through to return true.
                e.printStackTrace();
            }
        }
        return true;
    }

    private void startDidiWebview(final WebView view, String url) {
        Intent i = new Intent(getContext(), DidiActivity.class);
        i.putExtra(ConfigConstant.DIDI_ACTIVITY_URL, url);

        getActivity().startActivity(i);
        // A zero-duration transition keeps the opening of the separate activity from being
        // animated.
        getActivity().overridePendingTransition(0, 0);

        // One second after the separate activity opens, the page is checked for an iframeFssc
        // frame whose src contains the first host. evaluateJavascript delivers the JSON form of
        // the result, so a boolean true arrives as "true", and only then does the bridge's own
        // WebView go back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String evalJS = "document.getElementById('iframeFssc') && document.getElementById('iframeFssc').src.indexOf('open.es.xiaojukeji.com')>-1";
                view.evaluateJavascript(evalJS, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if(!CheckEmptyUtil.isEmpty(value) && "true".equals(value)){
                            webView.goBack();
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * webview开始加载执行
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        //通知插件的接口
        if (this.webviewListener != null) {
            this.webviewListener.onPageStart(view, url,favicon);
        }
    }

    /**
     * 加载完成状态，通知监听并向页面写入App版本号
     */
    public void  onPageFinished(WebView view, String url) {
        if (this.webviewListener != null) {
            this.webviewListener.onPageFinish(view, url);
        }

        // An empty default means the page receives an empty version string when none has been
        // stored.
        String appVersion = SharePreUtil.getString(getActivity().getApplicationContext(), ConfigConstant.APP_VERSION_NAME, "");

        // The version is put inside single quotes as a JS string literal, and it runs after the
        // listener has been notified.
        String appVersionCode = "window.jscallback.appVersion = '"+appVersion+"'";
        webView.evaluateJavascript(appVersionCode, null);
    }

    public boolean ismErrorShowing() {
        return mErrorShowing;
    }

    public void setmErrorShowing(boolean mErrorShowing) {
        this.mErrorShowing = mErrorShowing;
    }

    public void showErrorPage() {
        // The flag is set before the UI changes, so ismErrorShowing reports true as soon as this
        // method starts.
        mErrorShowing = true;
        getActivity().dismissDialog();
        Logger.info(TAG,"onReceivedError---showErrorPage---");
        MainH5Activity mainH5Activity = getActivity();

        View errorLayout = mainH5Activity.getErrorLayout();
        // The reload button is made clickable again each time the error page is shown.
        mainH5Activity.getReloadButton().setClickable(true);
        if (errorLayout.getVisibility() != View.VISIBLE) {
            errorLayout.setVisibility(View.VISIBLE);
        }

        if (getWebView().getVisibility() == View.VISIBLE) {
            // Invisible, not gone, so the WebView keeps its layout space behind the error view.
            getWebView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 进度改变
     */
    public void onProgressChanged(WebView view, int newProgress) {
        if (this.webviewListener != null) {
            this.webviewListener.onProgressChanged(view, newProgress);
        }
    }


    public void onRestart() {

    }

    public void onStart() {

    }

    public void onStop() {
        // On stop, each speech component that exists and is active is halted: the getmIvw() object
        // is cancelled, and synthesis and recognition are stopped through the controller.
        SpeechContrl speechContrl = context.getSpeechContrl();
        if(speechContrl.getmIvw()!=null){
            if(speechContrl.getmIvw().isListening()){
                speechContrl.getmIvw().cancel();
            }
        }

        if(speechContrl.getmTts()!=null){
            if(speechContrl.getmTts().isSpeaking()){
                speechContrl.stopSynthesizer();
            }
        }

        if(speechContrl.getmIat()!=null){
            if(speechContrl.getmIat().isListening()){
                speechContrl.stopRecognizer();
            }
        }
    }

    public void onResume() {
    }

    public void onPause() {
        // Pausing only cancels the getmIvw() listener; synthesis and recognition keep running
        // until onStop.
        SpeechContrl speechContrl = context.getSpeechContrl();
        if(speechContrl.getmIvw()!=null){
            if(speechContrl.getmIvw().isListening()){
                speechContrl.getmIvw().cancel();
            }
        }
    }

    public void onDestroy() {

    }

    public void onBackPressed() {
        // A listener, when set, takes over back handling entirely; otherwise WebView history is
        // used, and only then does the activity handle back.
        if(webviewListener!=null && webView!=null){
            webviewListener.onBackButtonPress(webView);
        }else if(webView!=null && webView.canGoBack()){
            webView.goBack();
        }else {
            context.onBackPressed();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arrive before any callback is registered are dropped.
        if(requestResult == null){
            return;
        }
        // The stored callback is not cleared after delivery, so later results also reach it until
        // setCallback replaces it.
        requestResult.onActivityResult(requestCode,resultCode,data);
    }

    public void setCallback(RequestResult requestResult){
        this.requestResult = requestResult;
    }
}
