/*
 * Tests MainActivity's WebView navigation through its BridgeWebViewClient. The tests call the
 * client's callbacks by hand, while ShadowWebView records loads, goBack calls, reloads and
 * evaluated script. Three helpers set up each case: open() sets the hit-test result so the client
 * can tell a tapped link from a load with no tap, errorPageFor() replays a start and finish of the
 * current page before reporting an error, and pressBack() sends a full back press and drains the
 * main looper. The cases cover the test screens and their result 501, where each kind of link
 * goes, the client's record of visited URLs, the double-back exit and the title bar's back, and
 * when a load error shows the error layout.
 */
package com.valnotro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnotro.cloud.activity.AppJsBridgeActivity;
import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.activity.DidiActivity;
import com.valnotro.cloudlib.activity.JsBridgeActivity;
import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.config.BridgeWebViewClient;
import com.valnotro.cloudlib.utils.SharePreUtil;
import com.valnotro.cloudlib.view.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** The test screen, links, the back key and the error page (J3, J5, J6, J7) and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * This toast comes from the first back press on a home route; a second press within the window
     * then finishes the activity.
     */
    private static final String EXIT = "再次返回将退出程序";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;
    private BridgeWebViewClient client;

    private void start() {
        activity = AppTestSupport.startApp().get();
        webView = activity.webView;
        shadow = shadowOf(webView);
        // The cast expects a BridgeWebViewClient, and the tests read its mUrls and
        // mUrlBeforeRedirect fields directly.
        client = (BridgeWebViewClient) shadow.getWebViewClient();
    }

    /**
     * Builds a main-frame GET request with a gesture, where only getUrl varies.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** The WebView asks about a load: from a tapped link (hit type 7) or from none (0). */
    private boolean open(String url, boolean tapped) {
        // Hit type 7 is WebView.HitTestResult.SRC_ANCHOR_TYPE; the client reads it to tell a
        // tapped link from a load with no tap.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(tapped ? 7 : 0, url));
        return client.shouldOverrideUrlLoading(webView, request(url));
    }

    /**
     * Each call takes one intent off the queue and returns null when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void pressBack(Activity screen) {
        // Sends the down-up pair a real key press delivers. Idling the main looper afterwards runs
        // anything the press posted, such as a toast.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** After a clean load of the current page, whether this error turns the error page on. */
    private boolean errorPageFor(String url, int code, String description) {
        // Replays a start and finish of the current URL before the error, so every case in a
        // series begins from the same load.
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
        client.onReceivedError(webView, request(url), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        });
        // Both must hold: the error layout is visible and the WebView is INVISIBLE, not GONE.
        return activity.getErrorLayout().getVisibility() == View.VISIBLE && webView.getVisibility() == View.INVISIBLE;
    }

    @Test
    public void testScreenOpensThePagesAndAnswers501() {
        // setup() runs create, start and resume, so the screen's views exist and can be clicked.
        Activity screen = Robolectric.buildActivity(AppJsBridgeActivity.class).setup().get();
        screen.findViewById(R.id.xunfeiTest).performClick();
        assertEquals("file:///android_asset/xunfei.html",
                shadowOf(screen).getNextStartedActivity().getStringExtra("main_home_url_key"));
        screen.findViewById(R.id.h5TextPage).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        screen.findViewById(R.id.activity_back).performClick();
        // The screen's own back button finishes it with result 501.
        assertEquals(501, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // the page it opened: back on the asset page leaves it (fromTestActivity)
        MainActivity page = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The MainActivity built from that intent loads the test asset page, and back there
        // finishes it instead of stepping back in the WebView.
        assertEquals("file:///android_asset/test.html", shadowOf(page.webView).getLastLoadedUrl());
        pressBack(page);
        assertTrue(page.isFinishing());

        // The library's JsBridgeActivity keeps the same rules: its button opens MainH5Activity,
        // and the system back key answers 501.
        Activity libScreen = Robolectric.buildActivity(JsBridgeActivity.class).setup().get();
        libScreen.findViewById(R.id.h5TextPage).performClick();
        assertEquals(MainH5Activity.class.getName(),
                shadowOf(libScreen).getNextStartedActivity().getComponent().getClassName());
        pressBack(libScreen);
        assertEquals(501, shadowOf(libScreen).getResultCode());
    }

    @Test
    public void linksOpenWhereTheyBelong() {
        start();
        // A tapped http link is taken over (true) and loaded by the app itself, so it becomes the
        // WebView's last loaded URL.
        assertTrue(open("https://a.example/list", true));
        assertEquals("https://a.example/list", shadow.getLastLoadedUrl());
        // A load with no tap is left to the WebView (false), and its URL is noted as the one
        // before a redirect.
        assertFalse(open("https://a.example/redirected", false));
        assertEquals("https://a.example/redirected", client.mUrlBeforeRedirect);
        assertTrue(open("https://now.heycars.cn/ride", true));
        // On this host the load carries a Referer header naming the host's own origin.
        assertEquals("https://now.heycars.cn/", shadow.getLastAdditionalHttpHeaders().get("Referer"));
        // Links on this host open DidiActivity with the URL in the didi_activity_url extra,
        // instead of loading in place.
        assertTrue(open("https://open.es.xiaojukeji.com/home", true));
        Intent didi = started();
        assertEquals(DidiActivity.class.getName(), didi.getComponent().getClassName());
        assertEquals("https://open.es.xiaojukeji.com/home", didi.getStringExtra("didi_activity_url"));
        // Each of these three non-web schemes goes out as ACTION_VIEW carrying the URL unchanged.
        for (String url : new String[] {"weixin://wap/pay?id=1", "alipays://platformapi/startApp?id=2", "market://x"}) {
            assertTrue(open(url, true));
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // An sms: link with a body becomes ACTION_SENDTO to smsto plus the number, with the body
        // in sms_body. A link with no body is still taken (true) but starts nothing.
        assertTrue(open("sms:10086?body=hi", true));
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        assertTrue(open("sms:10086", true));
        assertNull(started());
        // no app for the scheme: a toast for others, the WebView's own try for payments
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("market://x", true));
        ShadowLooper.idleMainLooper();
        assertEquals("手机还没有安装支持打开此网页的应用！", ShadowToast.getTextOfLatestToast());
        // The payment scheme with no handler is handed back to the WebView (false) instead of
        // toasting.
        assertFalse(open("weixin://wap/pay?id=1", true));
    }

    @Test
    public void visitedPagesAreRecordedOnceAndPoppedInPairs() {
        start();
        // Only the first of these three is expected to be kept: the upper-case repeat counts as
        // the same URL, and the asset page is not recorded.
        for (String url : new String[] {"https://a.example/1", "HTTPS://A.EXAMPLE/1", "file:///android_asset/test.html"}) {
            client.onPageStarted(webView, url, null);
        }
        open("https://a.example/r", false);
        // Starting the URL noted before a redirect clears mUrlBeforeRedirect, and that URL is not
        // added to mUrls.
        client.onPageStarted(webView, "https://a.example/r", null);
        assertNull(client.mUrlBeforeRedirect);
        client.onPageStarted(webView, "https://a.example/2", null);
        // The two entries are a.example/1 and a.example/2.
        assertEquals(2, client.mUrls.size());
        // popLastPageUrl removes the current entry and the one before it, then returns that
        // earlier one. The list ends up empty, which is why a.example/3 alone makes the size 1
        // below.
        assertEquals("https://a.example/1", client.popLastPageUrl());
        client.onPageStarted(webView, "https://a.example/3", null);
        // With only one entry there is no earlier page, so null comes back and the entry stays.
        assertNull(client.popLastPageUrl());
        assertEquals(1, client.mUrls.size());
    }

    @Test
    public void homePageBackTwiceLeaves() {
        start();
        // A URL on the #/home/main route counts as home: the first back only shows the warning,
        // and the second finishes the activity.
        webView.loadUrl("https://h.example/#/home/main");
        pressBack(activity);
        assertEquals(EXIT, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backRulesOffTheHomePage() {
        start();
        // The #/home route alone also raises the warning.
        webView.loadUrl("https://h.example/#/home");
        pressBack(activity);
        assertEquals(EXIT, ShadowToast.getTextOfLatestToast());
        webView.loadUrl("file:///android_asset/test.html");
        pressBack(activity);
        // Back on the asset page that follows does not finish the activity.
        assertFalse(activity.isFinishing());
        client.onPageStarted(webView, "https://h.example/#/home/a", null);
        client.onPageStarted(webView, "https://h.example/#/home/b", null);
        webView.loadUrl("https://h.example/#/home/b");
        pressBack(activity);
        // With two recorded hash routes, back loads the earlier recorded route itself instead of
        // calling goBack.
        assertEquals("https://h.example/#/home/a", shadow.getLastLoadedUrl());
        shadow.setCanGoBack(true);
        pressBack(activity);
        // With the record used up and canGoBack true, back calls goBack once.
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        pressBack(activity); // the exit rule, within 2 s of the first press
        assertTrue(activity.isFinishing());

        // the title bar's back
        shadow.setCanGoBack(true);
        String didi = "https://open.es.xiaojukeji.com/m/";
        String[] pages = {didi + "home", didi + "index#?hash_passport_login", "https://h.example/x"};
        for (int i = 0; i < pages.length; i++) {
            int before = shadow.getGoBackInvocations();
            webView.loadUrl(pages[i]);
            activity.findViewById(R.id.ib_activity_back).performClick();
            // The title bar's back calls goBack twice on the first page, three times on the
            // hash-login route, and once anywhere else.
            assertEquals(new int[] {2, 3, 1}[i], shadow.getGoBackInvocations() - before);
        }

        Intent fromIframe = new Intent(activity, MainH5Activity.class).putExtra("main_h5_from_iframe", true)
                .putExtra("main_home_url_key", "https://h.example/#/login");
        MainH5Activity iframe = Robolectric.buildActivity(MainH5Activity.class, fromIframe).setup().get();
        pressBack(iframe);
        // A MainH5Activity opened with main_h5_from_iframe finishes on back, even on a route that
        // is not home.
        assertTrue(iframe.isFinishing());
    }

    @Test
    public void failedLoadShowsErrorPageAndReloadNeedsNetwork() {
        start();
        webView.loadUrl("https://console-mobile.example/app");
        // A host-lookup failure under the page's own path shows the error page and hides the
        // document body with the script checked next.
        assertTrue(errorPageFor("https://console-mobile.example/app/a", WebViewClient.ERROR_HOST_LOOKUP, ""));
        assertEquals("document&&document.body&&(document.body.style.display='none')", shadow.getLastEvaluatedJavascript());
        client.onPageFinished(webView, webView.getUrl());
        // A later page finish leaves the error layout visible.
        assertEquals(View.VISIBLE, activity.getErrorLayout().getVisibility());

        activity.getReloadButton().performClick();
        assertEquals(1, shadow.getReloadInvocations());
        // With a network, reload calls WebView.reload once and shows the loading dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        // Once the default network is inactive, a second click does not reload; it toasts a
        // request to check the network instead.
        activity.getReloadButton().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals("请检查网络！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorPageOnlyForOwnHostsAndNetworkFailures() {
        start();
        // Stores a home URL whose host then counts as one of the app's own.
        SharePreUtil.putString(activity, "main_home_url_key", "https://home.example/app");
        String page = "https://console-mobile.example/app";
        webView.loadUrl(page);
        // Paths under fssc-mobile or ecs-cloudplatform-api count on any host.
        assertTrue(errorPageFor("https://x.example/fssc-mobile/a", WebViewClient.ERROR_CONNECT, ""));
        assertTrue(errorPageFor("https://x.example/ecs-cloudplatform-api/b", WebViewClient.ERROR_TIMEOUT, ""));
        assertTrue(errorPageFor("https://home.example/c", WebViewClient.ERROR_PROXY_AUTHENTICATION, ""));
        // A host-lookup failure for a script on an unrelated host leaves the page showing.
        assertFalse(errorPageFor("https://cdn.example/d.js", WebViewClient.ERROR_HOST_LOOKUP, ""));
        // An unknown error under the page's path counts only with a network-access-denied
        // description, while the same error on the page URL itself counts without one.
        assertFalse(errorPageFor(page + "/e", WebViewClient.ERROR_UNKNOWN, ""));
        assertTrue(errorPageFor(page + "/f", WebViewClient.ERROR_UNKNOWN, "net::ERR_NETWORK_ACCESS_DENIED"));
        assertTrue(errorPageFor(page, WebViewClient.ERROR_UNKNOWN, ""));
    }
}
