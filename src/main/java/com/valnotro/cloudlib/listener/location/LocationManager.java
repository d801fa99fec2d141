/*
 * Process-wide singleton around the AMap location client that fans each result out to registered
 * callbacks, each flagged one-shot or continuous. startLocation creates the client on first use,
 * registers the caller's callback, obtains location permission through RxPermissions if needed,
 * and starts the client. Each result from onLocationChanged becomes a LocationInfo or an error
 * code, goes to every callback through locationComplete, and drops the one-shot callbacks. The
 * client is stopped once no callbacks remain. isLocationing keeps a running client from being
 * started twice, isRequestPermissioning keeps a second permission prompt from opening, and release
 * destroys the client so the next start builds a new one.
 */
package com.valnotro.cloudlib.listener.location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocationManager implements AMapLocationListener {

    private static volatile LocationManager instance;
    /**
     * Value true marks a one-shot callback, removed after the first result it receives; false
     * keeps it for every interval.
     */
    private Map<LocationCallback, Boolean> mLocationListeners = new HashMap<>();
    /**
     * Coordinates of the last successful fix, shared statically; they stay 0 until one succeeds
     * and failures leave them unchanged.
     */
    public static double mLatitude;// 纬度
    public static double mLongitude;// 经度
    private AMapLocationClient mLocationClient;
    /**
     * True between starting and stopping the client; while set, startLocation only registers the
     * new callback and returns.
     */
    private volatile boolean isLocationing;
    private volatile boolean isRequestPermissioning;

    public interface LocationCallback {
        void onSuccess(LocationInfo locationInfo);
        void onFailed(int errorCode, String errorMsg);
    }

    /**
     * If the client constructor throws, mLocationClient stays null and startLocation reports the
     * failure to callbacks.
     */
    private void initLocation(Activity activity, AMapLocationClientOption locationOption) {
        try {
            if(mLocationClient ==null){
                mLocationClient = new AMapLocationClient(activity.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mLocationClient.setLocationListener(this);
        AMapLocationClientOption defaultOption = null;
        if(locationOption ==null){
            //初始化定位参数
            defaultOption = getDefaultOption();
        }else{
            defaultOption = locationOption;
        }
        //设置定位参数
        mLocationClient.setLocationOption(defaultOption);
    }

    /**
     * High-accuracy mode with a 2000 ms interval, so continuous callbacks receive a result about
     * every two seconds.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
        mOption.setInterval(2000);//设置定位间隔为2秒
        return mOption;
    }

    private LocationManager() {

    }

    /**
     * Double-checked locking; the volatile instance field makes a fully built object visible to
     * other threads.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            synchronized (LocationManager.class) {
                if (instance == null) {
                    instance = new LocationManager();
                }
            }
        }
        return instance;
    }

    public void startLocation(Activity activity) {
        startLocation(activity, null, true, null);
    }

    public void startLocation(Activity activity, AMapLocationClientOption locationOption) {
        startLocation(activity, locationOption, true, null);
    }

    public void startLocation(Activity activity, boolean oneShotLocation) {
        startLocation(activity, null, oneShotLocation, null);
    }

    public void startLocation(Activity activity, LocationCallback locationCallback) {
        startLocation(activity, null, true, locationCallback);
    }

    public void startLocation(Activity activity, AMapLocationClientOption locationOption, boolean oneShotLocation) {
        startLocation(activity, locationOption, oneShotLocation, null);
    }

    public void startLocation(Activity activity, boolean oneShotLocation, LocationCallback locationCallback) {
        startLocation(activity, null, oneShotLocation, locationCallback);
    }

    public void startLocation(Activity activity, AMapLocationClientOption locationOption, boolean oneShotLocation, LocationCallback locationCallback) {
        // The option is applied only when the client is created, so an option passed after the
        // first start is ignored until release.
        if (mLocationClient == null) {
            initLocation(activity, locationOption);
        }
        // Registered before the client check so the caller also hears about a failure;
        // re-registering an existing callback keeps its original one-shot flag.
        if (locationCallback != null) {
            registerLocationListener(locationCallback, oneShotLocation);
        }
        // 定位客户端建立失败（如尚未同意隐私政策）时报告失败
        if (mLocationClient == null) {
            locationComplete(null, -1, "定位失败");
            return;
        }
        if (isLocationing) {
            return;
        }
        // Checks only fine location, while the request below asks for fine and coarse together.
        boolean permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!permissionState) {
            requestPermission(activity);
            return;
        }
        mLocationClient.startLocation();
        isLocationing = true;
    }

    /**
     * A null activity reports the permission error code at once; otherwise a single prompt is
     * issued, and its result either starts the client or reports the error.
     */
    private void requestPermission(Activity activity) {
        if (activity == null) {
            locationComplete(null, AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
            return;
        }
        if (isRequestPermissioning) {
            return;
        }
        RxPermissions rxPermissions = new RxPermissions(activity);
        // The granted value is true only when all requested permissions are allowed.
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(granted -> {
            if (granted) {
                //申请的权限全部允许
                mLocationClient.startLocation();
                isLocationing = true;
            } else {
                //只要有一个权限被拒绝，就会执行
                locationComplete(null, AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
            }
            isRequestPermissioning = false;
        });
        // Marks a prompt in flight so further calls without permission return quietly; the result
        // handler clears it.
        isRequestPermissioning = true;
    }

    /**
     * Does nothing unless the client was started, so repeated calls are harmless.
     */
    public void stopLocation() {
        if (!isLocationing) {
            return;
        }
        mLocationClient.stopLocation();
        isLocationing = false;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        String errorMsg;
        // A null result is reported as code -1 with the generic failure text.
        if (aMapLocation != null) {
            int errorCode = aMapLocation.getErrorCode();
            if (errorCode == AMapLocation.LOCATION_SUCCESS) {
                // onLocationChanged回调表明定位成功，根据定位信息可以获取当次定位的信息
                LocationInfo locationInfo = new LocationInfo();
                locationInfo.setProvince(aMapLocation.getProvince());
                locationInfo.setCity(aMapLocation.getCity());
                locationInfo.setCityCode(aMapLocation.getCityCode());
                locationInfo.setLatitude(aMapLocation.getLatitude());
                locationInfo.setLongitude(aMapLocation.getLongitude());
                locationInfo.setDistrict(aMapLocation.getDistrict());
                locationInfo.setAdCode(aMapLocation.getAdCode());
                locationInfo.setAddress(aMapLocation.getAddress());
                locationInfo.setPositionName(aMapLocation.getPoiName());
                locationInfo.setStreet(aMapLocation.getStreet());
                locationInfo.setAoiName(aMapLocation.getAoiName());
                locationComplete(locationInfo, 0, "");
                return;
            }
            errorMsg = aMapLocation.getErrorInfo();
        } else {
            errorMsg = "定位失败";
        }
        //定位失败
        locationComplete(null, aMapLocation == null ? -1 : aMapLocation.getErrorCode(), errorMsg);
    }

    private void locationComplete(LocationInfo locationInfo, int errorCode, String errorMsg) {
        // Callbacks are notified before pruning, so each one-shot callback receives exactly this
        // result. Example: with {A:true, B:false}, both get the result, A is removed, B stays and
        // the client keeps running; with only A, the map empties and the client stops.
        boolean isSuccess = locationInfo != null;
        if (isSuccess) {
            //定位成功
            notifySuccess(locationInfo);
            mLatitude = locationInfo.getLatitude();
            mLongitude = locationInfo.getLongitude();
        } else {
            //定位失败
            notifyFailed(errorCode, errorMsg);
        }
        Iterator<Map.Entry<LocationCallback, Boolean>> iterator = mLocationListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<LocationCallback, Boolean> item = iterator.next();
            if (item.getValue()) {
                iterator.remove();
            }
        }
        if (mLocationListeners.isEmpty()) {
            stopLocation();
        }
    }

    private void notifySuccess(LocationInfo locationInfo) {
        Set<LocationCallback> locationListeners = mLocationListeners.keySet();
        for (LocationCallback item : locationListeners) {
            item.onSuccess(locationInfo);
        }
    }

    private void notifyFailed(int errorCode, String errorMsg) {
        Set<LocationCallback> locationListeners = mLocationListeners.keySet();
        for (LocationCallback item : locationListeners) {
            item.onFailed(errorCode, errorMsg);
        }
    }

    /**
     * Returns this so registrations can be chained.
     */
    public LocationManager registerLocationListener(LocationCallback locationCallback, boolean oneShotLocation) {
        if (!mLocationListeners.containsKey(locationCallback)) {
            mLocationListeners.put(locationCallback, oneShotLocation);
        }
        return this;
    }

    public LocationManager unregisterLocationListener(LocationCallback locationCallback) {
        mLocationListeners.remove(locationCallback);
        // Removing the last callback stops the client, as the pruning in locationComplete does.
        if (mLocationListeners.isEmpty()) {
            stopLocation();
        }
        return this;
    }

    /**
     * Destroys and nulls the client and clears all callbacks; a later startLocation builds a fresh
     * client with the option it is given.
     */
    public void release() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
            isLocationing = false;
        }
        if (!mLocationListeners.isEmpty()) {
            mLocationListeners.clear();
        }
    }

}
