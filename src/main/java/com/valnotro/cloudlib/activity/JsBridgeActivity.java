/*
 * Test screen whose buttons open bundled asset pages in MainH5Activity. Both the back button and
 * the back key set result code 501 before closing.
 */
package com.valnotro.cloudlib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.valnotro.cloudlib.R;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.utils.ToastUtils;

public class JsBridgeActivity extends AppCompatActivity implements View.OnClickListener {
    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js_bridge);
        getView(R.id.h5TextPage).setOnClickListener(this);
        getView(R.id.xunfeiTest).setOnClickListener(this);
        getView(R.id.activity_back).setOnClickListener(this);
    }

    void showToast(Object object) {
        ToastUtils.showLongSafe(object.toString());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.h5TextPage) {
            goMainH5Page("file:///android_asset/test.html");
        } else if (v.getId() == R.id.xunfeiTest) {
            goMainH5Page("file:///android_asset/xunfei.html");
        } else if (v.getId() == R.id.activity_back) {
            // Same result code as onBackPressed, so the caller sees 501 however this screen is
            // left.
            setResult(501, new Intent());
            finish();
        }
    }

    protected void goMainH5Page(String url) {
        goMainH5Page(url, MainH5Activity.class);
    }

    /**
     * The URL goes into a Bundle under MAIN_HOME_URL_KEY, and a fromTestActivity flag marks where
     * the launch came from. overridePendingTransition(0, 0) turns off the switch animation.
     */
    protected void goMainH5Page(String url, Class aclass) {
        Intent intent = new Intent();
        intent.setClass(this, aclass);
        Bundle b = new Bundle();
        b.putString(ConfigConstant.MAIN_HOME_URL_KEY, url);
        intent.putExtras(b);
        intent.putExtra("fromTestActivity", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, so that it
        // reaches the caller.
        setResult(501, new Intent());
        super.onBackPressed();
    }
}
