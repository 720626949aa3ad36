/*
 * Keeps the application context and talks to the update server. Two calls fetch the latest app and
 * trained-data versions into GlobData. updateTrainedData compares the server's trained-data
 * version with the one stored through DBUtils; if they differ, it downloads the file under a
 * temporary name and swaps it in on the UI thread, then closes the loading dialog. loadTessApiPool
 * tops the GlobData engine pool up to TESS_POOL_SIZE on a background thread and adds the new
 * engines on the UI thread. Dismissals from network callbacks are posted to the main thread.
 */
package com.talranor.ocr.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.hb.dialog.dialog.LoadingDialog;
import com.talranor.ocr.GlobData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 版本检查、字库更新、识别引擎池等公共方法
 */
public class Utils {
    private static final String TAG = "Utils";

    // 更新服务器
    public static final String UPDATE_SERVER = "https://app-downloads.example";
    // 识别引擎池大小，扫描页面轮流使用 0..49
    public static final int TESS_POOL_SIZE = 50;

    /**
     * Set to the application context, not the Activity passed to init, so the static field does
     * not keep an activity alive. It is null until init runs.
     */
    private static Context context;
    // 正在加载的引擎池，只在UI线程读写
    private static List<TessBaseAPI> loadingPool;

    /**
     * 保存应用context，供工具类使用
     */
    public static void init(Context context) {
        Utils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * 获取最新的客户端版本
     */
    public static void getLatestAppVersion(final GlobData gd) {
        // A new client is made per call and the request is enqueued, so the method returns at
        // once. The result reaches GlobData later, on an OkHttp worker thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(UPDATE_SERVER + "/api/app/latest").get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gd.say("获取最新版本信息失败，请检查设备网络连接");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whatever the HTTP status, so an error reply is judged only by
                // its success field or by a parse failure.
                String res = response.body().string();
                try {
                    JSONObject json = JSON.parseObject(res);
                    // Only an explicit true counts as success; a missing or false field takes the
                    // message branch.
                    if (Boolean.TRUE.equals(json.getBoolean("success"))) {
                        // forceUpdate first: StartPageActivity reads it as soon as the version is set
                        gd.setForceUpdate(json.getBooleanValue("forceUpdate"));
                        gd.setAppVersion(json.getString("version"));
                    } else {
                        gd.say("获取最新版本信息失败，" + json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    gd.say("获取最新版本信息失败，请检查设备网络连接");
                }
            }
        });
    }

    /**
     * 获取最新的字库版本
     */
    public static void getLatestTrainedDataVersion(final GlobData gd) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(UPDATE_SERVER + "/api/trainedData/latest").get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gd.say("获取字库版本信息失败，请检查设备网络连接");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject json = JSON.parseObject(res);
                    if (Boolean.TRUE.equals(json.getBoolean("success"))) {
                        gd.setTrainedDataVersion(json.getString("version"));
                    } else {
                        gd.say("获取字库版本信息失败，" + json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    gd.say("获取字库版本信息失败，请检查设备网络连接");
                }
            }
        });
    }

    /**
     * 最新字库版本与数据库中的不同时，下载到字库目录并记录新版本。完成后关闭gd的加载框。
     */
    public static void updateTrainedData(final GlobData gd, final DBUtils dbUtils) {
        final LoadingDialog loading = gd.getLoading();
        // The local version is read on the calling thread before the request is queued, so the
        // comparison uses the value stored at call time.
        final String localVersion = dbUtils.queryTrainedDataVersion();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(UPDATE_SERVER + "/api/trainedData/latest").get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gd.say("获取字库版本信息失败，请检查设备网络连接");
                dismissOnUiThread(mainHandler, loading);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                String version;
                try {
                    JSONObject json = JSON.parseObject(res);
                    if (!Boolean.TRUE.equals(json.getBoolean("success"))) {
                        gd.say("获取字库版本信息失败，" + json.getString("message"));
                        dismissOnUiThread(mainHandler, loading);
                        return;
                    }
                    version = json.getString("version");
                } catch (JSONException e) {
                    e.printStackTrace();
                    gd.say("获取字库版本信息失败，请检查设备网络连接");
                    dismissOnUiThread(mainHandler, loading);
                    return;
                }

                // A successful reply without a version is treated like an unchanged one: nothing
                // is downloaded and the dialog just closes. For example, if the local and server
                // versions are the same string, the download is skipped.
                if (version == null || version.equals(localVersion)) {
                    dismissOnUiThread(mainHandler, loading);
                } else {
                    // The same client is reused for the file request. The handler and dialog are
                    // passed on so the download path can close the dialog on every outcome.
                    downloadTrainedData(gd, dbUtils, client, version, mainHandler, loading);
                }
            }
        });
    }

    private static void downloadTrainedData(final GlobData gd, final DBUtils dbUtils, OkHttpClient client,
                                            final String version, final Handler mainHandler,
                                            final LoadingDialog loading) {
        Request request = new Request.Builder().url(UPDATE_SERVER + "/api/trainedData/file/" + version).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gd.say("字库更新失败，请检查设备网络连接");
                dismissOnUiThread(mainHandler, loading);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // MainActivity creates the folder only after this call was made
                File fold = new File(gd.getTessFileFoldPath());
                final File target = new File(fold, "xyt.traineddata");
                // Writing to a side file keeps a partly downloaded body from replacing the model
                // at target. On any IOException the side file is deleted.
                final File temp = new File(fold, "xyt.traineddata.download");
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // mkdirs covers the folder not existing yet. Its result is not checked; a
                    // failure shows up as an IOException from FileOutputStream.
                    fold.mkdirs();
                    copy(response.body().byteStream(), new FileOutputStream(temp));
                } catch (IOException e) {
                    e.printStackTrace();
                    temp.delete();
                    gd.say("字库更新失败，请检查设备网络连接");
                    dismissOnUiThread(mainHandler, loading);
                    return;
                } finally {
                    // Closing the response in finally releases the connection on both success and
                    // failure.
                    response.close();
                }

                // The file is put in place on the UI thread, so it lands after MainActivity's
                // onCreate has copied the shipped model and is not overwritten by that copy.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The new version is recorded in the database and GlobData only after a
                        // successful rename. If the swap fails, the stored version stays old and
                        // the next update call compares against it again.
                        if (temp.renameTo(target)) {
                            dbUtils.updateTrainedDataVersion(version);
                            gd.setLocalDataVersion(version);
                        } else {
                            Log.e(TAG, "rename failed: " + temp);
                            gd.say("字库更新失败");
                        }
                        loading.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Used on every failure or no-change path, all of which run on OkHttp threads, so the caller's
     * dialog is always dismissed on the main thread.
     */
    private static void dismissOnUiThread(Handler mainHandler, final LoadingDialog loading) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loading.dismiss();
            }
        });
    }

    /**
     * 把assets中的文件复制到目标文件
     */
    public static void copyToSdCard(AssetManager assets, Context context, String assetName, File target) throws IOException {
        // copy closes both the asset stream and the file stream when it finishes or throws.
        copy(assets.open(assetName), new FileOutputStream(target));
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then flushes. The finally block closes
     * both streams even when a read or write throws.
     */
    private static void copy(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * 识别引擎池不足50个时，显示加载框，在后台线程补足，完成后关闭加载框
     */
    public static void loadTessApiPool(final GlobData gd, final LoadingDialog loadingDialog, final Activity activity) {
        // Called from onResume on the UI thread; a second call for the same pool adds no
        // engines while the first is still creating them.
        final int missing = TESS_POOL_SIZE - gd.getTessApiPool().size();
        // loadingPool equal to the current pool means a load for that list is running; a replaced
        // pool list is loaded afresh. Example: with 47 engines present, missing is 3 and only
        // three are created.
        if (loadingPool == gd.getTessApiPool() || missing <= 0) {
            return;
        }
        loadingPool = gd.getTessApiPool();

        loadingDialog.setMessage("识别引擎加载中...");
        loadingDialog.show();

        new Thread() {
            @Override
            public void run() {
                // Engines are collected in a local list and added in one step on the UI thread, so
                // the shared pool list is changed only there.
                final List<TessBaseAPI> apis = new ArrayList<>();
                for (int i = 0; i < missing; i++) {
                    TessBaseAPI api = new TessBaseAPI();
                    // The loop stops at the first init failure, but the engines made so far are
                    // still added. The pool can then stay below TESS_POOL_SIZE, and a later call
                    // tries again for the rest.
                    if (!api.init(gd.getTessLibPath(), "xyt")) {
                        Log.e(TAG, "TessBaseAPI init failed: " + gd.getTessLibPath());
                        gd.say("文字识别引擎加载失败");
                        break;
                    }
                    apis.add(api);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gd.getTessApiPool().addAll(apis);
                        // Clearing the marker lets a later call start a new load if the pool is
                        // still short.
                        loadingPool = null;
                        loadingDialog.dismiss();
                    }
                });
            }
        }.start();
    }
}
