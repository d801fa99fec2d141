/*
 * Tests location twice. First it goes through MainActivity's page bridge, where startLocation,
 * getLocationInfo and getLocationPermission answer by evaluating updateLocationInfo or
 * updateLocationPermission in the WebView. Then it tests the LocationManager singleton directly.
 * Fixes are built by fix() and handed to the manager's onLocationChanged, and permission prompts
 * are answered with answerPermissionRequest. The manager is one instance for the whole run, so
 * release() after each test keeps state from leaking between tests. assertStopped proves the
 * manager is idle: a fresh start without permission reports error 12.
 */
package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.answerPermissionRequest;
import static com.valnotro.cloud.AppTestSupport.bridge;
import static com.valnotro.cloud.AppTestSupport.fromPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.jsInterface.WebContrl;
import com.valnotro.cloudlib.listener.location.LocationInfo;
import com.valnotro.cloudlib.listener.location.LocationManager;
import com.valnotro.cloudlib.service.ForegroundCoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** J26: the page's location calls (jscallback in MainActivity), then LocationManager's rules. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private MainActivity main;
    private WebContrl js;
    private ShadowWebView page;
    /**
     * getInstance hands back one shared manager, so anything set on it survives into later tests
     * unless released.
     */
    private final LocationManager manager = LocationManager.getInstance();

    @Before
    public void startApp() {
        main = AppTestSupport.startApp().get();
        js = bridge(main.webView, "jscallback");
        page = shadowOf(main.webView);
    }

    @After
    public void release() {
        manager.release(); // as MainH5Activity.onDestroy does; the manager outlives the test's app
    }

    /** A fix as the AMap SDK hands it to its listener; error 0 is a success. */
    private static AMapLocation fix(int error, double longitude, double latitude) {
        AMapLocation location = new AMapLocation("lbs");
        location.setErrorCode(error);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        // Province and city are filled in so that a successful fix carries place names into the
        // JSON the page receives.
        location.setProvince("浙江省");
        location.setCity("杭州市");
        return location;
    }

    /**
     * Grants or denies fine and coarse location together on the application object.
     */
    private static void grant(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        }
    }

    @Test
    public void startLocationRunsTheForegroundServiceUntilStopLocation() throws Exception {
        fromPage(js::startLocation);
        // After permission is granted, startLocation opens the battery-optimisation exemption
        // screen for this package and starts ForegroundCoreService.
        answerPermissionRequest(main, true);
        Intent battery = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.valnotro.cloud", battery.getDataString());
        Intent started;
        do { // the AMap SDK starts its own service too
            started = shadowOf(main).getNextStartedService();
        } while (!ForegroundCoreService.class.getName().equals(started.getComponent().getClassName()));
        // The service is built from the recorded start intent and taken through create and one
        // start command. That is what produces the foreground notification read below.
        ForegroundCoreService service = Robolectric.buildService(ForegroundCoreService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Valnotro Cloud 正在运行中...", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        fromPage(js::stopLocation);
        // stopLocation stops that same service, which is matched by its class name.
        assertEquals(ForegroundCoreService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        fromPage(js::openLocationSetting);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void getLocationInfoAndPermissionAnswerThePage() throws Exception {
        grant(true);
        fromPage(js::getLocationInfo);
        manager.onLocationChanged(fix(0, 120.15, 30.25)); // the listener MainH5Activity's client reports to
        // The answer is posted to the main looper, so the looper is idled before the last
        // evaluated script is read.
        ShadowLooper.idleMainLooper();
        String answer = page.getLastEvaluatedJavascript();
        // A success takes the form updateLocationInfo('<json>','0'): the JSON inside single
        // quotes, then code 0.
        assertTrue(answer, answer.startsWith("updateLocationInfo('{") && answer.endsWith("}','0')"));
        // Cutting off the fixed prefix and suffix leaves only the JSON. For example,
        // updateLocationInfo('{…}','0') becomes {…}.
        JSONObject info = JSON.parseObject(answer.substring("updateLocationInfo('".length(), answer.length() - "','0')".length()));
        assertEquals("杭州市", info.getString("city"));
        assertEquals(120.15, info.getDoubleValue("longitude"), 0);
        assertEquals(30.25, info.getDoubleValue("latitude"), 0);

        fromPage(js::getLocationInfo);
        manager.onLocationChanged(fix(AMapLocation.ERROR_CODE_FAILURE_CONNECTION, 0, 0));
        ShadowLooper.idleMainLooper();
        // A fix carrying an error code answers with empty info and code '3'.
        assertEquals("updateLocationInfo('','3')", page.getLastEvaluatedJavascript());

        grant(false);
        fromPage(js::getLocationInfo);
        answerPermissionRequest(main, false);
        // With permission refused, getLocationInfo answers code '1' straight away, with no looper
        // idling needed.
        assertEquals("updateLocationInfo('','1')", page.getLastEvaluatedJavascript());

        fromPage(js::getLocationPermission);
        answerPermissionRequest(main, false);
        // A refused getLocationPermission answers '2'. With permission granted, it waits for a
        // fix: an error fix answers '1' and a good fix answers '0'.
        assertEquals("updateLocationPermission('2')", page.getLastEvaluatedJavascript());

        grant(true);
        fromPage(js::getLocationPermission);
        manager.onLocationChanged(fix(AMapLocation.ERROR_CODE_FAILURE_CONNECTION, 0, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("updateLocationPermission('1')", page.getLastEvaluatedJavascript());

        fromPage(js::getLocationPermission);
        manager.onLocationChanged(fix(0, 120.15, 30.25));
        // runOneTask runs only the first queued task. Seeing '0' here shows the permission answer
        // is posted ahead of the location info that the same good fix also produces. Idling the
        // looper afterwards brings that info out.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("updateLocationPermission('0')", page.getLastEvaluatedJavascript());
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastEvaluatedJavascript().startsWith("updateLocationInfo('{"));
    }

    /** Records what a callback of LocationManager was told. */
    private static class Recorder implements LocationManager.LocationCallback {
        /**
         * Each callback is appended in order and ended by a space, so one string compare checks
         * both the values and their order. For example, "1.0,2.0 4 " is a success followed by
         * error 4.
         */
        final StringBuilder told = new StringBuilder();

        @Override
        public void onSuccess(LocationInfo info) {
            told.append(info.getLongitude()).append(',').append(info.getLatitude()).append(' ');
        }

        @Override
        public void onFailed(int errorCode, String errorMsg) {
            told.append(errorCode).append(' ');
        }
    }

    /** Whether the manager has stopped: a new start without permission then asks for it and reports 12. */
    private void assertStopped() {
        grant(false);
        Recorder probe = new Recorder();
        manager.startLocation(main, true, probe);
        answerPermissionRequest(main, false);
        // A refusal reports error 12 to the probe, so its text is exactly "12 ".
        assertEquals("12 ", probe.told.toString());
    }

    @Test
    public void oneShotAndContinuousCallbacksStopWhenNoneAreLeft() {
        grant(true);
        Recorder once = new Recorder();
        Recorder always = new Recorder();
        manager.startLocation(main, true, once);
        // true registers a one-shot callback and false a continuous one, as the calls below show.
        manager.startLocation(main, false, always);
        manager.onLocationChanged(fix(0, 1, 2));
        manager.onLocationChanged(fix(AMapLocation.ERROR_CODE_FAILURE_CONNECTION, 0, 0));
        manager.onLocationChanged(fix(0, 3, 4));
        assertEquals("1.0,2.0 ", once.told.toString());
        // The one-shot callback hears only the first success. The continuous one hears all three:
        // 1.0,2.0, then error 4 for the connection failure, then 3.0,4.0.
        assertEquals("1.0,2.0 4 3.0,4.0 ", always.told.toString());
        // The static mLatitude holds the latitude of the last good fix, 4.0, not the error fix's
        // 0.
        assertEquals(4.0, LocationManager.mLatitude, 0);
        // The one-shot callback is already gone, so removing the continuous one leaves none, and
        // the manager is expected to be stopped.
        manager.unregisterLocationListener(always);
        assertStopped();
    }

    @Test
    public void errorTwelveWithoutPermissionAndReleaseStartsAfresh() {
        grant(false);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        manager.startLocation(main, true, first);
        manager.startLocation(main, true, second); // joins the pending permission request
        answerPermissionRequest(main, false);
        // The single refusal reports error 12 to both waiting callbacks.
        assertEquals("12 ", first.told.toString());
        assertEquals("12 ", second.told.toString());

        grant(true);
        Recorder dropped = new Recorder();
        manager.startLocation(main, false, dropped);
        manager.release(); // the screen goes while locating
        assertStopped();
        // release drops the pending callback without telling it anything.
        assertEquals("", dropped.told.toString());

        // AMap builds no client before the user's privacy consent: the callback is told it failed
        manager.release();
        // Privacy consent is withdrawn only inside the try. The finally restores it so later
        // starts in the run still get a client.
        AMapLocationClient.updatePrivacyAgree(main, false);
        try {
            Recorder refused = new Recorder();
            manager.startLocation(main, true, refused);
            // The failure arrives at once as error -1, without waiting for any fix.
            assertEquals("-1 ", refused.told.toString());
        } finally {
            AMapLocationClient.updatePrivacyAgree(main, true);
        }
    }
}
