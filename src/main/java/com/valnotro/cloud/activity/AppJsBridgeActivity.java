/*
 * Routes the library JS-bridge activity's main H5 page to this app's MainActivity.
 */
package com.valnotro.cloud.activity;

import com.valnotro.cloudlib.activity.JsBridgeActivity;

public class AppJsBridgeActivity extends JsBridgeActivity {
    @Override
    protected void goMainH5Page(String callUrl) {
        goMainH5Page(callUrl, MainActivity.class);
    }
}
