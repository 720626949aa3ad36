/*
 * Rotates a bitmap by whole degrees into a new bitmap, using a rotation Matrix applied with
 * filtering.
 */
package com.talranor.ocr.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 识别前的图片处理
 */
public class TesseractUtil {

    /**
     * 旋转图片，返回新图片
     */
    public static Bitmap rotateToDegrees(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
