/*
 * Tests the rules under the file jobs directly. The path test seeds Download, then builds three
 * things: a sibling folder whose name starts with "Download", an outside folder, and a symlink
 * from Download to that outside folder. It then expects writes, reads and shares to stay inside
 * Download, while a real subfolder is still allowed. The size test makes files of exact lengths to
 * probe ImageFileUtil.isBigImageFile at the 8 MiB edge and on inputs that are not files. The MIME
 * test feeds FileUtil.shareFileIntent names one at a time and reads the type of each wrapped
 * ACTION_SEND.
 */
package com.valnotro.cloud;

import static com.valnotro.cloud.AppTestSupport.fromPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.WebView;

import com.valnotro.cloud.activity.MainActivity;
import com.valnotro.cloudlib.jsInterface.WebContrl;
import com.valnotro.cloudlib.utils.FileUtil;
import com.valnotro.cloudlib.utils.ImageFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** The rules the file jobs rest on: the folder guards, the big-image size rule, the shared file's MIME type. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pathGuardsKeepPageFilesInsideDownload() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        WebContrl page = AppTestSupport.bridge((WebView) activity.findViewById(R.id.webview), "jscallback");
        File cache = app.getCacheDir();
        File download = new File(cache, "Download");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String png = "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        // Saving seed.png first makes sure Download exists, so the sub folder and the link can be
        // created inside it below.
        fromPage(() -> page.setPictureCache("seed.png", png));
        // Download2 has Download's name as a prefix. A check that compared path strings by prefix
        // alone would accept ../Download2, and the test expects that folder to stay empty.
        File sibling = new File(cache, "Download2");
        File outside = new File(cache, "outside");
        assertTrue(sibling.mkdir() && outside.mkdir() && new File(download, "sub").mkdir());
        // The link sits inside Download by name but points at outside. A write through it must be
        // refused once the path is resolved.
        Files.createSymbolicLink(new File(download, "link").toPath(), outside.toPath());

        fromPage(() -> page.setPictureCache("../Download2/a.png", png));
        fromPage(() -> page.setPictureCache("link/b.png", png));
        // A plain subfolder of Download is accepted, so the guard refuses only paths that end up
        // outside Download.
        fromPage(() -> page.setPictureCache("sub/c.png", png));
        assertEquals(0, sibling.list().length);
        assertEquals(0, outside.list().length);
        assertTrue(new File(download, "sub/c.png").exists());

        // d.png is a valid PNG one level above Download. A null for ../d.png therefore shows the
        // read was refused because of its path, not because the file was missing or unreadable.
        Files.copy(new File(download, "seed.png").toPath(), new File(cache, "d.png").toPath());
        assertTrue(fromPage(() -> page.getPictureCache("seed.png")).startsWith("data:image/png;base64,"));
        assertNull(fromPage(() -> page.getPictureCache("../d.png")));

        // A share whose fileName climbs out writes no file and starts no chooser.
        fromPage(() -> page.shareFilePrint("{\"fileJsonData\":\"data:application/pdf;base64,JVBE\",\"fileName\":\"../e.pdf\"}"));
        assertFalse(new File(cache, "e.pdf").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bigImageIsAnImageOfEightMibOrMore() throws Exception {
        File dir = app.getCacheDir();
        // 8 × 1024 × 1024 = 8,388,608 bytes. One byte less is not big and exactly that is, so the
        // rule is length >= 8 MiB.
        long eightMib = 8 * 1024 * 1024;
        assertFalse(ImageFileUtil.isBigImageFile(sized(dir, "a.jpg", eightMib - 1)));
        // The upper-case .JPG still counts, so the extension check ignores case. The pdf of the
        // same size does not count.
        assertTrue(ImageFileUtil.isBigImageFile(sized(dir, "b.JPG", eightMib)));
        assertFalse(ImageFileUtil.isBigImageFile(sized(dir, "d.pdf", eightMib)));
        // A missing file, a directory named like an image, and an empty path all answer false
        // rather than throwing.
        assertFalse(ImageFileUtil.isBigImageFile(new File(dir, "missing.png").getPath()));
        assertTrue(new File(dir, "folder.png").mkdir());
        assertFalse(ImageFileUtil.isBigImageFile(new File(dir, "folder.png").getPath()));
        assertFalse(ImageFileUtil.isBigImageFile(""));
    }

    /**
     * setLength creates or resizes the file to the exact length without writing its bytes, so the
     * 8 MiB cases cost no real data. The method returns the path string that isBigImageFile takes.
     */
    private static String sized(File dir, String name, long length) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file.getPath();
    }

    @Test
    public void sharedFileTypeFollowsTheLastExtension() throws Exception {
        AppTestSupport.forgetFileProviderRoots();
        // Each row pairs a file name with the expected type. q1.report.xlsx shows that only the
        // last dot counts, a.PDF shows that case is ignored, and a name with no dot falls back to
        // application/pdf.
        String[][] cases = {
                {"a.doc", "application/msword"},
                {"a.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"q1.report.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"a.xls", "application/vnd.ms-excel"},
                {"a.pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"a.txt", "text/plain"},
                {"a.zip", "application/zip"},
                {"a.PDF", "application/pdf"},
                {"noextension", "application/pdf"},
        };
        // A plain Activity is enough, because shareFileIntent starts the chooser itself from the
        // activity, folder and name it is given.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String dir = app.getCacheDir().getPath();
        for (String[] c : cases) {
            FileUtil.shareFileIntent(activity, dir, c[0]);
            // getNextStartedActivity removes each intent from the queue, so every loop pass reads
            // the chooser started by its own call.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The file name is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[1], send.getType());
            // The stream URI ends with the row's name, which ties the shared URI to that file.
            assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/" + c[0]));
        }
    }
}
