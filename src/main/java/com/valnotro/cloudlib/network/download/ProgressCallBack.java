package com.valnotro.cloudlib.network.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Receives the events of one download saved as destFileDir/destFileName. DownLoadManager calls
 * every method on the main thread: onStart, progress while saving, then onSuccess and
 * onCompleted, or onError.
 */
public abstract class ProgressCallBack<T> {

    private final String destFileDir;
    private final String destFileName;
    private final Handler handler;

    public ProgressCallBack(String destFileDir, String destFileName, Context context) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
        this.handler = new Handler(context.getMainLooper());
    }

    public void onStart() {
    }

    public abstract void onCompleted();

    public abstract void onSuccess(T t);

    public abstract void progress(long progress, long total);

    public abstract void onError(Throwable e);

    /**
     * Writes the body to destFileDir/destFileName (creating the folder), posting the bytes written
     * so far and the total (-1 when unknown) to progress on the main thread.
     */
    void saveFile(ResponseBody body) throws IOException {
        File dir = new File(destFileDir);
        dir.mkdirs();
        final long total = body.contentLength();
        long sum = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(new File(dir, destFileName))) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sum += len;
                final long current = sum;
                handler.post(() -> progress(current, total));
            }
        }
    }
}
