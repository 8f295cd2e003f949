package com.cydevio.offlineotp.qrcode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the back camera, runs its preview on the scan surface and hands single preview frames to
 * the decoder.
 */
public final class CameraManager {
    private final Context context;
    private Camera camera;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            // The back sensor is mounted at 90 degrees; turn the preview to match the screen.
            Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplay(Display.DEFAULT_DISPLAY);
            // Rotation 0 gives 450 % 360 = 90, rotation 1 gives 0, 2 gives 270 and 3 gives 180.
            camera.setDisplayOrientation((450 - display.getRotation() * 90) % 360);
        }
        // Runs on every call, so a new holder is attached even when the camera is already open.
        camera.setPreviewDisplay(holder);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // A released camera has no preview, so a later open can start one again.
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to handler as message: arg1 width, arg2 height, obj the data.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        // Ignored without a running preview, and then no message is ever sent.
        if (camera != null && previewing) {
            // The size is read now and reused for the frame that arrives.
            final Camera.Size size = camera.getParameters().getPreviewSize();
            // One-shot, so each request yields at most one frame to decode.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * The whole frame as luminance source.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // No crop and no mirroring, so the decoder scans the full preview.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
