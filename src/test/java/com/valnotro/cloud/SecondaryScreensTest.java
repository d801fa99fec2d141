/*
 * Tests the screens the main page opens through jscallback.ecsSetXcWebView: YkbWebviewActivity for
 * general or posted URLs, and DidiActivity for the DIDI_HOME URL. open sends JSON as the page
 * would and returns the intent Robolectric recorded, and launch replays that intent into a new,
 * fully set-up activity. visit and loaded simulate navigation by pushing a history entry and
 * calling the screen's WebViewClient.onPageStarted. pressBack sends a back key press and release,
 * then idles the looper. The tests then check the loaded URL, goBack counts, dialogs and whether
 * the screen finishes.
 */
package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.answerPermissionRequest;
import static com.valnotro.cloud.AppTestSupport.bridge;
import static com.valnotro.cloud.AppTestSupport.fromPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.permissionx.guolindev.dialog.RationaleDialog;
import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.activity.DidiActivity;
import com.valnotro.cloudlib.activity.YkbWebviewActivity;
import com.valnotro.cloudlib.jsInterface.WebContrl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** J17 (jscallback.ecsSetXcWebView), J18 (YkbWebviewActivity), J19 (DidiActivity): screens the page opens. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryScreensTest {
    /**
     * noBackUrls rules. contains holds alternatives separated by ||, equalse is one exact URL, and
     * endWith is a suffix. The second half of the Ykb test shows each kind closing the screen.
     */
    private static final String NO_BACK = "{\"contains\":\"/pay/||/done\",\"equalse\":\"https://h.example.com/exit\",\"endWith\":\"/home\"}";
    /**
     * A URL that sends ecsSetXcWebView to DidiActivity instead of YkbWebviewActivity.
     */
    private static final String DIDI_HOME = "https://open.es.xiaojukeji.com/webapp/home";
    /**
     * Main screen, started fresh before each test. Its webView carries the jscallback bridge.
     */
    private MainActivity main;

    @Before
    public void startApp() {
        main = AppTestSupport.startApp().get();
    }

    /** The page asks for a new screen; returns the intent the app started, null when none. */
    private Intent open(String json) throws Exception {
        WebContrl js = bridge(main.webView, "jscallback");
        fromPage(() -> js.ecsSetXcWebView(json));
        // getNextStartedActivity removes the intent it returns, so each call sees only the launch
        // it caused, or null.
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, so the screen has already
        // loaded its first URL.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The WebView goes to url (a link or redirect). */
    private static void visit(WebView web, String url) {
        web.loadUrl(url);
        loaded(web, url);
    }

    /** The WebView starts showing url: a history entry, and its client is told. */
    private static void loaded(WebView web, String url) {
        // The history entry is pushed before the client hears of the page, so history already
        // holds the URL when the screen reacts.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    private static void pressBack(Activity activity) {
        // A full press and release are sent, so a handler on either key event runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ecsSetXcWebViewOpensTheScreenThePageAsksFor() throws Exception {
        // A plain URL with a title and rules goes to YkbWebviewActivity. The URL, title and
        // noBackUrls (as JSON text) travel as extras, with no webview_method.
        Intent get = open("{\"slPostUrl\":\"https://h.example.com/list\",\"slWebvieTitle\":\"行程\",\"noBackUrls\":" + NO_BACK + "}");
        assertEquals(YkbWebviewActivity.class.getName(), get.getComponent().getClassName());
        assertEquals("https://h.example.com/list", get.getStringExtra("main_home_url_key"));
        assertEquals("行程", get.getStringExtra("webview_title"));
        assertEquals("/pay/||/done", new JSONObject(get.getStringExtra("noback_urls")).getString("contains"));
        assertNull(get.getStringExtra("webview_method"));

        // The DIDI_HOME URL goes to DidiActivity when slPostData is empty.
        Intent didi = open("{\"slPostUrl\":\"" + DIDI_HOME + "\",\"slPostData\":{}}");
        assertEquals(DidiActivity.class.getName(), didi.getComponent().getClassName());
        assertEquals(DIDI_HOME, didi.getStringExtra("didi_activity_url"));

        // A non-empty slPostData sends YkbWebviewActivity to the local 51ykb.html page instead of
        // the target URL.
        Intent post = open("{\"slPostUrl\":\"https://h.example.com/sso\",\"slPostData\":{\"token\":\"t1\"}}");
        assertEquals(YkbWebviewActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("file:///android_asset/51ykb.html", post.getStringExtra("main_home_url_key"));
        // the local page posts the form to slPostUrl once it has loaded
        WebView web = launch(YkbWebviewActivity.class, post).findViewById(R.id.ykbwebview);
        assertEquals("file:///android_asset/51ykb.html", shadowOf(web).getLastLoadedUrl());
        // my_post receives the target URL and the posted object only after the local page reports
        // finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/51ykb.html");
        assertEquals("my_post('https://h.example.com/sso',{\"token\":\"t1\"})", shadowOf(web).getLastEvaluatedJavascript());

        // A JSON without slPostUrl, or text that does not parse, starts no screen.
        assertNull(open("{\"slWebvieTitle\":\"no url\"}"));
        assertNull(open("{\"slPostUrl\":"));
    }

    @Test
    public void ykbScreenTitleButtonsAndBackKey() throws Exception {
        Intent intent = open("{\"slPostUrl\":\"https://h.example.com/list\",\"slWebvieTitle\":\"行程\",\"noBackUrls\":" + NO_BACK + "}");
        YkbWebviewActivity ykb = launch(YkbWebviewActivity.class, intent);
        WebView web = ykb.findViewById(R.id.ykbwebview);
        ShadowWebView shadow = shadowOf(web);
        TextView title = ykb.findViewById(R.id.ykbheadtitle);
        assertEquals("行程", title.getText().toString());
        // The screen blocks mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Once the JSON has given a title, the page's own title does not replace it.
        shadow.getWebChromeClient().onReceivedTitle(web, "页面标题");
        assertEquals("行程", title.getText().toString());

        // After two visits, back reloads the previously recorded URL rather than calling goBack.
        visit(web, "https://h.example.com/list");
        visit(web, "https://h.example.com/detail");
        pressBack(ykb); // the recorded page before
        assertEquals("https://h.example.com/list", shadow.getLastLoadedUrl());
        // The reload is reported as started, just as a real load would be.
        loaded(web, "https://h.example.com/list");
        // With no earlier page recorded, back falls through to WebView history, which is one
        // goBack.
        pressBack(ykb); // none recorded: WebView history
        assertEquals(1, shadow.getGoBackInvocations());
        // The header back button also calls goBack and does not finish the screen.
        ykb.findViewById(R.id.ykb_activity_back).performClick();
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(ykb.isFinishing());
        ykb.findViewById(R.id.ykb_activity_close).performClick();
        assertTrue(ykb.isFinishing());

        // the back key closes the screen on the noback urls; the title then comes from the page
        Intent untitled = open("{\"slPostUrl\":\"https://h.example.com/list\",\"noBackUrls\":" + NO_BACK + "}");
        // Each URL matches one rule: /a/done?x=1 contains /done, /exit equals the equalse URL, and
        // /m/home ends with /home. Back on any of them finishes the screen after a normal list
        // page.
        for (String url : new String[] {"https://h.example.com/a/done?x=1", "https://h.example.com/exit", "https://h.example.com/m/home"}) {
            YkbWebviewActivity screen = launch(YkbWebviewActivity.class, untitled);
            WebView page = screen.findViewById(R.id.ykbwebview);
            shadowOf(page).getWebChromeClient().onReceivedTitle(page, "页面标题");
            assertEquals("页面标题", ((TextView) screen.findViewById(R.id.ykbheadtitle)).getText().toString());
            visit(page, "https://h.example.com/list");
            visit(page, url);
            pressBack(screen);
            assertTrue(url, screen.isFinishing());
        }
    }

    @Test
    public void ykbPageGetsTheDeviceLocationAndShowsLoading() throws Exception {
        // Both location permissions are granted first, so no permission request stands between the
        // screen and a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // get_device_location=null marks the URL, and the null is what a fix replaces.
        String url = "https://h.example.com/car?a=1&get_device_location=null";
        YkbWebviewActivity ykb = launch(YkbWebviewActivity.class, open("{\"slPostUrl\":\"" + url + "\"}"));
        WebView web = ykb.findViewById(R.id.ykbwebview);
        // The loading dialog is already showing when the screen starts.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();

        // the fix reaches the screen's AMap listener as the SDK delivers it
        AMapLocationListener listener = field(field(ykb, "amapLocationUtil"), "locationListener");
        // A failed fix leaves the loaded URL unchanged but still hides the loading dialog.
        AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
        listener.onLocationChanged(failed);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(loading.isShowing());
        // A good fix replaces null with longitude,latitude. 120.15 and 30.25 give
        // get_device_location=120.15,30.25, and that URL is loaded.
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLongitude(120.15);
        fix.setLatitude(30.25);
        listener.onLocationChanged(fix);
        String located = "https://h.example.com/car?a=1&get_device_location=120.15,30.25";
        assertEquals(located, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, located);
        assertFalse(loading.isShowing());

        YkbWebviewActivity page = bridge(web, "ykbJsInterface");
        fromPage(page::showLoading);
        // showLoading from the page creates a new dialog rather than reusing the first one.
        assertNotSame(loading, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void didiScreenLoadingBackCloseAndPageLocation() throws Exception {
        DidiActivity didi = launch(DidiActivity.class, open("{\"slPostUrl\":\"" + DIDI_HOME + "\"}"));
        WebView web = didi.findViewById(R.id.didiwebview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(DIDI_HOME, shadow.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog stays up below progress 100, here at 60, and is dismissed at 100.
        shadow.getWebChromeClient().onProgressChanged(web, 60);
        assertTrue(loading.isShowing());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(loading.isShowing());

        // the page asks for the location: the reason, the permission, then the page's answer. (A device
        // knows the platform's permission groups, which the reason dialog shows; Robolectric does not.)
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "android.permission-group.LOCATION";
        group.labelRes = android.R.string.untitled;
        group.icon = android.R.drawable.ic_menu_mylocation;
        shadowOf(didi.getPackageManager()).addPermissionGroupInfo(group);
        AtomicReference<String> answer = new AtomicReference<>();
        shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://open.es.xiaojukeji.com",
                (origin, allow, retain) -> answer.set(origin + " " + allow));
        ShadowLooper.idleMainLooper();
        // The geolocation prompt is not answered right away. It waits for the rationale and then
        // the permission.
        assertNull(answer.get());
        ((RationaleDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        answerPermissionRequest(didi, true);
        // After the positive button and a granted permission, the page's callback receives the
        // origin and allow=true.
        assertEquals("https://open.es.xiaojukeji.com true", answer.get());

        // From an inner order page, back calls goBack once and keeps the screen open.
        loaded(web, DIDI_HOME);
        visit(web, "https://open.es.xiaojukeji.com/webapp/order");
        pressBack(didi);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(didi.isFinishing());
        didi.findViewById(R.id.didi_activity_back).performClick(); // back on the home page
        assertTrue(didi.isFinishing());

        // The back button also finishes the screen when the start URL is the passport login hash.
        DidiActivity login = launch(DidiActivity.class, open("{\"slPostUrl\":\"https://open.es.xiaojukeji.com/webapp/#?hash_passport_login\"}"));
        login.findViewById(R.id.didi_activity_back).performClick();
        assertTrue(login.isFinishing());
        DidiActivity other = launch(DidiActivity.class, open("{\"slPostUrl\":\"" + DIDI_HOME + "\"}"));
        // The close button has the id ykb_activity_close in this layout as well.
        other.findViewById(R.id.ykb_activity_close).performClick();
        assertTrue(other.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses, so the field
        // must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
