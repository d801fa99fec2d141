package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.bridge;
import static com.valnotro.cloud.AppTestSupport.fromPage;
import static com.valnotro.cloud.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.activity.PdfViewerActivity;
import com.valnotro.cloudlib.jsInterface.WebContrl;
import com.valnotro.cloudlib.utils.EncryptUtil;
import com.valnotro.cloudlib.utils.SharePreUtil;
import com.valnotro.cloudlib.view.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The network jobs (J23, J25, J30, J33) as the page runs them, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private final MockWebServer server = new MockWebServer();
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port for each test.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until done holds (background threads post to it), at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit; the condition is checked before each sleep, so
        // one that already holds returns at once without idling the looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a condition that turned true during the last idle
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String awaitJs(WebView webView, String prefix) throws InterruptedException {
        // String.valueOf turns a null result (nothing evaluated yet) into the text null, which
        // fails startsWith instead of throwing.
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(prefix));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String request(String tag, String type, String url, String extra) {
        // Builds the JSON the page hands to httpRequest: baseUrl gets a trailing slash and url is
        // relative to it, and the X-Token header is always k. extra must start with a comma, such
        // as ,"requestTarget":"other", because it is pasted just before the closing brace.
        return "{\"trafficTag\":\"" + tag + "\",\"requestType\":\"" + type + "\",\"baseUrl\":\"" + base
                + "/\",\"url\":\"" + url + "\",\"header\":{\"X-Token\":\"k\"}" + extra + "}";
    }

    private static String reply(String tag, String s) {
        // JSON.toJSONString quotes and escapes both values, so the expected call matches the app's
        // even when the result holds quotes: tag g with {"a":1} becomes
        // showHttpRequestResult("g","{\"a\":1}").
        return "showHttpRequestResult(" + JSON.toJSONString(tag) + "," + JSON.toJSONString(s) + ")";
    }

    @Test
    public void j25HttpRequestFromPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = startApp();
        WebView webView = controller.get().findViewById(R.id.webview);
        WebContrl page = bridge(webView, "jscallback");

        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        fromPage(() -> page.httpRequest(request("g", "get", "api/list?q=x", "")));
        // The loading dialog is already showing when the bridge call returns, before any answer
        // arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertEquals(reply("g", "{\"a\":1}"), awaitJs(webView, "showHttpRequestResult(\"g\""));
        RecordedRequest get = server.takeRequest();
        // getPath includes the query string, so the relative url and its parameters arrive
        // unchanged under baseUrl.
        assertEquals("GET /api/list?q=x", get.getMethod() + " " + get.getPath());
        assertEquals("k", get.getHeader("X-Token"));
        // The dialog is dismissed only after the reply is handled on the looper, so it is awaited
        // rather than checked once.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        server.enqueue(new MockResponse().setBody("[1,2]"));
        fromPage(() -> page.httpRequest(request("p", "post", "api/save", ",\"requestTarget\":\"other\"")));
        assertEquals(reply("p", "[1,2]"), awaitJs(webView, "showHttpRequestResult(\"p\""));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        // With requestTarget other the post is sent with an empty body.
        assertEquals(0, post.getBodySize());

        // a download without requestTarget is saved under a generated name
        server.enqueue(new MockResponse().setBody("file-bytes"));
        fromPage(() -> page.httpRequest(request("d", "download", "files/1", "")));
        String js = awaitJs(webView, "showHttpRequestResult(\"d\"");
        // Takes the text after the first comma and drops the closing parenthesis, then parses it
        // as a one-element JSON array to undo the quoting:
        // showHttpRequestResult("d","/c/Download/f") yields /c/Download/f. This works only while
        // the tag holds no comma.
        File saved = new File(JSON.parseArray("[" + js.substring(js.indexOf(',') + 1, js.length() - 1) + "]").getString(0));
        assertEquals(new File(app.getCacheDir(), "Download"), saved.getParentFile());
        assertTrue(saved.getName().matches("download_fileName_\\d+"));
        assertEquals("file-bytes", new String(Files.readAllBytes(saved.toPath())));
        // Removes the download's request from the recorded queue, so the next takeRequest returns
        // the upload.
        server.takeRequest();

        // J35's shared file reaches MainActivity; the page uploads it with requestTarget fileShare
        File shared = new File(app.getCacheDir(), "share/inv.pdf");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "invoice".getBytes());
        // The path stored under share_file_cache is the file that the upload with requestTarget
        // fileShare sends.
        SharePreUtil.putString(app, "share_file_cache", shared.getAbsolutePath());
        // Delivering a new intent to the running screen makes it call callInvoiceStep() in the
        // page; that call is awaited before the upload starts.
        controller.newIntent(new Intent(app, MainActivity.class));
        awaitJs(webView, "callInvoiceStep()");
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        fromPage(() -> page.httpRequest(request("s", "upload", "up", ",\"requestTarget\":\"fileShare\",\"body\":\"file\"")));
        assertEquals(reply("s", "{\"ok\":true}"), awaitJs(webView, "showHttpRequestResult(\"s\""));
        String multipart = server.takeRequest().getBody().readUtf8();
        // The part name comes from body, and the filename comes from the shared file.
        assertTrue(multipart, multipart.contains("form-data; name=\"file\"; filename=\"inv.pdf\""));
        assertTrue(multipart.contains("invoice"));
        // After a successful upload the shared file is deleted and its stored path is reset to
        // empty.
        assertFalse(shared.exists());
        assertEquals("", SharePreUtil.getString(app, "share_file_cache", ""));
    }

    @Test
    public void j25FailuresGiveEmptyReply() throws Exception {
        WebView webView = startApp().get().findViewById(R.id.webview);
        WebContrl page = bridge(webView, "jscallback");

        // A 500 reply gives an empty result, not the error body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        fromPage(() -> page.httpRequest(request("e", "get", "api", "")));
        assertEquals(reply("e", ""), awaitJs(webView, "showHttpRequestResult(\"e\""));

        int closed;
        // Binding to port 0 and then closing the socket leaves a local port with nothing
        // listening, so the post below cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        fromPage(() -> page.httpRequest("{\"trafficTag\":\"r\",\"requestType\":\"post\",\"baseUrl\":\"http://127.0.0.1:"
                + closed + "/\",\"url\":\"x\",\"header\":{}}"));
        assertEquals(reply("r", ""), awaitJs(webView, "showHttpRequestResult(\"r\""));

        // With no url key at all, the result is again empty.
        fromPage(() -> page.httpRequest("{\"trafficTag\":\"m\",\"requestType\":\"get\",\"baseUrl\":\"" + base + "/\"}"));
        assertEquals(reply("m", ""), awaitJs(webView, "showHttpRequestResult(\"m\""));
        // Only the 500 call reached the mock server; the other two never did.
        assertEquals(1, server.getRequestCount());
        // The loading dialog is also closed on these failure paths.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void j23DownloadAndOpenApk() throws Exception {
        MainActivity activity = startApp().get();
        WebContrl page = bridge(activity.findViewById(R.id.webview), "jscallback");
        File downloads = new File(activity.getCacheDir(), "Download");

        // 20000 zero bytes; the 1 s header delay keeps the download running long enough to see the
        // progress dialog showing.
        byte[] apk = new byte[20000];
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(apk)).setHeadersDelay(1, TimeUnit.SECONDS));
        fromPage(() -> page.downloadAndOpenApk(base + "/app.apk"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // saved before the main thread checks it (the looper is not run here)
        String[] names = null;
        // Polls the folder for up to 5 s (250 × 20 ms) until one file holds all 20000 bytes. The
        // looper is not run, so the main thread has not yet checked the file when its name is
        // read.
        for (int i = 0; i < 250 && (names == null || names.length == 0 || new File(downloads, names[0]).length() < 20000); i++) {
            Thread.sleep(20);
            names = downloads.list();
        }
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches("update\\d+\\.apk"));
        // Running the looper now lets the main thread finish, closing the dialog with max and
        // progress both at the full size.
        await(() -> !dialog.isShowing());
        assertEquals(20000, dialog.getMax());
        assertEquals(20000, dialog.getProgress());
        // not signed like this app: deleted
        assertTrue(ShadowToast.showedToast("文件下载完成！"));
        assertEquals("文件下载失败！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.list().length);
        // The rejected file is not opened: no screen is started for it.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clears earlier toasts, so the failure toast awaited below can only come from the 404
        // call.
        ShadowToast.reset();
        server.enqueue(new MockResponse().setResponseCode(404));
        fromPage(() -> page.downloadAndOpenApk(base + "/missing.apk"));
        await(() -> "文件下载失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        // A 404 leaves no partial file in the folder.
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void j30AppLogin() throws Exception {
        WebView plain = startApp().get().findViewById(R.id.webview);
        WebContrl plainPage = bridge(plain, "jscallback");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair: the public half goes to the page as Base64 of its X.509
        // encoding, and the private half decrypts what is sent.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String login = "{\"loginName\":\"alice\",\"publicKey\":\"" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\",\"pointerKey\":\"pk\",\"versionCode\":\"7\",\"deviceToken\":\"tok\",\"deviceType\":\"android\",\"opCode\":\"op\"}";
        // started on the asset page: no home URL is stored, nothing is sent
        fromPage(() -> plainPage.appLogin(login));
        // There is no reply to wait for, so a short sleep and one looper pass give any background
        // request time to arrive before the count is checked.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.getRequestCount());

        Application app = RuntimeEnvironment.getApplication();
        // The launch intent carries the mock server address as main_home_url_key, which gives the
        // app somewhere to post appLogin.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("main_home_url_key", base);
        WebView webView = Robolectric.buildActivity(MainActivity.class, launch).setup().get().findViewById(R.id.webview);
        WebContrl page = bridge(webView, "jscallback");
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        // Taken before the call, so the encrypted timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        fromPage(() -> page.appLogin(login));
        assertEquals("AppLoginCallback({\"code\":\"0\"})", awaitJs(webView, "AppLoginCallback"));

        // Waits at most 1 s for the login request instead of blocking.
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("POST /ecs-cloudplatform-api/login/appLogin", request.getMethod() + " " + request.getPath());
        JSONObject vo = JSON.parseObject(request.getBody().readUtf8());
        assertEquals("android", vo.getString("deviceType"));
        assertEquals("3", vo.getString("isSMSLogin"));
        assertEquals("7", vo.getString("versionCode"));
        assertEquals("tok", vo.getString("deviceToken"));
        // The page's opCode arrives under the key opcode.
        assertEquals("op", vo.getString("opcode"));
        assertEquals("pk", vo.getString("pointerKey"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // cipherText is Base64 of RSA (PKCS#1 v1.5) encrypted UTF-8 JSON that holds loginName,
        // timestamp and sign.
        JSONObject plainText = JSON.parseObject(new String(cipher.doFinal(Base64.getDecoder().decode(vo.getString("cipherText"))), "UTF-8"));
        assertEquals("alice", plainText.getString("loginName"));
        long timestamp = plainText.getLongValue("timestamp");
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                ("loginName=alice&timestamp=" + timestamp + EncryptUtil.md5Key).getBytes("UTF-8"));
        // sign is the MD5 of loginName=alice&timestamp=<ms> followed by EncryptUtil.md5Key,
        // written as 32 lowercase hex digits; %032x restores the leading zeros that BigInteger
        // drops.
        assertEquals(String.format("%032x", new java.math.BigInteger(1, md5)), plainText.getString("sign"));
    }

    @Test
    public void j33PageDownloadOpensFile() throws Exception {
        MainActivity activity = startApp().get();
        // The test calls the listener the screen set on its WebView directly, as the WebView would
        // when the page starts a download.
        DownloadListener listener = shadowOf((WebView) activity.findViewById(R.id.webview)).getDownloadListener();
        File downloads = new File(activity.getCacheDir(), "Download");
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 140]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        server.enqueue(new MockResponse().setBody(pdf));
        // attachmentName and fieldId decide the saved name: fieldId dir/7.x with a.pdf gives
        // dir7_a.pdf, as checked below.
        String url = base + "/att?attachmentName=a.pdf&fieldId=dir/7.x";
        listener.onDownloadStart(url, "ua", "", "application/pdf", 0);
        // One looper pass runs the work posted by onDownloadStart, which shows the loading dialog.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        File saved = new File(downloads, "dir7_a.pdf");
        assertEquals(pdf, new String(Files.readAllBytes(saved.toPath())));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // The viewer screen receives the saved file's path in its path extra.
        assertEquals(saved.getPath(), viewer.getStringExtra("path"));
        // PdfRenderer cannot run under Robolectric: the screen opens empty rather than crashing
        assertFalse(Robolectric.buildActivity(PdfViewerActivity.class, viewer).setup().get().isFinishing());

        // present: opened again without a request
        listener.onDownloadStart(url, "ua", "", "application/pdf", 0);
        assertEquals(saved.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
        assertEquals(1, server.getRequestCount());

        // other types go to QbSdk.openFileReader: with no X5 core it shows TBS's list of readers
        server.enqueue(new MockResponse().setBody("text"));
        listener.onDownloadStart(base + "/att?attachmentName=b.txt&fieldId=8", "ua", "", "text/plain", 0);
        await(() -> ShadowDialog.getLatestDialog().getClass().getName().startsWith("com.tencent.smtt"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // fieldId 8 with b.txt gives the name 8_b.txt.
        assertEquals("text", new String(Files.readAllBytes(new File(downloads, "8_b.txt").toPath())));

        listener.onDownloadStart(base + "/att?attachmentName=../../../x.pdf&fieldId=9", "ua", "", "", 0);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The count stays at 2 (the pdf and the txt), so the name that climbs out of the folder is
        // refused before any request is made, and no file or screen follows.
        assertEquals(2, server.getRequestCount());
        assertFalse(new File(activity.getCacheDir(), "x.pdf").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
