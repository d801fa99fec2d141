/*
 * Groups the runtime permissions each feature requests: location as one shared array, and camera
 * and recording as a new array built on each call.
 */
package com.valnotro.cloudlib.bean;

import android.Manifest;

/**
 * 各功能要申请的权限
 */
public class AppPermissions {

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public static String[] getCameraPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * 录音及保存录音文件
     */
    public static String[] getRecordPermissions() {
        return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
