/*
 * Drives four partner-app jobs through the main screen's WebView bridge and checks what reaches
 * the page as evaluated or loaded JavaScript. start() runs before each test and keeps the
 * application, the main WebView, its Robolectric shadow and the jscallback bridge object in fields
 * that every test uses. WeChat is simulated from both sides. A content provider registered under
 * its SDK authority records the app's requests, and answerFromWeChat sends a response over the SDK
 * channel and runs the receiving entry activity. Biometric results come from Robolectric's prompt
 * shadow, and the Alipay test checks the 4001 answer that the page receives.
 */
package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.fromPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.cydarex.alipaycardsdk.OpenCard;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.base.ValnotroHandler;
import com.valnotro.cloudlib.jsInterface.WebContrl;
import com.valnotro.cloudlib.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J11, J15, J27, J37: WeChat invoice cards, push token, biometrics and Alipay invoices. */
@RunWith(RobolectricTestRunner.class)
public class PartnerAppsJobsTest {
    private Application app;
    private WebView webView;
    private ShadowWebView shadowWebView;
    /**
     * Bridge object that AppTestSupport.bridge returns for the name jscallback. The tests call its
     * methods as the page would, wrapped in fromPage.
     */
    private WebContrl page;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        MainActivity activity = AppTestSupport.startApp().get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
        page = AppTestSupport.bridge(webView, "jscallback");
    }

    @Test
    public void j11WeChatInvoiceCardsReachThePage() throws Exception {
        // With no com.tencent.mm package installed, the request ends in a toast.
        fromPage(() -> page.getEcswxCard());
        assertEquals("未检测到微信", ShadowToast.getTextOfLatestToast());

        // Installing a package named com.tencent.mm is all that changes between the first call and
        // the next one.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        List<String> asked = new ArrayList<>();
        // Registers the recording provider under the SDK's provider authority, so the app's card
        // request lands in asked.
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", new WeChatCards(asked));

        fromPage(() -> page.getEcswxCard());
        // Each recorded entry is the uri, a space, then the arguments joined by commas. The text
        // before the first comma is therefore the uri followed by the first argument.
        assertEquals("content://com.tencent.mm.sdk.comm.provider/chooseCardFromWX WX_APP_ID_PLACEHOLDER", asked.get(0).split(",")[0]);
        // Only checks that INVOICE appears somewhere among the query arguments.
        assertTrue(asked.get(0).contains("INVOICE"));
        // WeChat's card_id and encrypt_code come back to the page as cardId and encryptCode inside
        // invoiceList. openId is added alongside, and the whole object is passed to
        // PostWxInvoiceList as one JSON string.
        answerFromWeChat("[{\"card_id\":\"c1\",\"encrypt_code\":\"e1\"}]");
        assertEquals("PostWxInvoiceList('{\"invoiceList\":[{\"encryptCode\":\"e1\",\"cardId\":\"c1\"}],\"openId\":\"o1\"}')",
                shadowWebView.getLastEvaluatedJavascript());

        // With a JSON argument, its funName picks the callback and all of its keys are kept. So f
        // receives funName and n, followed by invoiceList and openId.
        fromPage(() -> page.getEcswxCard("{\"funName\":\"f\",\"n\":1}"));
        // A second provider query shows that this overload also goes through WeChat.
        assertEquals(2, asked.size());
        answerFromWeChat("[{\"card_id\":\"c2\",\"encrypt_code\":\"e2\"}]");
        assertEquals("f('{\"funName\":\"f\",\"n\":1,\"invoiceList\":[{\"encryptCode\":\"e2\",\"cardId\":\"c2\"}],\"openId\":\"o1\"}')",
                shadowWebView.getLastEvaluatedJavascript());

        // An empty card list must leave the page untouched, so the last evaluated script stays the
        // one recorded before the answer.
        fromPage(() -> page.getEcswxCard());
        String before = shadowWebView.getLastEvaluatedJavascript();
        answerFromWeChat("[]");
        assertEquals(before, shadowWebView.getLastEvaluatedJavascript());
    }

    /** WeChat answers through its SDK channel: an intent to this app's .wxapi.WXEntryActivity. */
    private void answerFromWeChat(String cardItemList) {
        // Builds the response as WeChat would send it: the card list as JSON text plus an open id,
        // flattened into the bundle by toBundle.
        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        resp.cardItemList = cardItemList;
        resp.openId = "o1";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=WX_APP_ID_PLACEHOLDER";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The sending context reports com.tencent.mm as its package name, so the send is made as
        // WeChat rather than as this app.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(weChat, args));
        // Robolectric records started activities instead of running them, so the test takes the
        // intent from the application's started list.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The intent names the app-package .wxapi.WXEntryActivity. The manifest must resolve it to
        // the library's WXEntryActivity, and a non-null targetActivity shows an activity alias
        // does this.
        assertEquals("com.valnotro.cloud.wxapi.WXEntryActivity", intent.getComponent().getClassName());
        assertEquals(WXEntryActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        // Setting up the entry activity with that intent hands it the response, and it finishes
        // itself at once.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(entry.isFinishing());
        // Idling the main looper runs the work the response posted, so the page script has been
        // evaluated before the caller checks it.
        ShadowLooper.idleMainLooper();
    }

    /** WeChat's card provider: records each request it is asked (uri and arguments). */
    private static class WeChatCards extends ContentProvider {
        private final List<String> asked;

        WeChatCards(List<String> asked) {
            this.asked = asked;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            // Stores the uri and the arguments as one string. Returning null gives the app no
            // cursor, so only the request itself is observed.
            asked.add(uri + " " + String.join(",", args));
            return null;
        }

        /**
         * The remaining operations are required overrides and give empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void j15PushTokenInAppModeOnly() throws Exception {
        // In the app's own mode, the page gets the platform and the push token stored in the
        // tpush_stand_in preferences, and registration has happened.
        fromPage(() -> page.getDeviceInfo());
        String token = app.getSharedPreferences("tpush_stand_in", Context.MODE_PRIVATE).getString("token", null);
        assertEquals("showDeviceInfoResult('android','" + token + "')", shadowWebView.getLastEvaluatedJavascript());
        assertTrue(pushRegistered());

        // initX5 switches the library to SDK mode before a second main screen starts.
        ValnotroHandler.initX5(app);
        MainActivity sdkScreen = AppTestSupport.startApp().get();
        WebView sdkWebView = sdkScreen.findViewById(R.id.webview);
        WebContrl sdkPage = AppTestSupport.bridge(sdkWebView, "jscallback");
        // In this mode unregisterPush leaves the registered flag set, and getDeviceInfo sends the
        // page nothing.
        fromPage(() -> sdkPage.unregisterPush());
        fromPage(() -> sdkPage.getDeviceInfo());
        assertTrue(pushRegistered());
        assertNull(shadowOf(sdkWebView).getLastEvaluatedJavascript());

        // initX5InYNAPP with YN_APP switches the app type back, after which unregisterPush on the
        // original page clears the flag.
        ValnotroHandler.initX5InYNAPP(app, ConfigConstant.APP_TYPE.YN_APP);
        fromPage(() -> page.unregisterPush());
        assertFalse(pushRegistered());
    }

    private boolean pushRegistered() {
        // Reads the registered flag, which is false when it was never written.
        return app.getSharedPreferences("tpush_stand_in", Context.MODE_PRIVATE).getBoolean("registered", false);
    }

    @Test
    public void j27BiometricPromptAnswersThePage() throws Exception {
        // The page is told that biometric authentication is available.
        assertTrue(fromPage(() -> page.biometricPromptSupport()));
        fromPage(() -> page.showBiometricPrompt());
        assertTrue(ShadowBiometricPrompt.getCurrentPrompt() != null);
        // the prompt takes the class of biometrics that biometricPromptSupport checked
        assertEquals(BiometricManager.Authenticators.BIOMETRIC_WEAK, ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        // A single failed attempt reports 101 to biometricPromptCallback without ending the
        // session, so the same prompt can still succeed with 100.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowLooper.idleMainLooper();
        assertEquals("biometricPromptCallback('101','识别失败')", shadowWebView.getLastEvaluatedJavascript());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals("biometricPromptCallback('100','识别成功')", shadowWebView.getLastEvaluatedJavascript());

        // A second prompt ends in an error. The error code and message are passed to the page
        // unchanged, here 7 with its message.
        fromPage(() -> page.showBiometricPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "尝试次数过多");
        ShadowLooper.idleMainLooper();
        assertEquals("biometricPromptCallback('7','尝试次数过多')", shadowWebView.getLastEvaluatedJavascript());

        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Once the shadowed manager can no longer authenticate, the same support check answers
        // false.
        assertFalse(fromPage(() -> page.biometricPromptSupport()));
    }

    @Test
    public void j37AlipayInvoicesAnswerThePage() throws Exception {
        // The Alipay card bridge is the object registered under the name native.
        OpenCard card = AppTestSupport.bridge(webView, "native");
        // the SDK answers 5000 (3s 内重复支付) within 3 s of its last run; Robolectric's clock starts near 0
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // With no Alipay app present, the answer arrives through loadUrl as a javascript: URL
        // rather than evaluateJavascript. It carries code 4001 and an empty token.
        fromPage(() -> card.PullAliCard("m1", "https://example.com/back"));
        assertEquals("javascript:PostAliInvoiceList('{\"code\":4001,\"status\":\"支付宝未安装或签名错误\",\"token\":\"\"}')",
                shadowWebView.getLastLoadedUrl());
    }
}
