// Stand-in for OpenCV's Android org.opencv.android.BaseLoaderCallback: the default handling of
// the loader's result (openpnp's opencv does the image work on the host).
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    // SUCCESS 由应用自己处理；失败时记日志，界面是 Activity 时关闭它
    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV loading failed!");
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }

    // 主机上没有 OpenCV Manager 可安装
    @Override
    public void onPackageInstall(int operation, InstallCallbackInterface callback) {
        Log.e(TAG, "OpenCV Manager is not available");
    }
}
