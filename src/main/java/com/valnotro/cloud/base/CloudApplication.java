package com.valnotro.cloud.base;

import android.app.Application;

import com.amap.api.location.AMapLocationClient;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.base.ValnotroHandler;

/**
 * The app's start: the library runs in app mode.
 */
public class CloudApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // AMap needs its privacy calls before any AMapLocationClient is built
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        ValnotroHandler.initX5InYNAPP(this, ConfigConstant.APP_TYPE.YN_APP);
    }
}
