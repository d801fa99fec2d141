/*
 * Checks the library's web screen, MainH5Activity, as a host app sees it after initX5. It covers
 * opening the screen by URL with a title and speech text, the quit button and status listener, the
 * bundled local page, and clearing WebView data. Each test builds a plain Activity as the host and
 * replays the intent it started into a new MainH5Activity, because Robolectric records launches
 * instead of performing them.
 */
package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.bridge;
import static com.valnotro.cloud.AppTestSupport.fromPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import com.valnotro.cloudlib.R;
import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.base.ValnotroHandler;
import com.valnotro.cloudlib.jsInterface.SpeechContrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

/** J4: a host app opens the library's web screen (SDK mode), and clears what it names. */
@RunWith(RobolectricTestRunner.class)
public class SdkModeTest {

    @Test
    public void hostOpensTheWebScreenWithTitleAndSpeechText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ValnotroHandler.initX5(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean destroyed = new AtomicBoolean();
        // The status listener is held by ValnotroHandler itself, so the test sets it back to null
        // at the end.
        ValnotroHandler.setStatusListner(() -> destroyed.set(true));
        ValnotroHandler.startValnotroWebview(host, "https://sdk.example/h5#/home/main", "报销", "查天气");
        ActivityController<MainH5Activity> controller = Robolectric.buildActivity(MainH5Activity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        MainH5Activity screen = controller.get();
        assertEquals("https://sdk.example/h5#/home/main", shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_activity_back).getVisibility());
        assertEquals("报销", ((TextView) screen.findViewById(R.id.title_sdk_name)).getText().toString());
        // SDK mode appends its own marker to the WebView's user agent.
        assertTrue(screen.webView.getSettings().getUserAgentString().endsWith(" YNC_android_sdk"));
        SpeechContrl speech = bridge(screen.webView, "speechInterface");
        // The speech text is handed out once: the first read returns it and the next read returns
        // an empty string.
        assertEquals("查天气", fromPage(() -> speech.getInitSpeechIntent()));
        assertEquals("", fromPage(() -> speech.getInitSpeechIntent()));

        // Quit only finishes the screen. The listener fires on destroy, which the controller has
        // to drive explicitly.
        screen.findViewById(R.id.ib_activity_quit).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(destroyed.get());
        controller.pause().stop().destroy();
        assertTrue(destroyed.get());
        ValnotroHandler.setStatusListner(null);

        // startLocalWeb opens the same screen on the bundled test.html asset instead of a remote
        // URL.
        ValnotroHandler.startLocalWeb(host);
        MainH5Activity local = Robolectric.buildActivity(MainH5Activity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/test.html", shadowOf(local.webView).getLastLoadedUrl());
    }

    @Test
    public void hostClearsWhatItNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ValnotroHandler.initX5(app);
        CookieManager cookies = CookieManager.getInstance();
        WebViewDatabase db = WebViewDatabase.getInstance(app);
        // The loop runs clearData on the first pass and clearAllWebViewCache on the second, each
        // time on freshly set data. Both remove stored HTTP auth credentials, but only the full
        // clear removes cookies.
        for (int i = 0; i < 2; i++) {
            cookies.setCookie("https://h.example", "a=b");
            db.setHttpAuthUsernamePassword("h.example", "realm", "u", "p");
            boolean all = i == 1;
            AppTestSupport.withWebViewProvider(() -> {
                if (all) ValnotroHandler.clearAllWebViewCache(app); else ValnotroHandler.clearData(app);
            });
            assertFalse(db.hasHttpAuthUsernamePassword());
            assertEquals(all ? null : "a=b", cookies.getCookie("https://h.example"));
        }
        cookies.setCookie("https://h.example", "a=b");
        // removeAllCookies takes no context and leaves no cookie for the host.
        ValnotroHandler.removeAllCookies();
        assertNull(cookies.getCookie("https://h.example"));
    }
}
