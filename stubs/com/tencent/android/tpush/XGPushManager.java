// Stand-in for the Tencent push SDK (com.tencent.android.tpush), which no registry serves:
// registers this install for push. The device token is made once per install (a random UUID kept
// in the app's SharedPreferences) and handed to onSuccess; unregisterPush marks the install as
// no longer registered.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
    private static final String PREFS = "tpush_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REGISTERED = "registered";

    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        prefs.edit().putString(KEY_TOKEN, token).putBoolean(KEY_REGISTERED, true).apply();
        callback.onSuccess(token, 0);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().putBoolean(KEY_REGISTERED, false).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
