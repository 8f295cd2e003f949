/*
 * Lets DecodeHandler reach the camera, the capture handler and decode result delivery.
 */
package com.cydevio.offlineotp.qrcode;

import android.os.Handler;

import com.cydevio.offlineotp.qrcode.camera.CameraManager;

public interface HandlerContract {
    CameraManager getCameraManager();

    Handler getCaptureHandler();

    void handleDecode(String rawResult);
}
