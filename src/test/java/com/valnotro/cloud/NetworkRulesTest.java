package com.valnotro.cloud;

import static com.valnotro.cloud.NetworkJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.valnotro.cloudlib.bean.LoginVo;
import com.valnotro.cloudlib.http.RetrofitUtils;
import com.valnotro.cloudlib.http.callback.StringCallback;
import com.valnotro.cloudlib.network.download.DownLoadManager;
import com.valnotro.cloudlib.network.download.ProgressCallBack;
import com.valnotro.cloudlib.network.download.RequestCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The rules the network jobs rest on: RetrofitUtils' parameters, part names and folder check, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** RetrofitUtils.executeAsync as MainActivity calls it; the answer, or "failure:<message>". */
    private String execute(String type, String body, String externalParam) throws Exception {
        // Keys match what executeAsync reads; body and externalParam may be null or empty, and the
        // header map is empty.
        Map<String, Object> param = new HashMap<>();
        param.put("requestType", type);
        param.put("baseUrl", url("/"));
        param.put("url", "api");
        param.put("header", new HashMap<>());
        param.put("body", body);
        param.put("externalParam", externalParam);
        // The callback may run off the test thread, so the answer is kept in an AtomicReference
        // and polled.
        AtomicReference<String> answer = new AtomicReference<>();
        RetrofitUtils.executeAsync(app, param, new StringCallback() {
            @Override
            public void onSuccess(String s) {
                answer.set(s);
            }

            @Override
            public void onFailure(Throwable t) {
                answer.set("failure:" + t.getMessage());
            }
        });
        // Fails after 10 s if neither callback has run.
        await(() -> answer.get() != null);
        return answer.get();
    }

    private File file(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Writes the file's own name as its content, so each file exists and is not empty.
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    /** The part names of one multipart request, each as name/filename. */
    private List<String> parts() throws Exception {
        // Consumes the next recorded request, so each call must follow exactly one earlier
        // request. The pattern matches Content-Disposition text such as name="p1";
        // filename="a.txt".
        Matcher m = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"").matcher(server.takeRequest().getBody().readUtf8());
        List<String> parts = new ArrayList<>();
        while (m.find()) {
            parts.add(m.group(1) + "/" + m.group(2));
        }
        // Sorted so the checks do not depend on part order; generated upload_action_ names sort
        // after one but before x and y.
        parts.sort(null);
        return parts;
    }

    @Test
    public void parametersReachTheServer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        assertEquals("{\"a\":1}", execute("get", null, "{\"q\":\"x y\",\"n\":2}"));
        RecordedRequest get = server.takeRequest();
        // queryParameter decodes the value, so the space sent encoded in the URL reads back as x
        // y.
        assertEquals("x y", get.getRequestUrl().queryParameter("q"));
        assertEquals("2", get.getRequestUrl().queryParameter("n"));

        server.enqueue(new MockResponse().setBody("{}"));
        assertEquals("{}", execute("post", null, "{\"name\":\"张三\"}"));
        RecordedRequest post = server.takeRequest();
        assertTrue(post.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // A post sends externalParam as a form body, percent-encoding the UTF-8 bytes of each
        // character.
        assertEquals("name=%E5%BC%A0%E4%B8%89", post.getBody().readUtf8());

        // a non-2xx reply fails with its error body; a reply that is not JSON fails too
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        assertEquals("failure:boom", execute("get", null, ""));
        server.enqueue(new MockResponse().setBody("<html>"));
        assertTrue(execute("get", null, "").startsWith("failure:"));
    }

    @Test
    public void uploadPartNames() throws Exception {
        String a = file("a.txt").getPath(), b = file("b.txt").getPath(), c = file("c.txt").getPath();
        String two = "{\"fileList\":[\"" + a + "\",\"" + b + "\"]}";
        String three = "{\"fileList\":[\"" + a + "\",\"" + b + "\",\"" + c + "\"]}";
        // Five replies are queued for five calls, though the last call sends nothing, so one reply
        // is left over.
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }
        execute("upload", "p1,p2", two);
        assertEquals(Arrays.asList("p1/a.txt", "p2/b.txt"), parts());
        // "x,y," has two names: the third file gets a generated one
        execute("upload", "x,y,", three);
        List<String> parts = parts();
        assertEquals(Arrays.asList("x/a.txt", "y/b.txt"), parts.subList(1, 3));
        // Sorting puts the generated name first, which is why x and y sit at indices 1 and 2.
        assertTrue(parts.get(0), parts.get(0).matches("upload_action_\\d+/c\\.txt"));
        // a name without a comma is for the first file only
        execute("upload", "one", three);
        parts = parts();
        assertEquals("one/a.txt", parts.get(0));
        assertTrue(parts.get(1).matches("upload_action_\\d+/b\\.txt") && parts.get(2).matches("upload_action_\\d+/c\\.txt"));
        // one file without a name
        execute("upload", null, "{\"fileList\":[\"" + a + "\"]}");
        assertTrue(parts().get(0).matches("upload_action_\\d+/a\\.txt"));
        // no files: "" and no request
        assertEquals("", execute("upload", "p", "{}"));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void downloadStaysInItsFolder() throws Exception {
        server.enqueue(new MockResponse().setBody("data"));
        File saved = new File(app.getCacheDir(), "Download/f.bin");
        // A plain name is saved under cache/Download, and the answer is the file's full path.
        assertEquals(saved.getPath(), execute("download", null, "{\"fileName\":\"f.bin\"}"));
        assertEquals("data", new String(Files.readAllBytes(saved.toPath())));
        // Each name resolves outside Download or to the folder itself. ../Download2/f.bin resolves
        // to a path whose text starts with the folder's own path, so a plain string-prefix check
        // would let it through; the check must compare folders.
        for (String name : new String[]{"../f.bin", ".", "../Download2/f.bin"}) {
            assertEquals(name, "", execute("download", null, "{\"fileName\":\"" + name + "\"}"));
        }
        // Only the first download was sent: the refused names never reach the server.
        assertEquals(1, server.getRequestCount());
        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 answers with an empty string and leaves no file behind.
        assertEquals("", execute("download", null, "{\"fileName\":\"g.bin\"}"));
        assertTrue(!new File(app.getCacheDir(), "Download/g.bin").exists());
    }

    @Test
    public void downLoadManagerReportsOnTheMainThread() throws Exception {
        List<String> events = new ArrayList<>();
        // Saves to cache/p.bin. Each event is recorded, and the prefix off-main is added when it
        // does not run on the main looper.
        ProgressCallBack<ResponseBody> callBack = new ProgressCallBack<ResponseBody>(app.getCacheDir().getPath(), "p.bin", app) {
            private void add(String event) {
                events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off-main " + event);
            }

            @Override
            public void onStart() {
                add("start");
            }

            @Override
            public void onCompleted() {
                add("completed");
            }

            @Override
            public void onSuccess(ResponseBody body) {
                add("success");
            }

            @Override
            public void progress(long progress, long total) {
                add(progress + "/" + total);
            }

            @Override
            public void onError(Throwable e) {
                add("error " + e.getMessage());
            }
        };
        // A 20000-byte body, so every progress event must carry that total.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[20000])));
        DownLoadManager.getInstance().load(url("/p"), callBack);
        await(() -> events.contains("completed"));
        assertEquals("start", events.get(0));
        assertEquals(Arrays.asList("20000/20000", "success", "completed"), events.subList(events.size() - 3, events.size()));
        // Every event between start and the last three is a progress report with total 20000; none
        // of them may carry the off-main prefix.
        assertTrue(events.subList(1, events.size() - 2).stream().allMatch(e -> e.endsWith("/20000")));
        assertEquals(20000, new File(app.getCacheDir(), "p.bin").length());

        events.clear();
        server.enqueue(new MockResponse().setResponseCode(404));
        DownLoadManager.getInstance().load(url("/missing"), callBack);
        // A 404 gives start and then an error whose message is HTTP 404, with no progress or
        // completed event.
        await(() -> events.size() == 2);
        assertEquals(Arrays.asList("start", "error HTTP 404"), events);

        // appLogin: a non-2xx reply is an error with its text, and onFinish always comes last
        events.clear();
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        DownLoadManager.getInstance().appLogin(url("/login"), new LoginVo("c", "android", "3", "1", "t", "o", "k"),
                new RequestCallback() {
                    public void onSuccess(String result) {
                        events.add("success " + result);
                    }

                    public void onError(String error) {
                        events.add("error " + error);
                    }

                    public void onStart() {
                        events.add("start");
                    }

                    public void onFinish() {
                        events.add("finish");
                    }
                });
        await(() -> events.contains("finish"));
        assertEquals(Arrays.asList("start", "error HTTP 500 down", "finish"), events);
    }
}
