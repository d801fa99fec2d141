/*
 * Turns a loosely typed request description into Retrofit calls for GET, POST, multipart upload
 * and file download, reporting each outcome through a string callback. The map-based executeAsync
 * reads the request fields, gets a Retrofit for the base URL, parses the extra parameters into a
 * map and dispatches to doGet, doPost, doUploadFile or doDownLoadFile. These pick a with-body or
 * without-body overload, which builds a CommonApi or UpLoadApi proxy and enqueues the call, or
 * hands downloads to DownloadManager. Short overloads that take no Retrofit use the shared string
 * Retrofit from RetrofitManager. Bad input is answered with an empty string through onSuccess, not
 * through an error.
 */
package com.valnotro.cloudlib.http;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.valnotro.cloudlib.http.api.CommonApi;
import com.valnotro.cloudlib.http.api.UpLoadApi;
import com.valnotro.cloudlib.http.callback.DownLoadCallback;
import com.valnotro.cloudlib.http.callback.ResponseCallback;
import com.valnotro.cloudlib.http.callback.RetrofitStringCallback;
import com.valnotro.cloudlib.http.callback.StringCallback;
import com.valnotro.cloudlib.http.download.DownloadManager;
import com.valnotro.cloudlib.utils.ApkUtil;
import com.valnotro.cloudlib.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RetrofitUtils {

    /**
     * Keys and values read from the param map handed to the map-based executeAsync.
     */
    private static final String REQUEST_TYPE = "requestType";
    private static final String URL = "url";
    private static final String BASE_URL = "baseUrl";
    private static final String ACTION = "action";
    private static final String FILE_NAME = "fileName";
    public static final String TRAFFIC_TAG = "trafficTag";
    public static final String REQUEST_TARGET = "requestTarget";
    /**
     * 参数
     */
    public static final String HEADER = "header";
    public static final String BODY = "body";
    public static final String FILE_LIST = "fileList";
    public static final String EXTERNAL_PARAM = "externalParam";

    /**
     * 接口类型枚举
     */
    private static final String GET = "get";
    private static final String POST = "post";
    private static final String UPLOAD = "upload";
    private static final String DOWNLOAD = "download";
    /**
     * When REQUEST_TARGET has this value, the request is sent as an upload whatever requestType
     * says.
     */
    public static final String INVOICE_SHARE = "fileShare";

    /**
     * Input is checked first, then parsed, then routed; the first three steps only read param.
     * Every early exit reports onSuccess("") rather than a failure, so callers must treat an empty
     * result as "nothing done".
     */
    public static void executeAsync(final Context context, Map<String, Object> param, final StringCallback callback) {
        if (param == null || param.isEmpty()) {
            callback.onSuccess("");
            return;
        }

        String requestType = (String) param.get(REQUEST_TYPE);
        String requestTarget = (String) param.get(REQUEST_TARGET);
        String baseUrl = (String) param.get(BASE_URL);
        String url = (String) param.get(URL);
        // The JSON round trip turns whatever object sits under HEADER into a plain Map, so the
        // caller may pass a map, a bean or a JSON object.
        Map<String, Object> header = JSON.parseObject(JSON.toJSONString(param.get(HEADER)), Map.class);
        String body = (String) param.get(BODY);
        String externalParam = (String) param.get(EXTERNAL_PARAM);

        // Routing needs all three fields; a missing one ends the call here, and it also keeps the
        // switch below from receiving a null requestType.
        if (TextUtils.isEmpty(requestType) || TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(url)) {
            callback.onSuccess("");
            return;
        }

        Retrofit retrofit = RetrofitManager.getInstance().getRetrofit(baseUrl);

        //externalParam 转成 Map
        Map<String, Object> bodyMap;
        // Missing or malformed externalParam falls back to an empty map, so the request is sent
        // without parameters.
        try {
            bodyMap = JSON.parseObject(externalParam, Map.class);
            if (bodyMap == null) bodyMap = new HashMap<>();
        } catch (Exception e) {
            bodyMap = new HashMap<>();
            e.printStackTrace();
        }

        Logger.info("---MainActivity---", "executeAsync----bodyMap------ bodyMap = " + JSON.toJSONString(bodyMap));
        // 文件分享走上传接口
        if (INVOICE_SHARE.equals(requestTarget)) {
            // The BODY string is passed in the action slot, so it becomes the upload part name or
            // names.
            doUploadFile(retrofit, header, url, body, bodyMap, callback);
            return;
        }

        // An unrecognised requestType falls into default, which sends nothing and never invokes
        // the callback.
        switch (requestType) {
            case GET:
                doGet(retrofit, header, url, bodyMap, callback);
                break;
            case POST:
                doPost(retrofit, header, url, bodyMap, callback);
                break;
            case UPLOAD:
                doUploadFile(retrofit, header, url, body, bodyMap, callback);
                break;
            case DOWNLOAD:
                // Here too BODY fills the action slot; for a download it becomes the action passed
                // to DownLoadCallback.
                doDownLoadFile(context, retrofit, header, url, body, bodyMap, callback);
                break;
            default:
                break;
        }
    }

    /**
     * Generic variant for a caller-built Call. Only a successful response reaches onSuccess; a
     * non-2xx response calls neither onSuccess nor onFailure, and a null callback is skipped.
     */
    public static <T> void executeAsync(Call<T> call, final ResponseCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        callback.onSuccess(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * A null or empty map selects the executeGet overload without query parameters; otherwise the
     * map is passed as parameters.
     */
    public static void doGet(Retrofit retrofit, Map<String, Object> header, String url, Map<String, Object> body, final StringCallback callback) {
        if (body == null || body.isEmpty()) {
            get(retrofit, header, url, callback);
        } else {
            get(retrofit, header, url, body, callback);
        }
    }

    /**
     * Same choice as doGet, between the two executePost overloads.
     */
    public static void doPost(Retrofit retrofit, Map<String, Object> header, String url, Map<String, Object> body, final StringCallback callback) {
        if (body == null || body.isEmpty()) {
            post(retrofit, header, url, callback);
        } else {
            post(retrofit, header, url, body, callback);
        }
    }

    /**
     * Same choice between the two DownloadManager entry points.
     */
    public static void commonDownLoadFile(Retrofit retrofit, Map<String, Object> header, String url, Map<String, Object> body, final DownLoadCallback downLoadCallback) {
        if (body == null || body.isEmpty()) {
            downLoadFile(retrofit, header, url, downLoadCallback);
        } else {
            downLoadFile(retrofit, header, url, body, downLoadCallback);
        }
    }

    /**
     * An empty list reports "" at once; one path goes through the single-part upload, two or more
     * through the part-map upload.
     */
    public static void commonUpLoadFile(Retrofit retrofit, Map<String, Object> header, String url, List<String> listPath, String action, final StringCallback callback) {
        if (listPath == null || listPath.isEmpty()) {
            callback.onSuccess("");
            return;
        }

        if (listPath.size() == 1) {
            Logger.info("---MainActivity---", "commonUpLoadFile----listPath.size()------" + "listPath.size() = " + listPath.size());
            upLoadFile(retrofit, header, url, listPath.get(0), action, callback);
        } else {
            upLoadFiles(retrofit, header, url, listPath, action, callback);
        }
    }

    /**
     * body must be non-null, since fileName is read from it; executeAsync always supplies at least
     * an empty map. The file is saved under a Download subfolder of the cache path, whose trailing
     * slash the folder check below relies on.
     */
    public static void doDownLoadFile(Context context, Retrofit retrofit, Map<String, Object> header, String url, String action, final Map<String, Object> body, final StringCallback callback) {
        StringBuffer stringBuffer = new StringBuffer();
        String fileCachePath = ApkUtil.getCachePath(context) + "/Download/";

        String fileName = (String) body.get(FILE_NAME);
        if (TextUtils.isEmpty(fileName)) {
            // Fallback name is "download_fileName_" plus the current epoch milliseconds, e.g.
            // "download_fileName_1234" at millisecond 1234.
            stringBuffer.append(DOWNLOAD).append("_").append("fileName").append("_").append(new Date().getTime());
            fileName = stringBuffer.toString();
            // The buffer is cleared so the action fallback below starts from an empty buffer.
            stringBuffer.setLength(0);
        }

        // A fileName such as "../a.apk" resolves outside the Download folder and fails here,
        // ending with onSuccess("") before any request is sent.
        if (!isInsideFolder(fileCachePath, fileName)) {
            callback.onSuccess("");
            return;
        }

        if (TextUtils.isEmpty(action)) {
            // Fallback action is "download_action_" plus the epoch milliseconds.
            stringBuffer.append(DOWNLOAD).append("_").append(ACTION).append("_").append(new Date().getTime());
            action = stringBuffer.toString();
        }
        Logger.info("---MainActivity---", "doDownLoadFile----action------" + "action = " + action);
        commonDownLoadFile(retrofit, header, url, body, new DownLoadCallback(fileCachePath, fileName, action) {
            @Override
            public void onFinish(String path) {
                callback.onSuccess(path);
            }

            @Override
            public void onFailure(String e) {
                // Download failures are reported as an empty successful result, matching the other
                // error paths.
                callback.onSuccess("");
            }
        });
    }

    public static void doUploadFile(Retrofit retrofit, Map<String, Object> header, String url, String action, final Map<String, Object> body, final StringCallback callback) {
        // FILE_LIST comes from the parsed externalParam map; the cast is unchecked, so its
        // elements are used directly as file paths.
        List<String> fileList = (List<String>) body.get(FILE_LIST);
        if (fileList == null || fileList.isEmpty()) {
            callback.onSuccess("");
            return;
        }
        Logger.info("---MainActivity---", "doUploadFile----action------" + "action = " + action);
        commonUpLoadFile(retrofit, header, url, fileList, action, callback);
    }

    /**
     * ==============get===================
     */
    public static void get(Map<String, Object> header, String url, StringCallback callback) {
        // Overloads without a Retrofit argument all use the shared string Retrofit and then
        // delegate to the explicit-Retrofit version.
        Retrofit retrofit = RetrofitManager.getInstance().getStringRetrofit();
        get(retrofit, header, url, callback);
    }

    public static void get(Retrofit retrofit, Map<String, Object> header, String url, StringCallback callback) {
        // A new API proxy is built on every call from the given Retrofit.
        CommonApi api = retrofit.create(CommonApi.class);
        Call<Object> call = api.executeGet(header, url);
        call.enqueue(new RetrofitStringCallback(callback));
    }

    public static void get(Map<String, Object> header, String url, Map<String, Object> body, StringCallback callback) {
        Retrofit retrofit = RetrofitManager.getInstance().getStringRetrofit();
        get(retrofit, header, url, body, callback);
    }

    public static void get(Retrofit retrofit, Map<String, Object> header, String url, Map<String, Object> body, StringCallback callback) {
        CommonApi api = retrofit.create(CommonApi.class);
        Call<Object> call = api.executeGet(header, url, body);
        call.enqueue(new RetrofitStringCallback(callback));
    }

    /**
     * post==================
     */
    public static void post(Map<String, Object> header, String url, StringCallback callback) {
        Retrofit retrofit = RetrofitManager.getInstance().getStringRetrofit();
        post(retrofit, header, url, callback);
    }

    public static void post(Retrofit retrofit, Map<String, Object> header, String url, StringCallback callback) {
        CommonApi api = retrofit.create(CommonApi.class);
        Call<Object> call = api.executePost(header, url);
        call.enqueue(new RetrofitStringCallback(callback));
    }

    public static void post(Map<String, Object> header, String url, Map<String, Object> body, StringCallback callback) {
        Retrofit retrofit = RetrofitManager.getInstance().getStringRetrofit();
        post(retrofit, header, url, body, callback);
    }

    public static void post(Retrofit retrofit, Map<String, Object> header, String url, Map<String, Object> body, StringCallback callback) {
        CommonApi api = retrofit.create(CommonApi.class);
        Call<Object> call = api.executePost(header, url, body);
        call.enqueue(new RetrofitStringCallback(callback));
    }

    /**
     * ============down==================
     */
    public static void downLoadFile(Map<String, Object> header, String url, final DownLoadCallback downLoadCallback) {
        Retrofit retrofit = RetrofitManager.getInstance().getStringRetrofit();
        downLoadFile(retrofit, header, url, downLoadCallback);
    }

    public static void downLoadFile(Retrofit retrofit, Map<String, Object> header, String url, final DownLoadCallback downLoadCallback) {
        DownloadManager.getInstance().executeDownLoadAsync(retrofit, header, url, downLoadCallback);
    }

    public static void downLoadFile(Map<String, Object> header, String url, Map<String, Object> body, final DownLoadCallback downLoadCallback) {
        Retrofit retrofit = RetrofitManager.getInstance().getStringRetrofit();
        downLoadFile(retrofit, header, url, body, downLoadCallback);
    }

    public static void downLoadFile(Retrofit retrofit, Map<String, Object> header, String url, Map<String, Object> body, final DownLoadCallback downLoadCallback) {
        DownloadManager.getInstance().executeDownLoadAsync(retrofit, header, url, body, downLoadCallback);
    }

    /**
     * upLoad=================
     */
    public static void upLoadFile(Map<String, Object> header, String url, String filePath, String action, final StringCallback callback) {
        Retrofit retrofit = RetrofitManager.getInstance().getStringRetrofit();
        upLoadFile(retrofit, header, url, filePath, action, callback);
    }

    /**
     * upLoad
     * @param action form part name; a generated one is used when empty
     */
    public static void upLoadFile(Retrofit retrofit, Map<String, Object> header, String url, String filePath, String action, final StringCallback callback) {
        UpLoadApi api = retrofit.create(UpLoadApi.class);
        // Without an action the part name is "upload_action_" plus epoch milliseconds, e.g.
        // "upload_action_1234".
        String partName = TextUtils.isEmpty(action) ? UPLOAD + "_" + ACTION + "_" + new Date().getTime() : action;
        File file = new File(filePath);
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData(partName, file.getName(), requestBody);
        Call<Object> call = api.uploadFileApi(header, url, part);
        call.enqueue(new RetrofitStringCallback(callback));
    }

    /**
     * upLoadFiles
     */
    public static void upLoadFiles(Map<String, Object> header, String url, List<String> listPath, String action, final StringCallback callback) {
        Retrofit retrofit = RetrofitManager.getInstance().getStringRetrofit();
        upLoadFiles(retrofit, header, url, listPath, action, callback);
    }

    /**
     * upLoadFiles
     * @param action comma-separated part names, one per file
     */
    public static void upLoadFiles(Retrofit retrofit, Map<String, Object> header, String url, List<String> listPath, String action, final StringCallback callback) {
        // Keys become part names in the Retrofit part map; entries with the same key overwrite
        // each other, and the HashMap does not keep listPath order.
        Map<String, RequestBody> partList = new HashMap<>();

        if (listPath != null && !listPath.isEmpty()) {
            for (int i = 0; i < listPath.size(); i++) {
                // With no action, every file gets a time-based name, and files handled in the same
                // millisecond share it; their keys still differ by file name.
                String partName = TextUtils.isEmpty(action) ? UPLOAD + "_" + ACTION + "_" + new Date().getTime() : getActionFromPaths(action, i);
                File file = new File(listPath.get(i));
                RequestBody requestBody = RequestBody.create(MediaType.parse("*/*"), file);
                // Retrofit writes the key inside name="..." of the Content-Disposition header, so
                // appending the quote and filename yields name="part"; filename="x.jpg" for each
                // file.
                partList.put(partName + "\"; filename=\"" + file.getName(), requestBody);
            }
        }

        UpLoadApi api = retrofit.create(UpLoadApi.class);
        Call<Object> call = api.uploadFilesApi(header, url, partList);
        call.enqueue(new RetrofitStringCallback(callback));
    }

    /**
     * Both paths are canonicalised, which resolves ".." segments and symbolic links, before
     * comparing. Requiring the trailing separator means a sibling such as "Download2" does not
     * count as inside "Download", and a name resolving to the folder itself fails. An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks the part name for file index from a comma-separated list. For "a,b": index 0 gives
     * "a", index 1 gives "b", index 2 gets a generated name. A value without commas serves only
     * index 0. split drops trailing empty strings, so "a,b," yields two names.
     */
    private static String getActionFromPaths(String actions, int index) {
        if (actions.contains(",")) {
            String[] parts = actions.split(",");
            if (parts.length > index) {
                actions = parts[index];
            } else {
                actions = UPLOAD + "_" + ACTION + "_" + new Date().getTime();
            }
        } else if (index != 0) {
            actions = UPLOAD + "_" + ACTION + "_" + new Date().getTime();
        }
        return actions;
    }
}
