/*
 * Drives the device-backed bridge calls end to end. Shadow audio replaces the microphone and
 * speaker. A QR code is made and decoded in memory to stand in for the camera. Shadow activity
 * results play the file picker. Page calls run on a separate bridge thread through fromPage, and
 * waitFor polls until background work lands.
 */
package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.bridge;
import static com.valnotro.cloud.AppTestSupport.fromPage;
import static com.valnotro.cloud.AppTestSupport.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.activity.CustomScanActivity;
import com.valnotro.cloudlib.jsInterface.WebContrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The jobs that a device answers: J12 voice (microphone, speaker), J13 scanning (camera), J34 file chooser. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Collects every byte written to an AudioTrack while the speaker listener is attached.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0, data.length);

    /**
     * The audio source and the data listener are static shadow state. Clearing them keeps one
     * test's microphone and speaker out of the next.
     */
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void voiceIsRecordedHandedToThePageAndPlayed() throws Exception {
        ActivityController<MainActivity> screen = startApp();
        MainActivity activity = screen.get();
        // Permissions are granted up front, so starting a recording opens no permission dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView webView = activity.webView;
        WebContrl page = bridge(webView, "jscallback");
        byte[] voice = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        AtomicReference<byte[]> microphone = new AtomicReference<>(voice);
        // Each array set in microphone is handed out exactly once through getAndSet(null). After
        // that, reads return 0 bytes after a 5 ms pause, so the recording loop waits without
        // spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                byte[] next = microphone.getAndSet(null);
                if (next == null) {
                    sleep(5);
                    return 0;
                }
                System.arraycopy(next, 0, audioData, offset, next.length);
                return next.length;
            }
        });
        // The recorder is expected to write raw PCM to this file in the cache directory, so its
        // length shows how much audio has arrived.
        File file = new File(activity.getCacheDir(), "sounds/rcdykb_sound.pcm");

        assertTrue(fromPage(page::startvoice));
        // The recording is complete once all 10 bytes are in the file.
        waitFor(() -> file.length() == voice.length);
        fromPage(() -> page.stopvoice());
        // The result is posted to the main thread from background work, so each poll idles the
        // main looper before checking the last loaded URL.
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(webView).getLastLoadedUrl().startsWith("javascript: showResult");
        });
        // NO_WRAP matches the single-line Base64 that the page receives. The URL carries '10' and
        // the encoding of the ten recorded bytes.
        assertEquals("javascript: showResult('10','" + Base64.encodeToString(voice, Base64.NO_WRAP) + "');",
                shadowOf(webView).getLastLoadedUrl());

        // Attached only now, so the captured bytes come from playVoice alone. Playback is expected
        // to reproduce the recorded file byte for byte.
        ShadowAudioTrack.addAudioDataListener(speaker);
        fromPage(page::playVoice);
        waitFor(() -> played.size() == voice.length);
        assertArrayEquals(voice, played.toByteArray());

        // A cancelled recording gives the page nothing.
        microphone.set(new byte[]{9, 9});
        fromPage(page::startvoice);
        waitFor(() -> file.length() == 2);
        fromPage(page::cancelvoice);
        // Gives any result from the cancelled recording time to arrive, then runs posted work. The
        // last URL must still be the first recording's showResult call.
        sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("showResult('10',"));

        // The screen goes while recording: the recorder stops with it.
        microphone.set(new byte[]{7});
        fromPage(page::startvoice);
        waitFor(() -> file.length() == 1);
        screen.pause().stop().destroy();
        // Checked right after destroy, so the recording thread must already have ended by then.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("PCMRecordTask")));
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        MainActivity activity = startApp().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebView webView = activity.webView;
        WebContrl page = bridge(webView, "jscallback");

        fromPage(() -> page.scanBarcode());
        scan(activity, "say \"hi\"");
        // With no argument, the scanned text goes to GetScaningData as a JSON string literal,
        // quotes escaped: say "hi" becomes "say \"hi\"".
        assertEquals("GetScaningData(\"say \\\"hi\\\"\")", shadowOf(webView).getLastEvaluatedJavascript());

        // With a funName argument, that function is called instead. Its argument is the request
        // JSON with a "result" field added, passed as an escaped JSON string.
        fromPage(() -> page.scanBarcode("{\"funName\":\"f\"}"));
        scan(activity, "code 42");
        assertEquals("f(\"{\\\"funName\\\":\\\"f\\\",\\\"result\\\":\\\"code 42\\\"}\")",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** The camera's part: a QR code made here is decoded and handed to the scan screen, whose result goes back. */
    private static void scan(MainActivity activity, String text) throws Exception {
        // The scan screen must have been started for result with request code 999.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(999, started.requestCode);
        assertEquals(CustomScanActivity.class.getName(), started.intent.getComponent().getClassName());
        CustomScanActivity scanner = Robolectric.buildActivity(CustomScanActivity.class, started.intent).setup().get();

        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Row-major ARGB pixels: opaque black where the QR matrix is set, opaque white
                // elsewhere.
                pixels[y * 200 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        String decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(200, 200, pixels)))).getText();
        // The decoded text is handed to the scan screen as if its camera had read it.
        scanner.onScanned(decoded);

        assertTrue(scanner.isFinishing());
        // The scan screen is expected to finish with result code 200, not RESULT_OK. That code and
        // the result intent are handed back to MainActivity.
        assertEquals(200, shadowOf(scanner).getResultCode());
        shadowOf(activity).receiveResult(started.intent, 200, shadowOf(scanner).getResultIntent());
    }

    @Test
    public void fileInputGetsThePickedFileOrNull() {
        MainActivity activity = startApp().get();
        WebView webView = activity.webView;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        AtomicReference<Uri[]> answer = new AtomicReference<>();
        ValueCallback<Uri[]> pageCallback = answer::set;
        WebChromeClient.FileChooserParams input = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            }
        };
        Uri picked = Uri.parse("content://media/external/images/1");

        // Returning true tells the WebView that the app will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(webView, pageCallback, input));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // A successful pick must reach the page as a one-element array holding the picked URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer.get());

        assertTrue(chrome.onShowFileChooser(webView, pageCallback, input));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Preset to a non-null array, so a null afterwards proves the callback ran with null on
        // cancel rather than never running.
        answer.set(new Uri[0]);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(answer.get());
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls up to 200 times at 25 ms, about 5 seconds, stopping as soon as the condition
        // holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep(25);
        }
        // A final check after the loop fails with "timed out" if the condition never held.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, so the caller can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
