package com.valnotro.cloudlib.network.download;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.valnotro.cloudlib.bean.LoginVo;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs file downloads and the app login request on background threads and reports every event
 * on the main thread, where the callers touch dialogs and the WebView.
 */
public class DownLoadManager {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /** LoginVo has no getters: its fields are written under their own names. */
    private static final SerializeConfig FIELD_CONFIG = new SerializeConfig(true);

    private static DownLoadManager instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized DownLoadManager getInstance() {
        if (instance == null) {
            instance = new DownLoadManager();
        }
        return instance;
    }

    /**
     * GETs url and saves the body as the callback's file; a non-2xx reply is an error.
     */
    public void load(final String url, final ProgressCallBack<ResponseBody> callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callBack::onStart);
        new Thread(() -> {
            try {
                Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                final ResponseBody body = response.body();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code());
                }
                callBack.saveFile(body);
                handler.post(() -> {
                    callBack.onSuccess(body);
                    callBack.onCompleted();
                });
            } catch (Exception e) {
                handler.post(() -> callBack.onError(e));
            }
        }).start();
    }

    /**
     * POSTs the LoginVo as JSON to url and hands the reply text to onSuccess, or a message to
     * onError; onStart comes first and onFinish last.
     */
    public void appLogin(final String url, final LoginVo loginVo, final RequestCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callback::onStart);
        new Thread(() -> {
            try {
                RequestBody requestBody = RequestBody.create(JSON_TYPE, JSON.toJSONString(loginVo, FIELD_CONFIG));
                Response response = client.newCall(new Request.Builder().url(url).post(requestBody).build()).execute();
                final String text = response.body().string();
                if (response.isSuccessful()) {
                    handler.post(() -> callback.onSuccess(text));
                } else {
                    handler.post(() -> callback.onError("HTTP " + response.code() + " " + text));
                }
            } catch (Exception e) {
                handler.post(() -> callback.onError(String.valueOf(e.getMessage())));
            }
            handler.post(callback::onFinish);
        }).start();
    }
}
