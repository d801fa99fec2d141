/*
 * Both public overloads build a Call from DownLoadApi and pass it to execute. execute calls
 * onStart on the caller's thread, then runs the blocking request and the file write on a new
 * thread. Results return through a main-looper Handler, so onFinish and onFailure run on the main
 * thread.
 */
package com.valnotro.cloudlib.http.download;

import android.os.Handler;
import android.os.Looper;

import com.valnotro.cloudlib.http.api.DownLoadApi;
import com.valnotro.cloudlib.http.callback.DownLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Downloads through DownLoadApi on a background thread into the callback's folder and file name,
 * then reports onFinish(path) or onFailure(message) on the main thread. A non-2xx reply fails.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * Created lazily under the class lock.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void executeDownLoadAsync(Retrofit retrofit, Map<String, Object> header, String url, DownLoadCallback callback) {
        execute(retrofit.create(DownLoadApi.class).downLoadApi(header, url), callback);
    }

    public void executeDownLoadAsync(Retrofit retrofit, Map<String, Object> header, String url, Map<String, Object> params, DownLoadCallback callback) {
        execute(retrofit.create(DownLoadApi.class).downLoadApi(header, url, params), callback);
    }

    private void execute(final Call<ResponseBody> call, final DownLoadCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // onStart runs synchronously, before the worker starts, on whatever thread called
        // executeDownLoadAsync.
        callback.onStart();
        new Thread(() -> {
            try {
                Response<ResponseBody> response = call.execute();
                if (!response.isSuccessful()) {
                    // The error body is closed to release the connection before the failure is
                    // reported; a 404 reports "HTTP 404".
                    response.errorBody().close();
                    handler.post(() -> callback.onFailure("HTTP " + response.code()));
                    return;
                }
                final String path = save(response.body(), callback);
                handler.post(() -> callback.onFinish(path));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so onFailure
                // never receives null.
                handler.post(() -> callback.onFailure(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private String save(ResponseBody body, DownLoadCallback callback) throws Exception {
        // The result of mkdirs is ignored; if the folder cannot be made, opening the file throws
        // and the failure goes through the catch.
        File folder = new File(callback.getPath());
        folder.mkdirs();
        File file = new File(folder, callback.getFileName());
        // Closing the body's stream releases the response; an existing file with the same name is
        // overwritten.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return file.getAbsolutePath();
    }
}
