package com.talranor.ocr.camera2;

import android.hardware.camera2.CameraDevice;
import android.util.Size;

/**
 * Camera2Helper的回调
 */
public interface Camera2Listener {

    /**
     * 相机已打开
     *
     * @param displayOrientation 预览画面需要旋转的角度
     * @param isMirror           是否镜像（前置镜头）
     */
    void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    /**
     * 预览帧：YUV_420_888 的三个平面，stride 为亮度平面的行跨度
     */
    void onPreview(byte[] y, byte[] u, byte[] v, Size previewSize, int stride);

    /**
     * 相机已关闭
     */
    void onCameraClosed();

    /**
     * 相机出错
     */
    void onCameraError(Exception e);
}
