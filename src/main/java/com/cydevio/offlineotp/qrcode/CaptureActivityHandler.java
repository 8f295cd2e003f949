package com.cydevio.offlineotp.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydevio.offlineotp.R;
import com.cydevio.offlineotp.qrcode.camera.CameraManager;

/**
 * Main-thread handler of the scan screen: feeds preview frames to the decode thread and passes a
 * decoded text to the screen.
 */
public final class CaptureActivityHandler extends Handler {
    private final HandlerContract activity;
    private final CameraManager cameraManager;
    private final DecodeThread decodeThread;
    // Once quit, no more frames are asked for.
    private boolean quit;

    public CaptureActivityHandler(HandlerContract activity, CameraManager cameraManager) {
        // Bound to the main looper, so handleMessage and handleDecode run on the UI thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(activity);
        decodeThread.start();
        // The preview must run first; requestPreviewFrame ignores requests when not previewing.
        cameraManager.startPreview();
        requestFrame();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case R.id.decode_succeeded:
                // No next frame is asked for; restart_preview scans again.
                activity.handleDecode((String) msg.obj);
                break;
            case R.id.decode_failed:
            case R.id.restart_preview:
                // A failed decode asks for the next single frame, which keeps scanning in a loop.
                requestFrame();
                break;
        }
    }

    private void requestFrame() {
        if (!quit) {
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    public void quitSynchronously() {
        // Set first, so a result still arriving cannot request another frame.
        quit = true;
        cameraManager.stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            // Bounded, so a frame still decoding cannot hang the screen's onPause.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops results already queued, so none reaches the screen after quitting.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }
}
