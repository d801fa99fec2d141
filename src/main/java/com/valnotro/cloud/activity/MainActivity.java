/*
 * Hosts the app's main H5 WebView screen and handles native requests the page raises as events:
 * push registration and unregistration, APK download and install, generic HTTP calls, and
 * processing a shared invoice file. onCreate registers all the observers once. Each handler ends
 * by running a JavaScript function in the WebView on the UI thread. The shared-file path lives in
 * invoiceFilePath. It is read from shared preferences (and that cache cleared), compressed by
 * callInvoiceStep if too large, attached to INVOICE_SHARE requests, and deleted and reset when the
 * HTTP result arrives.
 */
package com.valnotro.cloud.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.valnotro.cloud.R;
import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.base.ConfigConstant;
import com.valnotro.cloudlib.base.ConfigConstant.EventType;
import com.valnotro.cloudlib.http.RetrofitUtils;
import com.valnotro.cloudlib.http.callback.StringCallback;
import com.valnotro.cloudlib.network.download.DownLoadManager;
import com.valnotro.cloudlib.network.download.ProgressCallBack;
import com.valnotro.cloudlib.utils.ApkUtil;
import com.valnotro.cloudlib.utils.CheckEmptyUtil;
import com.valnotro.cloudlib.utils.FileUtil;
import com.valnotro.cloudlib.utils.ImageFileUtil;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.PathUtil;
import com.valnotro.cloudlib.utils.SharePreUtil;
import com.valnotro.cloudlib.utils.ToastUtils;
import com.valnotro.cloudlib.view.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

public class MainActivity extends MainH5Activity {
	public static final String TAG = "---" + MainActivity.class.getSimpleName() + "---";

	/**
	 * Created on the first showDialog call and reused after that.
	 */
	LoadingDialog loadingDialog;

	/**
	 * Built and styled on the first download, then reused for later downloads.
	 */
	private ProgressDialog progressDialog;

	/**
	 * “共享文件”文件真实存储的路径
	 */
	private String invoiceFilePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh launch (no saved state) keeps the splash for 2000 ms; a restored activity keeps
		// it for 1000 ms.
		if (CheckEmptyUtil.isEmpty(savedInstanceState)) {
			initView(2000);
		} else {
			initView(1000);
		}
		// 添加事件监听
		addEventListener();

		// The current version name is written to shared preferences under APP_VERSION_NAME on
		// every creation.
		setVersion();
	}

	private void setVersion() {
		String versionName = ApkUtil.getVersionName(getApplicationContext());
		SharePreUtil.putString(getApplicationContext(),
				ConfigConstant.APP_VERSION_NAME, versionName);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// 分享
		if (!TextUtils.isEmpty(
				invoiceFilePath = SharePreUtil.getString(this, ConfigConstant.SHARE_FILE_CACHE, ""))) {
			// The if-condition above both loads the cached path into invoiceFilePath and tests it.
			// Clearing the cache here means a later intent does not process the same file again.
			SharePreUtil.putString(bridge.getActivity(), ConfigConstant.SHARE_FILE_CACHE, "");
			callInvoiceStep();
		}
	}

	/**
	 * 添加事件监听
	 */
	private void addEventListener() {

		// 注册推送并回传设备token
		registerSubscriber(EVENT_KEY_QA, EventType.SEND_PUSH_TOKEN, Boolean.class)
				.observe(this, aBoolean -> {
					// Registration happens only when the event value is true; false is ignored.
					if (aBoolean) {
						XGPushManager.registerPush(MainActivity.this, new XGIOperateCallback() {
							@Override
							public void onSuccess(Object data, int flag) {
								Log.d("TPush", "注册成功，设备token为：" + data);

								// The push callback's thread is not tied to the UI. post moves the
								// script call onto the WebView's thread, where evaluateJavascript
								// must run.
								webView.post(() -> {
									Logger.info(TAG, "----" + "SEND_PUSH_TOKEN" + "------" + data);
									// Places the token between single quotes, e.g. data abc gives
									// showDeviceInfoResult('android','abc').
									String fun = "showDeviceInfoResult" + "('" + "android" +"','" +data + "')";
									Logger.info(TAG, "----" + "SEND_PUSH_TOKEN" + "---fun---" + fun);
									webView.evaluateJavascript(fun,null);
								});
							}
							@Override
							public void onFail(Object data, int errCode, String msg) {
								Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
							}
						});
					}
				});

		// 取消信鸽通知
		registerSubscriber(EVENT_KEY_QA, EventType.UN_REGIST_XG, Boolean.class)
				.observe(this, aBoolean -> {
					if (aBoolean) {

						Logger.info(TAG, "----" + "UN_REGIST_XG" + "------");
						XGPushManager.unregisterPush(getApplicationContext());
					}
				});

		// 执行安装APK
		registerSubscriber(EVENT_KEY_QA, EventType.DOWNLOAD_APK, String.class)
				.observe(this, baseUrl -> {
					// An empty download URL does nothing, so no progress dialog appears.
					if (!CheckEmptyUtil.isEmpty(baseUrl)) {
						showUpdataDialog(baseUrl);
					}
				});

		// 通用网络请求
		registerSubscriber(EVENT_KEY_QA, EventType.COMMON_HTTP_REQUEST, String.class)
				.observe(this, jsObject -> {
					if (!CheckEmptyUtil.isEmpty(jsObject)) {
						showHttpRequest(jsObject);
					}
				});

		// 开始生成票夹
		registerSubscriber(EVENT_KEY_QA, EventType.CALL_INVOICE_STEP, String.class)
				.observe(this, invoiceFilePath -> {

					// The path is read from the shared-preference cache and the cache emptied at
					// once, so each cached path is used only once.
					MainActivity.this.invoiceFilePath =
							SharePreUtil.getString(MainActivity.this, ConfigConstant.SHARE_FILE_CACHE, "");
					SharePreUtil.putString(bridge.getActivity(), ConfigConstant.SHARE_FILE_CACHE, "");

					callInvoiceStep();
				});
	}

	/**
	 * 展示Apk安装Dialog
	 */
	private void showUpdataDialog(String baseUrl) {

		String destFileDir = ApkUtil.getCachePath(this) + "/Download/";
		// The current time in milliseconds gives each download a new file name, so earlier
		// downloads are not overwritten.
		String destFileName = "update" + System.currentTimeMillis() + ".apk";

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("正在下载...");
			// Not cancelable: only onCompleted or onError closes it.
			progressDialog.setCancelable(false);
		}

		progressDialog.show();

		DownLoadManager.getInstance().load(baseUrl,
				new ProgressCallBack<ResponseBody>(destFileDir, destFileName, this) {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onCompleted() {
						progressDialog.dismiss();

					}

					@Override
					public void onSuccess(ResponseBody responseBody) {
						ToastUtils.showShortSafe("文件下载完成！");
						// Installs only if the file exists and passes isSignedLikeThisApp. A file
						// that fails the check is deleted.
						if (FileUtil.fileExists(destFileDir, destFileName)) {
							File apkFile = new File(destFileDir, destFileName);
							if (isSignedLikeThisApp(apkFile)) {
								ApkUtil.installApk(MainActivity.this, apkFile);
							} else {
								apkFile.delete();
								ToastUtils.showShortSafe("文件下载失败！");
							}
						}
					}

					@Override
					public void progress(final long progress, final long total) {
						progressDialog.setMax((int) total);
						progressDialog.setProgress((int) progress);

					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						ToastUtils.showShortSafe("文件下载失败！");
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * Returns true only if the archive parses, declares this app's own package name, carries at
	 * least one signature, and its signature array matches the installed app's element by element
	 * in order. Any exception gives false.
	 */
	private boolean isSignedLikeThisApp(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param jsObject 请求的JSON，含 trafficTag 与可选的 requestTarget
	 */
	private void showHttpRequest(String jsObject) {
		try {
			Logger.info(TAG, "showHttpRequest----jsObject------ json = " + jsObject);
			// The JSON is parsed into a map. trafficTag is captured so the reply can be matched to
			// this request on the page.
			Map<String, Object> map = JSON.parseObject(jsObject, Map.class);
			String trafficTag = (String) map.get(RetrofitUtils.TRAFFIC_TAG);
			// EXTERNAL_PARAM is replaced with a JSON string built from the request's
			// REQUEST_TARGET.
			map.put(RetrofitUtils.EXTERNAL_PARAM, getRequestExternalParam(map));
			Logger.info(TAG, "showHttpRequest----map------ map = " + JSON.toJSONString(map));

			// The loading dialog is shown before the call; both callbacks dismiss it.
			showDialog();
			RetrofitUtils.executeAsync(MainActivity.this, map, new StringCallback() {
				@Override
				public void onSuccess(String s) {

					Logger.info(TAG, "RetrofitUtils.executeAsync----success------result = " + s);
					dismissDialog();
					setHttpRequestData(trafficTag, s);
				}

				@Override
				public void onFailure(Throwable t) {

					Logger.info(TAG, "RetrofitUtils.executeAsync----onFailure------ msg = " + t.getMessage());
					dismissDialog();
					// On failure the page still gets a reply for its tag, with an empty result.
					setHttpRequestData(trafficTag, "");
				}
			});
		} catch (Exception e) {
			// A parse or cast error closes the dialog without calling the page back.
			Logger.info(TAG, "showHttpRequest----Exception------ msg = " + e.getMessage());
			e.printStackTrace();

			dismissDialog();
		}
	}

	/**
	 * Returns "" when there is no target. Returns "{}" for any other target, or for INVOICE_SHARE
	 * with no pending file. Otherwise returns an object whose FILE_LIST entry is a one-element
	 * list holding invoiceFilePath.
	 */
	private String getRequestExternalParam(Map<String, Object> requestJsonMap) {
		// A non-string REQUEST_TARGET throws ClassCastException here, which showHttpRequest's
		// catch handles.
		String requestTarget = (String) requestJsonMap.get(RetrofitUtils.REQUEST_TARGET);
		if (TextUtils.isEmpty(requestTarget)) return "";
		Map<String, Object> map = new HashMap<>();

		if (requestTarget.equals(RetrofitUtils.INVOICE_SHARE)) {
			// 如果是文件分享

			if (TextUtils.isEmpty(invoiceFilePath)) return JSON.toJSONString(map);

			List<String> paths = new ArrayList<>();
			paths.add(invoiceFilePath);
			map.put(RetrofitUtils.FILE_LIST, paths);
		}

		return JSON.toJSONString(map);
	}

	private void setHttpRequestData(String trafficTag, String s) {
		// Runs after every HTTP result, success or failure and whatever the target, so a shared
		// file is uploaded at most once.
		PathUtil.deleteFile(invoiceFilePath);

		invoiceFilePath = "";

		webView.post(() -> {
			Logger.info(TAG, "----" + "setHttpRequestData" + "------" + "result = " + s);
			// 参数以转义后的JS字符串传入，避免结果中的引号或换行破坏脚本
			String fun1 = "showHttpRequestResult(" + JSON.toJSONString(String.valueOf(trafficTag)) + ","
					+ JSON.toJSONString(String.valueOf(s)) + ")";
			// String.valueOf turns a null tag into the text "null" before quoting. E.g. tag t1
			// with result {"a":1} gives showHttpRequestResult("t1","{\"a\":1}").
			webView.evaluateJavascript(fun1, null);
		});
	}

	/**
	 *
	 * 开始生成票夹
	 */
	private void callInvoiceStep() {
		// File checks and compression run off the UI thread; only the script call is posted back
		// to the WebView.
		new Thread(() -> {
			try {
				// An oversized image is compressed once. If it is still too big, the compressed
				// copy is deleted, the path cleared, and the page not notified. Otherwise the
				// compressed path replaces the original.
				if (ImageFileUtil.isBigImageFile(invoiceFilePath)) {
					String newFilePath = ImageFileUtil.compressQuality(invoiceFilePath, MainActivity.this);
					if (ImageFileUtil.isBigImageFile(newFilePath)) {
						ToastUtils.showShortSafe("分享文件超过上传大小无法上传！");

						PathUtil.deleteFile(newFilePath);
						invoiceFilePath = "";
						return;
					} else {
						invoiceFilePath = newFilePath;
					}
				}

				Logger.info(TAG, "----" + "callInvoiceStep" + "------" + "invoiceFilePath.size = " + ImageFileUtil.getFileSize(invoiceFilePath));
				Logger.info(TAG, "----" + "callInvoiceStep" + "------" + "invoiceFilePath = " + invoiceFilePath);

				// With no file path the page is never asked to start the invoice step.
				if (TextUtils.isEmpty(invoiceFilePath)) return;

				webView.post(() -> {
					Logger.info(TAG, "----" + "callInvoiceStep" + "------");
					String fun1 = "callInvoiceStep" + "()";
					webView.evaluateJavascript(fun1, null);
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	private void initView(Integer milliseconds) {
		// The splash covers the WebView until setTimeout reveals it.
		findViewById(R.id.splash_bg).setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);
		setTimeout(milliseconds);
	}

	private void setTimeout(int milliseconds) {
		// The Handler binds to the calling thread's looper; onCreate runs on the main thread, so
		// the reveal runs there too.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.webview).setVisibility(View.VISIBLE);
				findViewById(R.id.splash_bg).setVisibility(View.GONE);
			}
		}, milliseconds);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void showDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(MainActivity.this);
		}

		loadingDialog.show();
	}

	@Override
	public void dismissDialog() {
		// The checks let this be called when no dialog was ever created or it is already hidden.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
