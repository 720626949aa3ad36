package com.talranor.ocr.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 相机帧格式转换、图片缩放
 *
 * All three converters write NV21 with rows of `stride` bytes: the luma plane (stride * height),
 * then V,U pairs at half resolution both ways (stride * height / 2). The planes are the ones
 * Camera2Helper.onPreview hands over: whole plane buffers of a YUV_420_888 image, whose luma row
 * stride is `stride`.
 */
public class ImageUtil {

    /**
     * y.length / u.length == 2: YUV_420_888 with chroma pixel stride 2 (semi-planar memory, the
     * usual camera case). Each chroma plane has height / 2 rows of `stride` bytes with its own
     * samples at even offsets.
     */
    public static void yuv422ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        int ySize = stride * height;
        System.arraycopy(y, 0, nv21, 0, Math.min(y.length, ySize));
        int uvSize = ySize / 2;
        for (int i = 0; i + 1 < uvSize; i += 2) {
            // the last chroma sample of a plane buffer may be cut off
            if (i < v.length) {
                nv21[ySize + i] = v[i];
            }
            if (i < u.length) {
                nv21[ySize + i + 1] = u[i];
            }
        }
    }

    /**
     * y.length / u.length == 4: YUV_420_888 with chroma pixel stride 1 (planar memory). Each
     * chroma plane has height / 2 rows of stride / 2 samples.
     */
    public static void yuv420ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        int ySize = stride * height;
        System.arraycopy(y, 0, nv21, 0, Math.min(y.length, ySize));
        int count = Math.min(Math.min(u.length, v.length), ySize / 4);
        for (int i = 0; i < count; i++) {
            nv21[ySize + i * 2] = v[i];
            nv21[ySize + i * 2 + 1] = u[i];
        }
    }

    /**
     * Any other ratio: full-resolution chroma planes (pixel stride 1, rows of `stride` bytes),
     * sampled every second pixel of every second row.
     */
    public static void yuvToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        int ySize = stride * height;
        System.arraycopy(y, 0, nv21, 0, Math.min(y.length, ySize));
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < stride / 2; col++) {
                int src = row * 2 * stride + col * 2;
                int dst = ySize + row * stride + col * 2;
                if (src < v.length) {
                    nv21[dst] = v[src];
                }
                if (src < u.length) {
                    nv21[dst + 1] = u[src];
                }
            }
        }
    }

    /**
     * 缩放图片，返回新图片
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
