/*
 * Drives the page's speech bridge under Robolectric and checks, in order, every script the bridge
 * sends back to the WebView. PageScripts records each evaluated script without its "javascript: "
 * prefix. assertPage runs pending main-thread work, compares the recorded list with the expected
 * one and then clears it, so each assertion covers only the scripts since the last one. The
 * engines are per-process singletons made in setUp, so each test reaches the bridge's current
 * listener through getRecognizer or getWakeuper and feeds it callbacks directly. answerPermission
 * plays the user through the permission dialogs.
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

import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.VoiceWakeuper;
import com.iflytek.cloud.WakeuperResult;
import com.permissionx.guolindev.dialog.RationaleDialog;
import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.jsInterface.SpeechContrl;
import com.valnotro.cloudlib.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J36: the page's speech bridge (speechInterface) on the iFlytek engines (played by the stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechJobTest.PageScripts.class)
public class SpeechJobTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SpeechContrl speech;

    /** The WebView, keeping every script the page is given, in order. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * Static, so every WebView (including a second screen's) writes into one list; the
         * synchronized wrapper keeps adds from other threads from racing with the test's reads and
         * clears.
         */
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Expectations are written as bare calls: "javascript: getWakeupStatus('0');" is
            // recorded as "getWakeupStatus('0');". replace removes every occurrence, not just a
            // leading one.
            SCRIPTS.add(script.replace("javascript: ", ""));
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setUp() throws Exception {
        controller = startApp();
        activity = controller.get();
        speech = bridge(activity.webView, "speechInterface");
        // The device's permission groups that the explanation shows (Robolectric's list lacks them).
        for (String group : new String[]{"microphone", "storage"}) {
            PermissionGroupInfo info = new PermissionGroupInfo();
            // For "microphone" this gives android.permission-group.MICROPHONE, with its label
            // looked up as the framework string permgrouplab_microphone.
            info.name = "android.permission-group." + group.toUpperCase();
            info.packageName = "android";
            info.labelRes = activity.getResources().getIdentifier("permgrouplab_" + group, "string", "android");
            shadowOf(activity.getPackageManager()).addPermissionGroupInfo(info);
        }
        // The engines are made once per process: wake-up is started and stopped so that this screen holds it.
        fromPage(() -> {
            speech.initAndroidXunfeiSdk();
            speech.startSpeechWakeup();
            speech.stopSpeechWakeup();
        });
        // Drops the wake-up status scripts from the start and stop above, so each test begins with
        // an empty list.
        PageScripts.SCRIPTS.clear();
    }

    @Test
    public void pageListensSpeaksAndWakesUp() throws Exception {
        // Before any grant, the check answers false and opens the explanation dialog that
        // answerPermission then answers.
        assertFalse(fromPage(speech::checkAudioPermisson));
        answerPermission(true);
        assertPage("audioPermissonResult('true')");
        assertTrue(fromPage(speech::checkAudioPermisson));

        fromPage(() -> speech.startSpeechWakeup());
        assertPage("getWakeupStatus('0');");
        // The bridge reports wake-up as stopped ('1') before it passes the result JSON on
        // unchanged to onWakeup.
        VoiceWakeuper.getWakeuper().getListener().onResult(new WakeuperResult("{\"sst\":\"wakeup\",\"id\":0}"));
        assertPage("getWakeupStatus('1');", "onWakeup('{\"sst\":\"wakeup\",\"id\":0}');");

        // Starting recognition first stops wake-up ('1'), then reports listening ('0') with empty
        // text.
        fromPage(() -> speech.startRecognizer(true));
        assertPage("getWakeupStatus('1');", "onRecognizStatusChange('0','');");
        RecognizerListener engine = SpeechRecognizer.getRecognizer().getListener();
        // Worked trace: sentence 1 appends "今天天汽", sentence 2 appends "不错", and sentence 3 ("rpl",
        // rg [1,2]) replaces both, giving "今天天气不错", which the final status also carries.
        engine.onResult(result(1, "apd", "", "今天", "天汽"), false);
        engine.onResult(result(2, "apd", "", "不错"), false);
        engine.onResult(result(3, "rpl", "[1,2]", "今天", "天气", "不错"), true);
        engine.onEndOfSpeech();
        assertPage("onRecognizResult('今天天汽');", "onRecognizResult('今天天汽不错');",
                "onRecognizResult('今天天气不错');", "onRecognizStatusChange('1','今天天气不错');");

        // The text completes once the looper idles, and the pending listening then starts:
        // speaking 0 and 1, wake-up stopped, recognizer started.
        fromPage(() -> speech.synthesizer("你好", true));
        assertPage("onSpeechingStatusChange('0');", "onSpeechingStatusChange('1');",
                "getWakeupStatus('1');", "onRecognizStatusChange('0','');");

        // Speaking (paused), listening and waiting for a wake-up word when the screen goes away.
        fromPage(() -> {
            speech.synthesizer("一段很长的话");
            speech.pauseSynthesizer();
        });
        fromPage(() -> speech.startRecognizer());
        SpeechRecognizer.getRecognizer().getListener().onResult(result(1, "apd", "", "关灯"), true);
        fromPage(() -> speech.startSpeechWakeup());
        // Cleared so that only what pause and stop send is checked: speech reported stopped and
        // recognition ended with the text heard so far.
        PageScripts.SCRIPTS.clear();
        controller.pause();
        assertFalse(VoiceWakeuper.getWakeuper().isListening());
        controller.stop();
        assertFalse(SpeechRecognizer.getRecognizer().isListening());
        assertFalse(SpeechSynthesizer.getSynthesizer().isSpeaking());
        assertPage("onSpeechingStatusChange('1');", "onRecognizStatusChange('1','关灯');");

        // Left while speaking before the listening asked for: no engine runs once the screen has stopped.
        controller.restart().resume();
        fromPage(() -> {
            speech.synthesizer("一段很长的话", true);
            speech.pauseSynthesizer();
        });
        controller.pause().stop();
        assertFalse(SpeechRecognizer.getRecognizer().isListening());
        assertFalse(SpeechSynthesizer.getSynthesizer().isSpeaking());
    }

    @Test
    public void recognitionEndsByStopCancelOrError() throws Exception {
        fromPage(() -> speech.startRecognizer());
        SpeechRecognizer.getRecognizer().getListener().onResult(result(1, "apd", "", "好"), false);
        fromPage(speech::stopRecognizer);
        // A second stop adds no script: the expected list has a single end status.
        fromPage(speech::stopRecognizer);
        assertPage("getWakeupStatus('1');", "onRecognizStatusChange('0','');", "onRecognizResult('好');",
                "onRecognizStatusChange('1','好');");

        // Cancel after stop still reports status '2' with empty text.
        fromPage(speech::cancleRecognizer);
        assertPage("onRecognizStatusChange('2','');");

        fromPage(() -> speech.startRecognizer());
        RecognizerListener engine = SpeechRecognizer.getRecognizer().getListener();
        PageScripts.SCRIPTS.clear();
        // Error 10118 (nothing said) sends no script and shows no toast, and leaves the bridge
        // free to listen again.
        engine.onError(new SpeechError(10118, "您好像没有说话哦"));
        assertPage();
        assertNull(ShadowToast.getTextOfLatestToast());
        fromPage(() -> speech.startRecognizer()); // nothing was said: the page may listen again
        assertPage("getWakeupStatus('1');", "onRecognizStatusChange('0','');");
        SpeechError offline = new SpeechError(20001, "网络连接异常");
        // Through the same bridge listener, a network error reports status '3' and toasts "网络连接异常
        // (error code 20001)".
        engine.onError(offline);
        assertPage("onRecognizStatusChange('3','');");
        assertEquals(offline.getPlainDescription(true), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionRefusedAnswersFalseOrRecognitionError() throws Exception {
        assertFalse(fromPage(speech::checkAudioPermisson));
        answerPermission(false);
        assertPage("audioPermissonResult('false')");

        fromPage(() -> speech.startRecognizer(true));
        // Without the microphone, starting recognition asks again; a denial ends it with status
        // '3'.
        answerPermission(false);
        assertPage("onRecognizStatusChange('3','');");
    }

    @Test
    public void synthesizerPausesResumesStopsAndWakeupRunsBeside() throws Exception {
        // A second screen finds the engines made: its page may pause, resume and stop before it speaks.
        SpeechContrl other = bridge(startApp().get().webView, "speechInterface");
        fromPage(() -> {
            other.initAndroidXunfeiSdk();
            other.pauseSynthesizer();
            other.resumeSynthesizer();
            other.stopSynthesizer();
        });
        assertPage("onSpeechingStatusChange('1');");

        fromPage(() -> {
            speech.synthesizer("你好");
            speech.pauseSynthesizer();
        });
        fromPage(speech::resumeSynthesizer);
        // Begin '0', pause '1', resume '0', completion '1'.
        assertPage("onSpeechingStatusChange('0');", "onSpeechingStatusChange('1');",
                "onSpeechingStatusChange('0');", "onSpeechingStatusChange('1');");

        // Stopped while speaking, it starts the listening asked for.
        fromPage(() -> {
            speech.synthesizer("你好", true);
            speech.stopSynthesizer();
        });
        assertFalse(SpeechSynthesizer.getSynthesizer().isSpeaking());
        // Stopping reports '1' and then starts the listening that was asked for, stopping wake-up
        // first.
        assertPage("onSpeechingStatusChange('0');", "onSpeechingStatusChange('1');", "getWakeupStatus('1');",
                "onRecognizStatusChange('0','');");
        fromPage(speech::cancleRecognizer);
        // Cleared so the cancel's '2' does not reach the next block's expectations.
        PageScripts.SCRIPTS.clear();

        // Destroyed while speaking before the listening asked for: no engine runs after it.
        fromPage(() -> {
            speech.synthesizer("你好", true);
            speech.destroyAndroidXunfeiSdk();
        });
        assertFalse(SpeechRecognizer.getRecognizer().isListening());
        assertFalse(SpeechSynthesizer.getSynthesizer().isSpeaking());
        // Destroy ends the listening it started with status '1' and empty text, and leaves no
        // engine running.
        assertPage("onSpeechingStatusChange('0');", "onSpeechingStatusChange('1');", "getWakeupStatus('1');",
                "onRecognizStatusChange('0','');", "onRecognizStatusChange('1','');");

        // Wake-up may be started while the synthesizer speaks.
        fromPage(() -> {
            speech.synthesizer("你好");
            speech.startSpeechWakeup();
        });
        assertTrue(VoiceWakeuper.getWakeuper().isListening());
        // Completion runs only when assertPage idles the looper, so wake-up's '0' comes between
        // speaking '0' and '1'.
        assertPage("onSpeechingStatusChange('0');", "getWakeupStatus('0');", "onSpeechingStatusChange('1');");
        fromPage(speech::stopSpeechWakeup);
        assertPage("getWakeupStatus('1');");
        fromPage(() -> speech.startSpeechWakeup());
        // A wake-up error reports status '2'.
        VoiceWakeuper.getWakeuper().getListener().onError(new SpeechError(20006, "录音失败"));
        assertPage("getWakeupStatus('0');", "getWakeupStatus('2');");
    }

    @Test
    public void dictationTextIsParsedAndEscapedForThePage() throws Exception {
        // Takes the first candidate of each ws entry ("今天", not "金天") and joins them; an empty ws
        // list and text that is not JSON both give "".
        assertEquals("今天天气", JsonParser.parseIatResult("{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"今天\"},{\"w\":\"金天\"}]},{\"cw\":[{\"w\":\"天气\"}]}]}"));
        assertEquals("", JsonParser.parseIatResult("{\"sn\":1,\"ws\":[]}"));
        assertEquals("", JsonParser.parseIatResult("not json"));

        fromPage(() -> speech.startRecognizer());
        RecognizerListener engine = SpeechRecognizer.getRecognizer().getListener();
        PageScripts.SCRIPTS.clear();
        // An empty first sentence sends no result script.
        engine.onResult(result(1, "apd", "", ""), false);
        engine.onResult(result(2, "apd", "", "it's a\\b\nc"), true);
        engine.onEndOfSpeech();
        // Quote, backslash and newline are escaped for a single-quoted JS string: the text it's
        // a\b<newline>c arrives as it\'s a\\b\nc.
        assertPage("onRecognizResult('it\\'s a\\\\b\\nc');", "onRecognizStatusChange('1','it\\'s a\\\\b\\nc');");
    }

    /** A dictation result as the engine gives it: sentence sn, its words, and for "rpl" the sentences it replaces. */
    private static RecognizerResult result(int sn, String pgs, String rg, String... words) throws Exception {
        // Each word becomes one ws entry holding a single candidate, so the parser yields the
        // words concatenated.
        JSONArray ws = new JSONArray();
        for (String w : words) {
            ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", w))));
        }
        JSONObject json = new JSONObject().put("sn", sn).put("pgs", pgs).put("ws", ws);
        // rg is set only when given: result(3, "rpl", "[1,2]", "x") holds sn 3, pgs "rpl", one
        // word and rg [1,2].
        if (!rg.isEmpty()) {
            json.put("rg", new JSONArray(rg));
        }
        return new RecognizerResult(json.toString());
    }

    /**
     * The user's answer to the screen's permission request: the explanation agreed to, then allowed, or denied
     * for good (and, when the screen offers the settings, not gone there).
     */
    private void answerPermission(boolean allow) {
        ((RationaleDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        // Lets the request made after the explanation reach the activity, so
        // getLastRequestedPermission sees it.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so the allow path needs
        // no fill.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // Granting in the application shadow makes later permission checks pass, as the second
            // checkAudioPermisson does.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
        // After a denial a settings offer may be showing; it is declined only when it is.
        RationaleDialog toSettings = (RationaleDialog) ShadowDialog.getLatestDialog();
        if (!allow && toSettings.isShowing()) {
            toSettings.getNegativeButton().performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    private static void assertPage(String... scripts) {
        // Runs posted main-thread work first, such as synthesis completion and permission
        // callbacks, so their scripts are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(scripts), new ArrayList<>(PageScripts.SCRIPTS));
        PageScripts.SCRIPTS.clear();
    }
}
