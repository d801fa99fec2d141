package com.valnotro.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.valnotro.cloud.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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
}
