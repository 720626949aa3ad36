// Host-only Robolectric shadow of android.graphics.YuvImage.compressToJpeg: Robolectric 4.18.1
// has no YuvImage encoder (it returns false and writes nothing), so the NV21 crop is turned into
// RGB here and written as a JPEG with javax.imageio. Not part of the app.
package stubs.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Any format other than NV21 throws here, whereas Android's YuvImage.compressToJpeg also
        // encodes YUY2.
        if (realYuvImage.getYuvFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("Only ImageFormat.NV21 is supported here.");
        }
        int imageWidth = realYuvImage.getWidth();
        int imageHeight = realYuvImage.getHeight();
        if (!new Rect(0, 0, imageWidth, imageHeight).contains(rectangle)) {
            throw new IllegalArgumentException("rectangle is not inside the image");
        }
        // 和 Android 一样：NV21 的裁剪起点和宽高取偶数
        int width = rectangle.width() & ~1;
        int height = rectangle.height() & ~1;
        rectangle.left &= ~1;
        rectangle.top &= ~1;
        rectangle.right = rectangle.left + width;
        rectangle.bottom = rectangle.top + height;

        byte[] data = realYuvImage.getYuvData();
        int[] strides = realYuvImage.getStrides();
        int yStride = strides[0];
        int vuStride = strides[1];
        int vuStart = yStride * imageHeight;

        // YCbCr (JFIF, 全范围) -> RGB
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int y0 = rectangle.top + row;
            for (int col = 0; col < width; col++) {
                int x0 = rectangle.left + col;
                int y = data[y0 * yStride + x0] & 0xff;
                int vu = vuStart + (y0 / 2) * vuStride + (x0 / 2) * 2;
                int cr = (data[vu] & 0xff) - 128;
                int cb = (data[vu + 1] & 0xff) - 128;
                int r = clamp(Math.round(y + 1.402f * cr));
                int g = clamp(Math.round(y - 0.344136f * cb - 0.714136f * cr));
                int b = clamp(Math.round(y + 1.772f * cb));
                rgb[row * width + col] = (r << 16) | (g << 8) | b;
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, rgb, 0, width);

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // quality goes on without a range check; Android throws IllegalArgumentException for
            // quality outside 0 to 100.
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            out.close();
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
        return true;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
