/*
 * Calls page methods on the main screen's bridge as the page would, and checks the effect on the
 * activity, its window, WebView storage or the JavaScript evaluated back. start() builds a fresh
 * MainActivity through AppTestSupport and rebinds page to its WebView, so tests that call it twice
 * see a new screen. lastJs() reads the script most recently evaluated in that WebView. The last
 * test needs no screen and checks ChannleEnum and JSObject lookups directly.
 */
package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.bridge;
import static com.valnotro.cloud.AppTestSupport.fromPage;
import static com.valnotro.cloud.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;

import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloud.enums.ChannleEnum;
import com.valnotro.cloudlib.bean.JSObject;
import com.valnotro.cloudlib.jsInterface.WebContrl;
import com.valnotro.cloudlib.utils.SharePreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebViewDatabase;

import java.io.File;

/** The page's calls on the main screen: J2, J14, J16, J20–J22, J24, J28; J39 and JSObject's defaults. */
@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    /**
     * Base64 image data, passed first on its own and then behind a data URL prefix.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private MainActivity activity;
    private WebContrl page;

    private void start() {
        activity = startApp().get();
        page = bridge(activity.webView, "jscallback");
    }

    private String lastJs() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void logoSavedByThePageShowsOnTheNextStart() throws Exception {
        start();
        File logo = new File(activity.getCacheDir(), "Download/ync_app_logo.png");
        fromPage(() -> page.setLogoPic(PNG));
        // Bare Base64 without the data: prefix is not saved, and no logo is shown.
        assertFalse(logo.exists());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.logo_parent)).getChildCount());

        fromPage(() -> page.setLogoPic("data:image/png;base64," + PNG));
        assertTrue(logo.exists());
        // A second start reads the saved file and puts an ImageView into logo_parent.
        start();
        assertTrue(((ViewGroup) activity.findViewById(R.id.logo_parent)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void orientationFollowsThePage() throws Exception {
        start();
        fromPage(() -> page.setOrientation("0"));
        // 0 and 1 are the platform's landscape and portrait orientation values.
        assertEquals(0, activity.getRequestedOrientation());
        fromPage(() -> page.setOrientation("1"));
        assertEquals(1, activity.getRequestedOrientation());
        fromPage(() -> page.setOrientation("2"));
        fromPage(() -> page.setOrientation("landscape"));
        // Neither 2 nor landscape changes the setting, which stays at portrait.
        assertEquals(1, activity.getRequestedOrientation());
    }

    @Test
    public void pageClearsCookiesFormAndAuthData() throws Exception {
        start();
        CookieManager cookies = CookieManager.getInstance();
        WebViewDatabase db = WebViewDatabase.getInstance(activity);
        for (boolean all : new boolean[] {false, true}) {
            cookies.setCookie("https://h.example", "a=b");
            db.setHttpAuthUsernamePassword("h.example", "realm", "u", "p");
            ((ShadowWebViewDatabase) Shadow.extract(db)).resetClearFormData();
            AppTestSupport.withWebViewProvider(() -> fromPage(() -> {
                if (all) page.clearAllWebViewCache(); else page.clearWebViewCache();
            }));
            assertNull(cookies.getCookie("https://h.example"));
            assertFalse(db.hasHttpAuthUsernamePassword());
            assertTrue(((ShadowWebViewDatabase) Shadow.extract(db)).wasClearFormDataCalled());
        }
    }

    @Test
    public void rootAndProxyChecksAnswerThePage() throws Exception {
        start();
        fromPage(() -> page.rootCheck());
        assertEquals("rootCallback('false')", lastJs());

        fromPage(() -> page.checkProxy());
        // With no proxy properties set, the check answers false.
        assertEquals("proxyCallback('false')", lastJs());
        // The proxy check follows the JVM proxy properties; setting them makes it answer true.
        System.setProperty("http.proxyHost", "10.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        try {
            fromPage(() -> page.checkProxy());
        } finally {
            // Cleared in finally so that later tests do not see a proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals("proxyCallback('true')", lastJs());
    }

    @Test
    public void pageFinishesTheScreen() throws Exception {
        start();
        fromPage(() -> page.finishActivity());
        assertTrue(activity.isFinishing());
        start();
        fromPage(() -> page.backToConsoleMain());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusBarTakesThePageColour() throws Exception {
        start();
        fromPage(() -> page.setStatusbarColor("{\"color\":\"#112233\",\"isDark\":\"true\"}"));
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getStatusBarColor());
        // isDark true sets the light status bar flag, which draws dark icons on the bar.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // a colour that cannot be read leaves the bar as it is
        fromPage(() -> page.setStatusbarColor("{\"isDark\":\"true\"}"));
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void nativeCacheStringsKeepWhatThePageStores() throws Exception {
        start();
        fromPage(() -> page.setNativeCacheString("k", "v"));
        assertEquals("v", fromPage(() -> page.getNativeCacheString("k")));
        // A missing key reads as empty, or as the default that is passed in.
        assertEquals("", fromPage(() -> page.getNativeCacheString("missing")));
        assertEquals("d", fromPage(() -> page.getNativeCacheString("missing", "d")));
        // the page's values stay apart from the app's own: the stored home url (where appLogin posts) is kept
        fromPage(() -> page.setNativeCacheString("main_home_url_key", "https://other.example"));
        assertEquals("https://other.example", fromPage(() -> page.getNativeCacheString("main_home_url_key")));
        // The app's own preference under that key still holds nothing.
        assertEquals("", SharePreUtil.getString(activity, "main_home_url_key", ""));
    }

    @Test
    public void channelNamesAndJsObjectDefaults() throws Exception {
        assertEquals("华为应用市场", ChannleEnum.getNameByCode("huawei", "d"));
        // A null code falls back to the given default.
        assertEquals("d", ChannleEnum.getNameByCode(null, "d"));

        JSObject o = new JSObject("{\"nul\":null,\"num\":\"12\",\"word\":\"abc\",\"arr\":[1],\"t\":\"true\"}");
        assertNull(o.getString("missing"));
        // A key present with a null value counts as missing and takes the default.
        assertEquals("d", o.getString("nul", "d"));
        assertEquals(Integer.valueOf(12), o.getInteger("num"));
        // Text that is not a number gives the default, 7, while a numeric string such as 12 is
        // parsed.
        assertEquals(Integer.valueOf(7), o.getInteger("word", 7));
        assertEquals(Boolean.TRUE, o.getBool("t"));
        // Non-boolean text gives the default false; getBool reads "true" as TRUE and a missing key
        // as null.
        assertEquals(Boolean.FALSE, o.getBoolean("word", false));
        assertNull(o.getBool("missing"));
        // An array is not read as an object, so getJSObject returns null, just as it does for a
        // missing key.
        assertNull(o.getJSObject("arr"));
        assertNull(o.getJSObject("missing"));
    }
}
