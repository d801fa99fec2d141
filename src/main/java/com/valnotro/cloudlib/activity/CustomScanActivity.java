/*
 * Decodes one code from the camera preview and finishes at once with the result. The scanner view
 * is paused and resumed along with the activity, so the camera is not held while the screen is
 * hidden.
 */
package com.valnotro.cloudlib.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.valnotro.cloudlib.R;

/**
 * Scans one code with the camera and returns result code 200 with the text under "result" and the
 * "scanParams" extra handed back as it came.
 */
public class CustomScanActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scan);
        barcodeView = findViewById(R.id.barcode_view);
        // decodeSingle stops after the first decoded code, so onScanned runs once per scan.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                onScanned(result.getText());
            }
        });
    }

    public void onScanned(String text) {
        Intent intent = new Intent();
        intent.putExtra("result", text);
        // The caller's scanParams is echoed back untouched so it can match the result to its
        // request; it is null when the caller sent none.
        intent.putExtra("scanParams", getIntent().getStringExtra("scanParams"));
        // 200 is a custom result code, not RESULT_OK, so callers must test for 200.
        setResult(200, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
