/*
 * Process-wide singleton that downloads an app version's APK with OkHttp from Utils.UPDATE_SERVER
 * into the app's external files directory, reporting progress and the result to a listener.
 * installAPK then opens the system installer for the last downloaded file through FileProvider.
 * download must succeed first, because installAPK uses the context and apkFile it sets. Listener
 * callbacks run on OkHttp's background threads, not the main thread.
 */
package com.talranor.ocr.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 新版APP下载、安装
 */
public class DownloadUtil {

    /**
     * getUriForFile requires a FileProvider registered under this authority.
     */
    private static final String AUTHORITY = "com.talranor.ocr.fileprovider";

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;
    private Context context;
    private File apkFile; // 已下载的安装包

    private DownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * Creates the instance lazily; synchronized so concurrent first calls share one.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * 下载指定版本的安装包到应用的外部文件目录
     */
    public void download(Activity activity, final String version, final OnDownloadListener listener) {
        // The application context is stored, not the activity, and installAPK uses it later.
        context = activity.getApplicationContext();
        final File dir = activity.getExternalFilesDir(null);

        // The version string is appended to the URL path as given.
        Request request = new Request.Builder().url(Utils.UPDATE_SERVER + "/api/app/apk/" + version).get().build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The file name includes the version; an existing file with that name is
                // overwritten.
                File file = new File(dir, "xyt-" + version + ".apk");
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // A non-2xx status is turned into an IOException, so it takes the same path as
                    // a network error: file deleted, failure reported.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    // contentLength is -1 when the server sends no length.
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    long sum = 0;
                    int lastProgress = -1;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Example: 1,000,000 of 2,000,000 bytes gives 50; with an unknown length
                        // every update is 0, so onDownloading fires once with 0.
                        int progress = total > 0 ? (int) (sum * 100 / total) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            listener.onDownloading(progress);
                        }
                    }
                    fos.flush();
                    // Closed before success is reported so the file is complete; nulling fos stops
                    // a second close in finally.
                    fos.close();
                    fos = null;
                    // Set before onDownloadSuccess, so the listener can call installAPK from it.
                    apkFile = file;
                    listener.onDownloadSuccess(file);
                } catch (IOException e) {
                    // Removes a partial file so a failed download leaves nothing behind.
                    file.delete();
                    listener.onDownloadFailed(e);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                    // The response is closed on every path.
                    response.close();
                }
            }
        });
    }

    /**
     * 打开系统安装器安装已下载的安装包
     */
    public void installAPK() {
        // Posted to the main looper, so it can be called from download's background callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Uri uri = FileProvider.getUriForFile(context, AUTHORITY, apkFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // Grants the installer read access to the content URI; NEW_TASK is needed to start
                // an activity from an application context.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(File file);

        /**
         * 下载进度(百分比)
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed(Exception e);
    }
}
