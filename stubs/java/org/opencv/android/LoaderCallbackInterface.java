// Stand-in for OpenCV's Android org.opencv.android.LoaderCallbackInterface (OpenCV's Android
// part has Android-only natives; openpnp's opencv does the image work on the host).
package org.opencv.android;

public interface LoaderCallbackInterface {
    // OpenCV 加载成功
    int SUCCESS = 0;
    // OpenCV 加载失败
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);

    void onPackageInstall(int operation, InstallCallbackInterface callback);
}
