// Stand-in for OpenCV's Android org.opencv.android.OpenCVLoader (its natives are Android-only):
// loads openpnp's bundled OpenCV natives for the host.
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class OpenCVLoader {

    private static final String TAG = "OpenCVLoader";

    // 加载 openpnp 自带的本地库，成功返回 true
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (LinkageError | RuntimeException e) {
            Log.e(TAG, "OpenCV natives not loaded", e);
            return false;
        }
    }

    // 异步版本：在界面线程把加载结果交给回调
    public static boolean initAsync(String version, Context appContext,
                                    final LoaderCallbackInterface callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onManagerConnected(initDebug()
                        ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
            }
        });
        return true;
    }
}
