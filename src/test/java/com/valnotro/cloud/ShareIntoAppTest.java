/*
 * Checks that a file shared from another app through ShareReceiverActivity ends in a
 * callInvoiceStep() call on the main page. share registers content under a content URI, sends
 * ACTION_SEND to the receiver, and returns the intent the receiver starts for MainActivity. The
 * receiver stores the path of its local copy in the share_file_cache preference. That intent is
 * delivered both to a running screen with newIntent and to a freshly created one. await polls
 * because the page call comes from another thread. Images built by bmp are either recompressed to
 * JPEG under the external files directory or refused.
 */
package com.valnotro.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloud.activity.ShareReceiverActivity;
import com.valnotro.cloudlib.utils.SharePreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** J35: a file shared from another app reaches the page as callInvoiceStep(). */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void j35SharedFileReachesRunningAndNewlyStartedScreen() throws Exception {
        byte[] pdf = "%PDF-1.4 invoice".getBytes("UTF-8");
        ActivityController<MainActivity> running = AppTestSupport.startApp();
        Intent bringUp = share("invoice.pdf", pdf);
        // Before MainActivity sees anything, share_file_cache already names a local file holding
        // exactly the shared bytes.
        assertArrayEquals(pdf, Files.readAllBytes(Paths.get(SharePreUtil.getString(app, "share_file_cache", ""))));
        running.newIntent(bringUp);
        ShadowWebView page = shadowOf((WebView) running.get().findViewById(R.id.webview));
        await(() -> "callInvoiceStep()".equals(page.getLastEvaluatedJavascript()));
        // Once the step reaches the page, the preference is emptied.
        assertEquals("", SharePreUtil.getString(app, "share_file_cache", ""));
        running.pause().stop().destroy();

        MainActivity started = Robolectric.buildActivity(MainActivity.class, share("invoice2.pdf", pdf)).setup().get();
        // Two seconds of looper time run the new screen's timed start-up work before its first
        // page is reported finished.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        WebView webView = started.findViewById(R.id.webview);
        ShadowWebView newPage = shadowOf(webView);
        newPage.getWebViewClient().onPageFinished(webView, newPage.getLastLoadedUrl());
        await(() -> "callInvoiceStep()".equals(newPage.getLastEvaluatedJavascript()));
        assertEquals("", SharePreUtil.getString(app, "share_file_cache", ""));
    }

    @Test
    public void j35BigImageIsRecompressedOrRefused() throws Exception {
        ActivityController<MainActivity> running = AppTestSupport.startApp();
        ShadowWebView page = shadowOf((WebView) running.get().findViewById(R.id.webview));
        File recompressed = app.getExternalFilesDir(null);

        // 3600×3600 noise is 54 + 3600*3600*3 = 38,880,054 bytes. It is refused with a toast, and
        // no file is written.
        running.newIntent(share("photo.bmp", bmp(3600, 3600, true)));
        await(() -> "分享文件超过上传大小无法上传！".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals("callInvoiceStep()", page.getLastEvaluatedJavascript());
        assertEquals(0, recompressed.list().length);

        // 1700×1700 grey is 8,670,054 bytes, more than 8 MiB (8,388,608), yet it compresses well.
        // So exactly one JPEG is written, named ending in _scan.bmp, under 8 MiB, and still 1700
        // wide.
        running.newIntent(share("scan.bmp", bmp(1700, 1700, false)));
        await(() -> "callInvoiceStep()".equals(page.getLastEvaluatedJavascript()));
        File[] jpeg = recompressed.listFiles();
        assertEquals(1, jpeg.length);
        assertTrue(jpeg[0].getName().endsWith("_scan.bmp") && jpeg[0].length() < 8 * 1024 * 1024);
        assertEquals(1700, BitmapFactory.decodeFile(jpeg[0].getPath()).getWidth());
    }

    /** Another app shares name: the share receiver (ACTION_SEND) copies it and brings MainActivity up. */
    private Intent share(String name, byte[] content) {
        Uri uri = Uri.parse("content://com.other.files/shared/" + name);
        // Robolectric's content resolver serves these bytes when uri is opened.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri);
        // ACTION_SEND for any type must resolve first to ShareReceiverActivity.
        assertEquals(ShareReceiverActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, send).setup().get();
        // The receiver finishes itself after starting MainActivity.
        assertTrue(receiver.isFinishing());
        Intent bringUp = shadowOf(receiver).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), bringUp.getComponent().getClassName());
        return bringUp;
    }

    /** Runs the main looper until done holds (callInvoiceStep works on its own thread), 60 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of a real 100 ms sleep, idling the main looper each round so work
        // posted from the other thread runs.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A 24-bit BMP: one grey, or noise (each channel 0 or 255) that JPEG cannot shrink much. */
    private static byte[] bmp(int w, int h, boolean noise) {
        // 54 header bytes, then 3 bytes per pixel. Rows need no padding because width*3 is a
        // multiple of 4 for both widths used (10800 and 5100).
        ByteBuffer b = ByteBuffer.allocate(54 + w * h * 3).order(ByteOrder.LITTLE_ENDIAN);
        // A file header, then a 40-byte info header. A positive height means rows are stored
        // bottom-up; then 1 plane, 24 bits, no compression, the pixel data size, and horizontal
        // and vertical resolution.
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(54)
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(w * h * 3).putInt(2835).putInt(2835).putInt(0).putInt(0);
        // A fixed seed gives the same noise on every run.
        Random random = new Random(7);
        while (b.hasRemaining()) {
            // Uniform grey shrinks to almost nothing as JPEG, while random 0/255 channels do not.
            b.put(noise ? (byte) (random.nextBoolean() ? 255 : 0) : (byte) 0x80);
        }
        return b.array();
    }
}
