package com.valnotro.cloudlib.http.callback;

/**
 * A DownLoadListener that also names where the download is saved: the folder path and the file
 * name inside it. The action names the download for the caller; saving does not use it.
 * Only onFinish and onFailure have to be written; the other events do nothing unless overridden.
 */
public abstract class DownLoadCallback implements DownLoadListener {

    private final String path;
    private final String fileName;

    public DownLoadCallback(String path, String fileName, String action) {
        this.path = path;
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void progress(int percent, float current, float all) {
    }

    @Override
    public void onCancel(String url) {
    }
}
