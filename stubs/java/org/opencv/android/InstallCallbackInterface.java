// Stand-in for OpenCV's Android org.opencv.android.InstallCallbackInterface: only the type the
// app's loader callbacks take (there is no OpenCV Manager to install on the host).
package org.opencv.android;

public interface InstallCallbackInterface {
}
