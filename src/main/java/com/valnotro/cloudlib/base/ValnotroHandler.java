/*
 * Offers the library's static entry points: init routines that set up logging, the shared context,
 * the X5 engine, utilities and toasts, launchers that open MainH5Activity, setters that forward to
 * ContextHolder, and routines that wipe platform WebView data. The two init routines differ only
 * in the run mode they hand to ContextHolder.initContext. One of them must run before any code
 * that calls ContextHolder.getApplicationContext.
 */
package com.valnotro.cloudlib.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.config.CapConfig;
import com.valnotro.cloudlib.inter.LibStatusInter;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.ToastUtils;
import com.valnotro.cloudlib.utils.Utils;

import es.dmoral.toasty.Toasty;

public class ValnotroHandler {
    public static void initX5(Application context){
        Logger.init(new CapConfig(context.getAssets(), null));
        // initContext has to come before initX5, because ContextHolder.initX5 reads the context
        // stored here.
        ContextHolder.getInstance().initContext(context, ConfigConstant.APP_TYPE.YN_SDK);
        //初始化x5引擎
        ContextHolder.getInstance().initX5();
        //初始化工具类
        Utils.init(context);
        //初始化Toast库
        Toasty.Config.getInstance().apply();
        ToastUtils.init(context.getApplicationContext());
    }

    /**
     * app模式初始化，运行模式由调用方传入
     * @param context
     * @param mode
     */
    public static void initX5InYNAPP(Application context,int mode){
        Logger.init(new CapConfig(context.getAssets(), null));
        ContextHolder.getInstance().initContext(context, mode);
        //初始化x5引擎
        ContextHolder.getInstance().initX5();
        //初始化工具类
        Utils.init(context);
        //初始化Toast库
        Toasty.Config.getInstance().apply();
        ToastUtils.init(context.getApplicationContext());
    }

    /**
     * Only the URL extra is set; MAIN_HOME_TITLE and INIT_SPEECH_INENT are absent from this Intent
     * rather than null. No new-task flag is added, so Android expects an Activity here as the
     * Context.
     */
    public static void startValnotroWebview(Context activity,String url) {
        Intent intent = new Intent();
        intent.setClass(activity, MainH5Activity.class);
        intent.putExtra(ConfigConstant.MAIN_HOME_URL_KEY, url);
        activity.startActivity(intent);
    }

    public static void startValnotroWebview(Context activity,String url,String title) {
        Intent intent = new Intent();
        intent.setClass(activity, MainH5Activity.class);
        intent.putExtra(ConfigConstant.MAIN_HOME_URL_KEY, url);
        intent.putExtra(ConfigConstant.MAIN_HOME_TITLE, title);
        activity.startActivity(intent);
    }

    /**
     * A null argument still becomes an extra under its key, holding a null value.
     */
    public static void startValnotroWebview(Context activity,String url,String title,String speechIntent) {
        Intent intent = new Intent();
        intent.setClass(activity, MainH5Activity.class);
        intent.putExtra(ConfigConstant.MAIN_HOME_URL_KEY, url);
        intent.putExtra(ConfigConstant.MAIN_HOME_TITLE, title);
        intent.putExtra(ConfigConstant.INIT_SPEECH_INENT,speechIntent);
        activity.startActivity(intent);
    }

    /**
     * Carries only the speech intent and no URL extra.
     */
    public static void startLocalWeb(Context context,String speechIntent) {
        Intent intent = new Intent();
        intent.setClass(context, MainH5Activity.class);
        intent.putExtra(ConfigConstant.INIT_SPEECH_INENT,speechIntent);
        context.startActivity(intent);
    }

    public static void setXunFeiAppId(String appid){
        ContextHolder.getInstance().setXunFeiAppId(appid);
    }

    public static void setStatusListner(LibStatusInter statusInter){
        ContextHolder.getInstance().setLibStatusInter(statusInter);
    }

    /**
     * Same launch, with no extras at all.
     */
    public static void startLocalWeb(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MainH5Activity.class);
        context.startActivity(intent);
    }

    /**
     * Works only on the android.webkit stores, not through classes of com.tencent.smtt.sdk that
     * initX5 sets up. It repeats clearData's steps and then also removes cookies and Web Storage.
     */
    public static void clearAllWebViewCache(Context context) {
        final WebViewDatabase webView = WebViewDatabase.getInstance(context);
        webView.clearUsernamePassword();
        webView.clearHttpAuthUsernamePassword();
        webView.clearFormData();
        WebIconDatabase.getInstance().removeAllIcons();
        GeolocationPermissions.getInstance().clearAll();

        // A null callback means the caller gets no signal when the asynchronous cookie removal
        // ends.
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    public static void removeAllCookies(){
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void deleteAllData(){
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Leaves cookies and Web Storage in place; removeAllCookies and deleteAllData clear those
     * separately.
     */
    public static void clearData(Context context){
        final WebViewDatabase webView = WebViewDatabase.getInstance(context);
        webView.clearUsernamePassword();
        webView.clearHttpAuthUsernamePassword();
        webView.clearFormData();
        WebIconDatabase.getInstance().removeAllIcons();
        GeolocationPermissions.getInstance().clearAll();
    }

}
