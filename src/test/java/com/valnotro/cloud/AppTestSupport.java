package com.valnotro.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.core.content.FileProvider;

import com.valnotro.cloud.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.lang.reflect.Proxy;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** What the tests share: the app's real start, and the page's side of the bridges. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts MainActivity from the launcher intent as Android does, and lets the splash pass. */
    public static ActivityController<MainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return controller;
    }

    /** The object the screen registered under name, as the page sees it. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView webView, String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /**
     * Runs a page's call as the WebView does: on its bridge thread, off the main thread. Then runs
     * what the call posted to the main thread. Returns the call's answer.
     */
    public static <T> T fromPage(PageCall<T> call) throws Exception {
        AtomicReference<T> answer = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                answer.set(call.run());
            } catch (Throwable t) {
                failure.set(t);
            }
        }, "JavaBridge");
        thread.start();
        thread.join(10000);
        if (failure.get() != null) {
            throw new AssertionError("page call failed", failure.get());
        }
        ShadowLooper.idleMainLooper();
        return answer.get();
    }

    /**
     * FileProvider keeps each authority's roots in a static cache for the whole run, while every test
     * has its own data folder: tests that share through it clear the cache first.
     */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public interface PageCall<T> {
        T run() throws Exception;
    }

    /** For calls that answer nothing. */
    public static void fromPage(VoidPageCall call) throws Exception {
        fromPage(() -> {
            call.run();
            return null;
        });
    }

    public interface VoidPageCall {
        void run() throws Exception;
    }

    /** The user answers the runtime permission dialog the activity opened last (all granted or all denied). */
    public static void answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // delivered as the system does, so the activity may ask again afterwards
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs call with a system WebView provider in place, as on a device (Robolectric has none):
     * WebIconDatabase.getInstance() and GeolocationPermissions.getInstance() ask it.
     */
    public static void withWebViewProvider(VoidPageCall call) throws Exception {
        WebIconDatabase icons = new WebIconDatabase() {
            public void open(String p) { }
            public void close() { }
            public void removeAllIcons() { }
            public void requestIconForPageUrl(String u, IconListener l) { }
            public void bulkRequestIconForPageUrl(ContentResolver c, String w, IconListener l) { }
            public void retainIconForPageUrl(String u) { }
            public void releaseIconForPageUrl(String u) { }
        };
        GeolocationPermissions geolocation = new GeolocationPermissions();
        Object provider = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) ->
                        method.getName().equals("getWebIconDatabase") ? icons
                                : method.getName().equals("getGeolocationPermissions") ? geolocation : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        try {
            call.run();
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }
}
