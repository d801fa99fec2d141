/*
 * Handles an ACTION_SEND share entirely in onCreate. The shared stream is copied into a share
 * subfolder under a name taken from the sender's display name. The activity finishes whether or
 * not the copy worked, so it never stays on screen. Any failure is only logged, and then neither
 * the preference nor MainActivity is touched.
 */
package com.valnotro.cloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.utils.ApkUtil;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.SharePreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives a file shared from another app: copies it into the app's cache folder (MainActivity
 * deletes the copy once the page has uploaded it), stores the copy's path under
 * ConfigConstant.SHARE_FILE_CACHE and brings MainActivity up.
 */
public class ShareReceiverActivity extends Activity {
    private static final String TAG = "---ShareReceiverActivity---";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // Other actions, or a share without a stream Uri, skip straight to finish().
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) && uri != null) {
            try {
                File dir = new File(ApkUtil.getCachePath(this) + "/share/");
                dir.mkdirs();
                // The millisecond prefix keeps two shares of the same name apart, and getName()
                // keeps only the last segment, so a display name such as docs/b.pdf becomes
                // <millis>_b.pdf inside the share folder.
                File copy = new File(dir, System.currentTimeMillis() + "_" + new File(displayName(uri)).getName());
                // Both streams are closed before the path is stored, so the stored path names a
                // fully written file.
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                SharePreUtil.putString(this, ConfigConstant.SHARE_FILE_CACHE, copy.getAbsolutePath());
                startActivity(new Intent(this, MainActivity.class));
            } catch (Exception e) {
                Logger.error("share failed", e);
            }
        }
        // Reached on every path, including after a logged failure.
        finish();
    }

    /**
     * Asks the provider for the display name; when the query throws or returns no row, it falls
     * back to the Uri's last path segment.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.error("no display name", e);
        }
        return uri.getLastPathSegment();
    }
}
