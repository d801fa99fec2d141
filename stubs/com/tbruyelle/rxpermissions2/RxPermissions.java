// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which the registries here do not
// serve: asks for runtime permissions through PermissionX and hands the outcome on as an RxJava
// Observable (true when all of them are granted).
package com.tbruyelle.rxpermissions2;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;

import io.reactivex.Observable;

public class RxPermissions {
    private final FragmentActivity activity;

    /**
     * The activity must be a FragmentActivity (PermissionX asks through a fragment).
     */
    public RxPermissions(Activity activity) {
        this.activity = (FragmentActivity) activity;
    }

    /**
     * The request is made on subscription, which has to be on the main thread.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> PermissionX.init(activity)
                .permissions(permissions)
                .request((allGranted, grantedList, deniedList) -> {
                    emitter.onNext(allGranted);
                    emitter.onComplete();
                }));
    }
}
