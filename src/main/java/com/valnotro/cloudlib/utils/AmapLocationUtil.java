/*
 * Wraps one AMapLocationClient per instance. initLocation creates it once and applies a
 * high-accuracy, single-fix option with address lookup; startLocation does nothing until that
 * succeeds. Fixes go to the callback set with setOnCallBackListener. destroyLocation stops and
 * frees the client, so a later initLocation builds a new one.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 高德单次定位：initLocation 建立定位客户端，startLocation 开始定位，结果交给 onCallBackListener。
 */
public class AmapLocationUtil {

    private final Context context;
    private AMapLocationClient locationClient;
    private onCallBackListener callBackListener;

    public interface onCallBackListener {
        void onCallBack(double longitude, double latitude, AMapLocation location, boolean isSucdess, String address);
    }

    public AmapLocationUtil(Context context) {
        this.context = context;
    }

    public void setOnCallBackListener(onCallBackListener listener) {
        this.callBackListener = listener;
    }

    public void initLocation() {
        if (locationClient == null) {
            try {
                // The constructor can throw; the client then stays null, so startLocation and
                // destroyLocation do nothing.
                locationClient = new AMapLocationClient(context);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            locationClient.setLocationListener(locationListener);
        }
        // The option is applied even when the client already exists, so calling initLocation again
        // resets it.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // With once-location the client stops after one fix, so each startLocation yields one
        // callback.
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        locationClient.setLocationOption(option);
    }

    public void startLocation() {
        if (locationClient != null) {
            locationClient.startLocation();
        }
    }

    public void destroyLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    private final AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Without a listener, the fix is dropped.
            if (callBackListener == null) {
                return;
            }
            // Error code 0 means success. Any other code, or a null location, reports 0,0 with
            // isSucdess false and no address, while the raw location is still passed along for its
            // error details.
            if (location != null && location.getErrorCode() == 0) {
                callBackListener.onCallBack(location.getLongitude(), location.getLatitude(), location, true, location.getAddress());
            } else {
                callBackListener.onCallBack(0, 0, location, false, null);
            }
        }
    };
}
