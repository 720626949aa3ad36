// Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI (its natives are
// Android-only): the same calls, with the OCR done by bytedeco's tesseract 5 on the host.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.BytePointer;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {

    // 一个引擎同一时间只能给一个线程用，所以下面的方法都加了 synchronized
    private final org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();

    // dataPath 是 tessdata 的上一级目录（tess-two 的约定），tesseract 5 要 tessdata 目录本身
    public synchronized boolean init(String dataPath, String language) {
        String tessdata = new File(dataPath, "tessdata").getAbsolutePath();
        return api.Init(tessdata, language) == 0;
    }

    // 按像素转成 8 位灰度图交给 tesseract
    public synchronized void setImage(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            grey[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        api.SetImage(grey, w, h, 1, w);
    }

    // 和 tess-two 一样去掉首尾空白
    public synchronized String getUTF8Text() {
        BytePointer text = api.GetUTF8Text();
        if (text == null || text.isNull()) {
            return null;
        }
        String result = new String(text.getStringBytes(), StandardCharsets.UTF_8);
        text.deallocate();
        return result.trim();
    }

    public synchronized void clear() {
        api.Clear();
    }
}
