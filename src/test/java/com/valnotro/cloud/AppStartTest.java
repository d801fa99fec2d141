/*
 * Starts the app from its launcher intent and checks the first screen. The splash covers an
 * invisible WebView, then hides after a delay. The test page loads with the app's user-agent
 * suffix. Finishing the page pushes the version to JavaScript. A second start, with saved state
 * and a home URL extra, loads and stores that URL and times the splash to the millisecond.
 */
package com.valnotro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloud.base.CloudApplication;
import com.valnotro.cloudlib.utils.SharePreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;


/**
 * J1: the app starts from its manifest (CloudApplication, launcher MainActivity) as Android starts it.
 * Run alone it is the app's start in its host: it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsSplashThenLoadsTestPage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CloudApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, resume and the first layout, as when the launcher opens the
        // screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_bg).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Advances the main looper's clock 2 s, past the splash delay, and runs everything posted
        // up to then.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_bg).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/test.html", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" YNC_android_app"));

        // The shadow WebView only records loads, so the test itself fires onPageFinished with the
        // last URL. It then expects the version script to be evaluated.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals("window.jscallback.appVersion = '1.0.0'", shadow.getLastEvaluatedJavascript());

        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", loaded " + shadow.getLastLoadedUrl());
        // Dumps the visible view tree below the decor view, two more spaces per level.
        printVisible(activity.getWindow().getDecorView(), "  ");
    }

    @Test
    public void laterStartCarriesTheVersionAndKeepsTheHomeUrl() {
        Application app = RuntimeEnvironment.getApplication();
        // A first full start runs before the restored one. The home URL preference is expected to
        // be still empty afterwards.
        AppTestSupport.startApp();
        assertEquals("", SharePreUtil.getString(app, "main_home_url_key", ""));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("main_home_url_key", "https://home.example/app");
        long started = SystemClock.uptimeMillis();
        // Passing a Bundle to setup sends the activity through its saved-state path.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, launch).setup(new Bundle()).get();
        // This start expects the version appended to the user-agent suffix, unlike the fresh start
        // in the first test.
        assertTrue(restored.webView.getSettings().getUserAgentString().endsWith(" YNC_android_app_1.0.0"));
        assertEquals("https://home.example/app", shadowOf(restored.webView).getLastLoadedUrl());
        assertEquals("https://home.example/app", SharePreUtil.getString(app, "main_home_url_key", ""));
        View splash = restored.findViewById(R.id.splash_bg);
        // Idles to 999 ms after setup began, with the splash still shown. One more millisecond
        // hides it, so the splash lasts exactly 1000 ms on this path.
        ShadowLooper.idleMainLooper(started + 999 - SystemClock.uptimeMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());
    }

    private static void printVisible(View view, String indent) {
        // Any view that is not VISIBLE is skipped together with its whole subtree, so GONE and
        // INVISIBLE branches are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id print only their class name.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printVisible(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
