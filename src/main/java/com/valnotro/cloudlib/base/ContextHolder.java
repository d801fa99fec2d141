/*
 * Keeps process-wide library state in static fields: the Application, run mode, speech app id,
 * status listener and speech intent. Callers reach it through a lazily made instance or through
 * static getters, and since every field is static, any instance reads and writes the same values.
 * initContext must run before initX5, getApplicationContext or getApplicationMode give real
 * results; ValnotroHandler's init routines keep that order.
 */
package com.valnotro.cloudlib.base;

import android.app.Application;

import com.tencent.smtt.sdk.QbSdk;
import com.valnotro.cloudlib.inter.LibStatusInter;

public class ContextHolder {
    private static final String TAG = "---X5NetService---";
    private static ContextHolder _instance;
    private static Application context;
    private static Integer mode;
    private static String xunFeiAppId;
    private static LibStatusInter libStatusInter;
    private static String initSpeechIntent;

    /**
     * Creates the instance on the first call and returns that same one afterwards; the instance
     * itself carries no state of its own.
     */
    public static ContextHolder getInstance() {
        if (_instance == null) {
            _instance = new ContextHolder();
        }
        return _instance;
    }

    /**
     * @param context
     * @param mode 运行模式 1是sdk 0是app
     */
    public void initContext(Application context,int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Fails fast with NullPointerException until initContext has stored an Application, whereas
     * getContext below simply returns null in that case.
     */
    public static Application getApplicationContext() {
        if (context == null) {
            throw new NullPointerException("ValnotroHandler init failed...getApplicationContext result is null...");
        }
        return context;
    }

    /**
     * mode is boxed so that "never set" can be null, and that case maps to -1.
     */
    public static int getApplicationMode() {
        if (mode == null) {
            return -1;
        }
        return mode;
    }

    /**
     * Hands the stored context to QbSdk, so calling this before initContext passes null.
     */
    public void initX5() {
        QbSdk.initX5Environment(context, null);
    }

    public Application getContext() {
        return context;
    }

    public void setContext(Application context) {
        this.context = context;
    }

    /**
     * Throws until setXunFeiAppId has supplied an id.
     */
    public String getXunFeiAppId() {
        if (xunFeiAppId == null) {
            throw new NullPointerException("ValnotroHandler init failed...getAppId result is null...");
        }
        return xunFeiAppId;
    }

    public void setXunFeiAppId(String xunFeiAppId) {
        this.xunFeiAppId = xunFeiAppId;
    }

    public LibStatusInter getLibStatusInter() {
        return libStatusInter;
    }

    public void setLibStatusInter(LibStatusInter libStatusInter) {
        ContextHolder.libStatusInter = libStatusInter;
    }

    public String getInitSpeechIntent() {
        return initSpeechIntent;
    }

    public void setInitSpeechIntent(String initSpeechIntent) {
        this.initSpeechIntent = initSpeechIntent;
    }
}
