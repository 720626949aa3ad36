// Stand-in for OpenCV's Android org.opencv.android.Utils (its natives are Android-only):
// Bitmap <-> Mat copies done in Java over openpnp's opencv.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    // Bitmap -> CV_8UC4 Mat，字节顺序 R,G,B,A
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    // 4 通道 RGBA 或 1 通道灰度 Mat -> 同样大小的 ARGB Bitmap
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int channels = mat.channels();
        // A 3-channel Mat is rejected here, though OpenCV's own matToBitmap also accepts CV_8UC3.
        if (mat.cols() != w || mat.rows() != h || mat.depth() != CvType.CV_8U
                || (channels != 1 && channels != 4)) {
            throw new IllegalArgumentException("Mat must be CV_8UC1 or CV_8UC4 of the bitmap's size");
        }
        byte[] data = new byte[w * h * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            if (channels == 1) {
                int g = data[i] & 0xff;
                pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
            } else {
                int r = data[i * 4] & 0xff;
                int g = data[i * 4 + 1] & 0xff;
                int b = data[i * 4 + 2] & 0xff;
                int a = data[i * 4 + 3] & 0xff;
                pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
