package com.valnotro.cloudlib.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Shows the PDF file named by the "path" extra, each page rendered at screen width into an
 * ImageView of a vertical scrolling list.
 */
public class PdfViewerActivity extends AppCompatActivity {
    private static final String TAG = "---PdfViewerActivity---";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);

        String path = getIntent().getStringExtra("path");
        int width = getResources().getDisplayMetrics().widthPixels;
        // the renderer owns the file descriptor and closes it with itself
        try (PdfRenderer renderer = new PdfRenderer(
                ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(),
                        Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                pages.addView(imageView);
            }
        } catch (Exception | LinkageError e) {
            // an unreadable file, or a host whose PdfRenderer cannot run, leaves the screen empty
            Log.e(TAG, "open pdf failed: " + path, e);
        }
    }
}
