package com.cydevio.offlineotp.qrcode;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Thread with its own looper that owns the DecodeHandler.
 */
final class DecodeThread extends Thread {
    private final HandlerContract activity;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(HandlerContract activity) {
        this.activity = activity;
    }

    /**
     * Waits until the thread has created its handler.
     */
    Handler getHandler() {
        try {
            // Interrupted while waiting, this may return null.
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        // The looper must exist before the handler is created on this thread.
        Looper.prepare();
        handler = new DecodeHandler(activity);
        // Counted down only after the handler is assigned, so waiting callers see it set.
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
