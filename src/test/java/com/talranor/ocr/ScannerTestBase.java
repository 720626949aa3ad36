package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.TextureView;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.talranor.ocr.camera2.Camera2Listener;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The test plays the camera device: camera "0" is registered with the camera service, the preview
 * surface becomes available as the window system would make it, and YUV frames are handed to the
 * screen as the sensor would hand them (camera2 YUV_420_888 planes, chroma pixel stride 2).
 */
public abstract class ScannerTestBase extends ScreenTestBase {
    public static final int W = 1920;
    public static final int H = 1080;

    @Before
    public void registerCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480))
                .addOutputSize(new Size(W, H))
                .addOutputSize(new Size(3840, 2160))
                .build());
        CameraManager manager = (CameraManager) gd.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** Makes the preview surface available, then waits for the camera and the OCR engines. */
    public void startCamera(final Activity screen) throws Exception {
        TextureView preview = screen.findViewById(R.id.texture_preview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                preview.getWidth(), preview.getHeight());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "0".equals(field(screen, "openedCameraId")) && gd.getTessApiPool().size() == 50;
            }
        });
    }

    public static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Hands one frame of luma to the screen, with neutral chroma. */
    public static void feed(Camera2Listener screen, byte[] luma) {
        byte[] u = new byte[W * H / 2 - 1];
        Arrays.fill(u, (byte) 128);
        screen.onPreview(luma, u, u.clone(), new Size(W, H), W);
    }

    /** Hands the same frame over and over, as a camera held still would, until the field is filled. */
    public static void feedUntilFilled(final Camera2Listener screen, final byte[] frame, final TextView field)
            throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                feed(screen, frame);
                return field.getText().length() > 0;
            }
        });
    }

    /** A frame showing a Code 128 barcode whose bars lie across the sensor frame. */
    public static byte[] barcodeFrame(String code) {
        BitMatrix bits = new Code128Writer().encode(code, com.google.zxing.BarcodeFormat.CODE_128, 0, 1);
        int module = Math.min(6, (H - 100) / bits.getWidth());
        int top = (H - bits.getWidth() * module) / 2;
        byte[] luma = new byte[W * H];
        for (int row = 0; row < H; row++) {
            int m = (row - top) / module;
            boolean dark = row >= top && m < bits.getWidth() && bits.get(m, 0);
            Arrays.fill(luma, row * W, (row + 1) * W, (byte) (dark ? 0 : 255));
        }
        return luma;
    }

    /** A frame showing a printed line of text inside the phone frame of the screen. */
    public static byte[] textFrame(Activity screen, String text) {
        DisplayMetrics metrics = new DisplayMetrics();
        screen.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scale = (float) W / metrics.heightPixels;
        Bitmap line = Bitmap.createBitmap(640, 110, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(line);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(76);
        paint.setAntiAlias(true);
        canvas.drawText(text, 10, 85, paint);
        // The sensor lies a quarter turn from the screen: the line reads from bottom to top.
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        Bitmap turned = Bitmap.createBitmap(line, 0, 0, line.getWidth(), line.getHeight(), matrix, true);
        int left = W / 2 - turned.getWidth() / 2;
        int top = (int) (metrics.widthPixels / 2 * scale) - turned.getHeight() / 2;
        byte[] luma = new byte[W * H];
        Arrays.fill(luma, (byte) 255);
        int[] pixels = new int[turned.getWidth() * turned.getHeight()];
        turned.getPixels(pixels, 0, turned.getWidth(), 0, 0, turned.getWidth(), turned.getHeight());
        for (int y = 0; y < turned.getHeight(); y++) {
            for (int x = 0; x < turned.getWidth(); x++) {
                int c = pixels[y * turned.getWidth() + x];
                int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                luma[(top + y) * W + left + x] = (byte) grey;
            }
        }
        return luma;
    }

    /** The screen got a preview size in range, onPause closes the camera, onDestroy lets the preview go. */
    public static void assertCameraClosedAndReleased(ActivityController<?> controller) throws Exception {
        Object helper = field(controller.get(), "camera2Helper");
        assertEquals(new Size(W, H), field(helper, "mPreviewSize"));
        CameraDevice camera = (CameraDevice) field(helper, "mCameraDevice");
        controller.pause();
        try {
            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            fail("camera still open");
        } catch (IllegalStateException closed) {
            // closed by stop()
        }
        TextureView preview = controller.get().findViewById(R.id.texture_preview);
        controller.stop().destroy();
        assertEquals(null, preview.getSurfaceTextureListener());
    }
}
