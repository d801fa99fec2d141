/*
 * Drives the object that AppTestSupport.bridge returns for "jscallback" on MainActivity's WebView.
 * Each call goes through fromPage, and the test checks what the app then shows or starts: toasts,
 * the loading and alert dialogs, an SMS compose intent, picture files saved to and read back from
 * the cache's Download folder, and a share chooser for a file it writes. start() builds a fresh
 * app for every test, so the activity, bridge and Download path never carry over between tests.
 */
package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.fromPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.jsInterface.WebContrl;
import com.valnotro.cloudlib.view.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** J8, J9, J10, J29, J31, J32: the page's dialogs, SMS, picture cache and file sharing. */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndFilesJobsTest {
    private MainActivity activity;
    private WebContrl page;
    /**
     * This is where setPictureCache and shareFilePrint are expected to write. It is built from the
     * activity's cache dir, and the asserts read the saved bytes from here.
     */
    private File download;

    @Before
    public void start() {
        activity = AppTestSupport.startApp().get();
        WebView webView = activity.findViewById(R.id.webview);
        page = AppTestSupport.bridge(webView, "jscallback");
        download = new File(activity.getCacheDir(), "Download");
    }

    @Test
    public void j8ShowToastShowsTheMessageButNotAnEmptyOne() throws Exception {
        // An empty message must show no toast at all, so the latest toast stays null. The
        // non-empty call after it proves that toasts do appear.
        fromPage(() -> page.showToast(""));
        assertNull(ShadowToast.getLatestToast());
        fromPage(() -> page.showToast("已保存"));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j9ShowLoadingThenDismissLoading() throws Exception {
        fromPage(() -> page.showLoading());
        // The dialog reference is kept before dismissing. The check after dismissLoading then
        // looks at that same dialog's state, not at whatever dialog is latest.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        assertTrue(dialog.isShowing());
        fromPage(() -> page.dismissLoading());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void j10ShowAlertShowsMaterialDialog() throws Exception {
        fromPage(() -> page.showAlert("提示", "内容"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog);
        assertTrue(dialog.isShowing());
        assertEquals("提示", text(dialog, com.afollestad.materialdialogs.R.id.md_text_title));
        assertEquals("内容", text(dialog, com.afollestad.materialdialogs.R.id.md_text_message));
        // showAlert gets only a title and a message, so the positive button's label comes from the
        // app itself.
        assertEquals("确定", text(dialog, com.afollestad.materialdialogs.R.id.md_button_positive));
    }

    @Test
    public void j29SendSmsStartsSendToOrToastsBadJson() throws Exception {
        // A JSON body with cellPhone and content becomes an ACTION_SENDTO intent. Its URI is
        // smsto: plus the number, and the content goes in the sms_body extra.
        fromPage(() -> page.sendSMSMessage("{\"cellPhone\":\"10086\",\"content\":\"hi\"}"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // Text that is not JSON starts nothing and toasts the format error. The SMS intent was
        // already taken off the queue above, so a null here means this call started nothing.
        fromPage(() -> page.sendSMSMessage("cellPhone=10086"));
        assertEquals("格式错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void j31PictureCacheSavesAndReadsBack() throws Exception {
        // A 4×3 PNG is wrapped in a data URL. The raw PNG bytes are kept so the saved file can be
        // compared byte for byte.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        fromPage(() -> page.setPictureCache("a.png", data));
        // The file on disk holds the decoded image bytes, not the data URL text.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(download, "a.png").toPath()));
        String back = fromPage(() -> page.getPictureCache("a.png"));
        assertTrue(back.startsWith("data:image/png;base64,"));
        // The read-back is a data URL again. Decoding everything after the first comma and finding
        // a 4×3 bitmap shows the image survives the round trip.
        byte[] backBytes = Base64.decode(back.substring(back.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(backBytes, 0, backBytes.length);
        assertEquals(4, decoded.getWidth());
        assertEquals(3, decoded.getHeight());

        // A .jpg name given PNG data writes no file.
        fromPage(() -> page.setPictureCache("b.jpg", data));
        assertFalse(new File(download, "b.jpg").exists());
        // A name that climbs out with ../ must not create c.png beside Download in the cache dir.
        fromPage(() -> page.setPictureCache("../c.png", data));
        assertFalse(new File(activity.getCacheDir(), "c.png").exists());
        // Asking for a name that has no file returns null.
        assertNull(fromPage(() -> page.getPictureCache("none.png")));
    }

    @Test
    public void j32ShareFilePrintWritesFileAndStartsChooser() throws Exception {
        AppTestSupport.forgetFileProviderRoots();
        byte[] pdf = "%PDF-1.4".getBytes("UTF-8");
        // The JSON carries the file as a data URL with its MIME type, plus a separate fileName.
        // The written file must equal the decoded payload exactly.
        String json = "{\"fileJsonData\":\"data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP)
                + "\",\"fileName\":\"a.pdf\"}";
        fromPage(() -> page.shareFilePrint(json));
        assertArrayEquals(pdf, Files.readAllBytes(new File(download, "a.pdf").toPath()));

        // The share arrives wrapped in ACTION_CHOOSER, and the ACTION_SEND intent is its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI uses the app's fileprovider authority and a "cache" segment for the cache root.
        // So cacheDir/Download/a.pdf comes out as cache/Download/a.pdf.
        assertEquals("content://com.valnotro.cloud.fileprovider/cache/Download/a.pdf", uri.toString());
    }

    /**
     * Finds a view by id inside the dialog and reads its text. The view must exist and be a
     * TextView, or this throws.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
