/*
 * Shows a live camera preview on a TextureView and hands each frame's YUV planes to a
 * Camera2Listener. start() launches a background HandlerThread and opens the camera once the
 * view's SurfaceTexture exists, either at once or later from the texture listener. openCamera
 * picks the camera, preview size and orientation, creates an ImageReader, then asks for the device
 * asynchronously; onOpened builds a capture session that feeds both the preview surface and the
 * reader. A one-permit semaphore is held from the open request until the device callback, so
 * closeCamera waits for an open in progress. stop() closes session, device and reader; release()
 * also ends the thread and drops references.
 */
package com.talranor.ocr.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * camera2 预览：在TextureView上显示预览，通过ImageReader(YUV_420_888)把每一帧交给Camera2Listener
 */
public class Camera2Helper {
    private static final String TAG = "Camera2Helper";

    /**
     * Used only in the onOpened log line.
     */
    private String brand;
    private Camera2Listener camera2Listener;
    /**
     * Upper bound on preview width (x) and height (y); null means no bound.
     */
    private Point maxPreviewSize;
    private Point minPreviewSize;
    /**
     * Preferred camera id; when it is not in the device's list, the first listed id is used.
     */
    private String specificCameraId;
    private Context context;
    private TextureView mTextureView;
    /**
     * Only its aspect ratio is used, to pick the preview size.
     */
    private Point previewViewSize;
    /**
     * A Surface.ROTATION_* value; it drives both the view transform and the orientation passed to
     * onCameraOpened.
     */
    private int rotation;

    private String mCameraId;
    private Size mPreviewSize;
    private int mSensorOrientation;
    /**
     * True only when the selected lens faces front.
     */
    private boolean isMirror;
    private boolean started;
    /**
     * Comes from the view in start() or from onSurfaceTextureAvailable, and is cleared when the
     * texture is destroyed; openCamera runs only while it is set.
     */
    private SurfaceTexture mSurfaceTexture;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Null until setUpCameraOutputs and again after closeCamera; onSurfaceTextureAvailable treats
     * null as "camera not set up yet".
     */
    private ImageReader mImageReader;
    private HandlerThread mBackgroundThread;
    /**
     * Device, session and image callbacks all run on this handler.
     */
    private Handler mBackgroundHandler;
    // 打开、关闭相机互斥
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Only reachable through Builder.build(); copies the builder's values as they are.
     */
    private Camera2Helper(Builder builder) {
        brand = builder.brand;
        camera2Listener = builder.camera2Listener;
        maxPreviewSize = builder.maxPreviewSize;
        minPreviewSize = builder.minPreviewSize;
        specificCameraId = builder.specificCameraId;
        context = builder.context;
        mTextureView = builder.previewDisplayView;
        previewViewSize = builder.previewViewSize;
        rotation = builder.rotation;
    }

    /**
     * 打开相机开始预览；预览控件还不可用时等它可用再打开
     */
    public synchronized void start() {
        // Repeated start() calls do nothing until stop() runs.
        if (started) {
            return;
        }
        started = true;
        // The handler must exist before openCamera, which passes it to the camera open call and
        // the ImageReader.
        startBackgroundThread();
        // If the view already has a surface, the camera is opened now; otherwise
        // onSurfaceTextureAvailable opens it later.
        if (mTextureView.isAvailable()) {
            mSurfaceTexture = mTextureView.getSurfaceTexture();
        }
        // Set in every case so later size changes and a re-created texture reach this helper.
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        if (mSurfaceTexture != null) {
            openCamera();
        }
    }

    /**
     * 关闭预览会话、相机和ImageReader
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // Blocks on the semaphore until any open in progress has got its device callback.
        closeCamera();
    }

    /**
     * 停止并结束后台线程
     */
    public synchronized void release() {
        // Closing happens first, while the background handler still runs.
        stop();
        mTextureView.setSurfaceTextureListener(null);
        // quitSafely followed by join waits for callbacks already due on the thread.
        stopBackgroundThread();
        // Callbacks copy this field into a local and check it for null, so frames or events after
        // release are dropped.
        camera2Listener = null;
        mTextureView = null;
        context = null;
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Locks the helper so this cannot interleave with start() or stop().
            synchronized (Camera2Helper.this) {
                mSurfaceTexture = texture;
                // Opens only while started and not yet set up; after stop() the reader is null, so
                // a new texture reopens the camera only after a fresh start().
                if (started && mImageReader == null) {
                    openCamera();
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // Re-applies the rotate and scale matrix for the new view size.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the view release the texture; with the field cleared, the next
            // start() waits for a new one.
            mSurfaceTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.i(TAG, "onOpened: " + brand + " camera " + mCameraId + " " + mPreviewSize);
            // set before the lock is released, so a waiting stop() sees the device and closes it
            mCameraDevice = cameraDevice;
            // The session request is sent before the permit is released, so a waiting closeCamera
            // sees the device.
            createCameraPreviewSession();
            // Releases the permit taken in openCamera's tryAcquire.
            mCameraOpenCloseLock.release();
            Camera2Listener listener = camera2Listener;
            if (listener != null) {
                // The orientation value comes from getCameraOri using the builder's rotation and
                // this camera's sensor orientation.
                listener.onCameraOpened(cameraDevice, mCameraId, mPreviewSize, getCameraOri(rotation), isMirror);
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // still opening when no device was set: the lock is held for it
            boolean opening = mCameraDevice == null;
            cameraDevice.close();
            mCameraDevice = null;
            // When the device was already set, onOpened has released the permit, so it is not
            // released twice.
            if (opening) {
                mCameraOpenCloseLock.release();
            }
            Camera2Listener listener = camera2Listener;
            if (listener != null) {
                listener.onCameraClosed();
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // still opening when no device was set: the lock is held for it
            boolean opening = mCameraDevice == null;
            cameraDevice.close();
            mCameraDevice = null;
            // Same rule as onDisconnected; the numeric error code is only put into the exception
            // message.
            if (opening) {
                mCameraOpenCloseLock.release();
            }
            Camera2Listener listener = camera2Listener;
            if (listener != null) {
                listener.onCameraError(new Exception("camera error, code " + error));
            }
        }
    };

    private void openCamera() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Must run before configureTransform, which needs mPreviewSize.
            setUpCameraOutputs(manager);
            configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
            // Waits up to 2.5 s for a close in progress; a timeout goes to the catch below and is
            // reported through onCameraError.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            try {
                manager.openCamera(mCameraId, mDeviceStateCallback, mBackgroundHandler);
            } catch (CameraAccessException | SecurityException e) {
                // No device callback will arrive to release the permit, so it is released here
                // before the rethrow.
                mCameraOpenCloseLock.release();
                throw e;
            }
        } catch (Exception e) {
            // Every failure, including no camera, lock timeout or missing permission, is logged
            // and reported instead of thrown.
            Log.e(TAG, "openCamera", e);
            if (camera2Listener != null) {
                camera2Listener.onCameraError(e);
            }
        }
    }

    /**
     * 选择相机、预览尺寸，得到传感器方向、是否镜像，创建ImageReader
     */
    private void setUpCameraOutputs(CameraManager manager) throws CameraAccessException {
        String[] cameraIds = manager.getCameraIdList();
        if (cameraIds.length == 0) {
            throw new IllegalStateException("no camera");
        }
        // Defaults to the first id; the loop below switches to specificCameraId only when it is
        // listed, and a null id matches nothing.
        mCameraId = cameraIds[0];
        for (String id : cameraIds) {
            if (id.equals(specificCameraId)) {
                mCameraId = id;
            }
        }

        CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Sizes usable by the preview texture; YUV sizes are used when the map gives none.
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        }
        mPreviewSize = getBestSupportedSize(sizes);

        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing sensor orientation counts as 0.
        mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        isMirror = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;

        // Holds at most 2 images in YUV_420_888 at the preview size; each setup gets a new
        // listener with its own plane buffers.
        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                ImageFormat.YUV_420_888, 2);
        mImageReader.setOnImageAvailableListener(new OnImageAvailableListenerImpl(), mBackgroundHandler);
    }

    /**
     * 在最小、最大尺寸之间选宽高比最接近预览控件的尺寸，比例相同时取较大的；范围内没有时从全部尺寸中选
     */
    private Size getBestSupportedSize(Size[] sizes) {
        // When no size fits the min and max bounds, all sizes stay candidates.
        Size[] candidates = sizes;
        int inRange = 0;
        for (Size size : sizes) {
            if (isInRange(size)) {
                inRange++;
            }
        }
        if (inRange > 0) {
            candidates = new Size[inRange];
            int i = 0;
            for (Size size : sizes) {
                if (isInRange(size)) {
                    candidates[i++] = size;
                }
            }
        }

        // Sensor sizes are landscape, so the view is compared by its long side over its short side.
        float viewRatio = 0;
        // With no usable view size, viewRatio stays 0, every diff is 0, and the largest-area
        // candidate wins.
        if (previewViewSize != null && previewViewSize.x > 0 && previewViewSize.y > 0) {
            // Example: a 1080x1920 view gives 1920 / 1080, about 1.778.
            viewRatio = (float) Math.max(previewViewSize.x, previewViewSize.y)
                    / Math.min(previewViewSize.x, previewViewSize.y);
        }

        Size best = candidates[0];
        for (Size size : candidates) {
            float diff = viewRatio == 0 ? 0 : Math.abs((float) size.getWidth() / size.getHeight() - viewRatio);
            float bestDiff = viewRatio == 0 ? 0 : Math.abs((float) best.getWidth() / best.getHeight() - viewRatio);
            // Takes a size whose ratio is closer by more than 0.01, or within 0.01 with a larger
            // area; with 1.778, 1920x1080 beats 1280x960 (diff 0.444) and beats 1280x720 by area.
            if (diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f
                    && size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Both bounds are inclusive and checked per side; max 1920x1080 rejects 1920x1440 because 1440
     * > 1080.
     */
    private boolean isInRange(Size size) {
        if (maxPreviewSize != null && (size.getWidth() > maxPreviewSize.x || size.getHeight() > maxPreviewSize.y)) {
            return false;
        }
        if (minPreviewSize != null && (size.getWidth() < minPreviewSize.x || size.getHeight() < minPreviewSize.y)) {
            return false;
        }
        return true;
    }

    /**
     * 预览画面需要旋转的角度：由传感器方向和屏幕旋转得出
     */
    private int getCameraOri(int rotation) {
        // An unknown rotation value counts as 0 degrees.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int result;
        if (isMirror) {
            // Front camera: sensor 270 at ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
            result = (mSensorOrientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera: sensor 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
            result = (mSensorOrientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * 屏幕横置时旋转、缩放预览画面
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // Size changes that arrive before a preview size is chosen are ignored.
        if (mTextureView == null || mPreviewSize == null) {
            return;
        }
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Preview height is used as width and width as height.
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // Landscape: the view is mapped onto the centred buffer rect, scaled up to cover the view,
        // then rotated.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(),
                    (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // 90 * (rotation - 2) gives -90 for ROTATION_90 (1) and 90 for ROTATION_270 (3).
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        // For ROTATION_0 the identity matrix is set, which resets any earlier transform.
        mTextureView.setTransform(matrix);
    }

    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = mSurfaceTexture;
            // Makes the preview surface's buffers match the chosen preview size.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);

            final CaptureRequest.Builder requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Both surfaces are targets, so every repeating frame goes to the view and to the
            // ImageReader.
            requestBuilder.addTarget(surface);
            requestBuilder.addTarget(mImageReader.getSurface());

            // The session's outputs must include every target used by the request.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device may have been closed before configuration finished; the
                            // session is then not used.
                            if (mCameraDevice == null) {
                                return;
                            }
                            mCaptureSession = session;
                            try {
                                session.setRepeatingRequest(requestBuilder.build(), null, mBackgroundHandler);
                            } catch (CameraAccessException | IllegalStateException e) {
                                Log.e(TAG, "setRepeatingRequest", e);
                                if (camera2Listener != null) {
                                    camera2Listener.onCameraError(e);
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            if (camera2Listener != null) {
                                camera2Listener.onCameraError(new Exception("capture session configure failed"));
                            }
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "createCameraPreviewSession", e);
            if (camera2Listener != null) {
                camera2Listener.onCameraError(e);
            }
        }
    }

    private void closeCamera() {
        try {
            // Waits while an open is pending between tryAcquire and the device callback.
            mCameraOpenCloseLock.acquire();
            // Order is session, then device, then reader.
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
                // onCameraClosed is sent only when a device was actually open.
                if (camera2Listener != null) {
                    camera2Listener.onCameraClosed();
                }
            }
            if (mImageReader != null) {
                mImageReader.close();
                // A null reader lets onSurfaceTextureAvailable reopen the camera after a later
                // start().
                mImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        // Only one thread is created; stopBackgroundThread resets the field so release() followed
        // by start() makes a new one.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "stopBackgroundThread", e);
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    /**
     * 每个ImageReader一个，复用自己的三个平面数组
     */
    private class OnImageAvailableListenerImpl implements ImageReader.OnImageAvailableListener {
        /**
         * Reused across frames and reallocated only when the Y plane size changes; onPreview gets
         * the same arrays each time, so their contents are overwritten by the next frame.
         */
        private byte[] y;
        private byte[] u;
        private byte[] v;

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Skips older queued images; returns null when none is ready.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            try {
                Camera2Listener listener = camera2Listener;
                // Frames are dropped once release() has cleared the listener.
                if (listener == null || image.getFormat() != ImageFormat.YUV_420_888) {
                    return;
                }
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer yBuffer = planes[0].getBuffer();
                ByteBuffer uBuffer = planes[1].getBuffer();
                ByteBuffer vBuffer = planes[2].getBuffer();
                // Only the Y size is checked; U and V are reallocated together with it.
                if (y == null || y.length != yBuffer.remaining()) {
                    y = new byte[yBuffer.remaining()];
                    u = new byte[uBuffer.remaining()];
                    v = new byte[vBuffer.remaining()];
                }
                // Each array matches the buffer's remaining bytes, so the whole plane is copied.
                yBuffer.get(y);
                uBuffer.get(u);
                vBuffer.get(v);
                // The Y row stride is passed because rows may be padded beyond the preview width.
                listener.onPreview(y, u, v, mPreviewSize, planes[0].getRowStride());
            } finally {
                // Closing every image keeps the reader's 2 slots free for new frames.
                image.close();
            }
        }
    }

    /**
     * Context and preview view are needed by start() and openCamera; the other settings may stay
     * unset, and rotation defaults to 0, which is Surface.ROTATION_0.
     */
    public static final class Builder {

        private String brand;
        private Camera2Listener camera2Listener;
        private Point maxPreviewSize;
        private Point minPreviewSize;
        private String specificCameraId;
        private Context context;
        private TextureView previewDisplayView;
        private Point previewViewSize;
        private int rotation;

        public Builder() {
        }

        public Builder brand(String val) {
            brand = val;
            return this;
        }

        public Builder cameraListener(Camera2Listener val) {
            camera2Listener = val;
            return this;
        }

        public Builder maxPreviewSize(Point val) {
            maxPreviewSize = val;
            return this;
        }

        public Builder minPreviewSize(Point val) {
            minPreviewSize = val;
            return this;
        }

        public Builder specificCameraId(String val) {
            specificCameraId = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder previewOn(TextureView val) {
            previewDisplayView = val;
            return this;
        }

        /**
         * Only the long-to-short side ratio is used.
         */
        public Builder previewViewSize(Point val) {
            previewViewSize = val;
            return this;
        }

        /**
         * Expects a Surface.ROTATION_* value.
         */
        public Builder rotation(int val) {
            rotation = val;
            return this;
        }

        public Camera2Helper build() {
            return new Camera2Helper(this);
        }
    }
}
