/*
 * Runs ZXing decoding of camera preview frames on the looper it is attached to. It takes the frame
 * bytes from decode messages and answers the capture handler with decode_succeeded and the result
 * text, or with decode_failed. A quit message stops the looper and makes the handler ignore any
 * later messages.
 */
package com.cydevio.offlineotp.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.cydevio.offlineotp.R;

final class DecodeHandler extends Handler {
    private static final String TAG = "xdsd_DecodeHandler";

    private HandlerContract context;
    private boolean running = true;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    DecodeHandler(HandlerContract qrCodeReaderActivity) {
        context = qrCodeReaderActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // After quit, any queued decode messages are dropped instead of decoded.
        if (!running) {
            return;
        }
        switch (msg.what) {
            case R.id.decode:
                // Frame width and height travel in arg1 and arg2, with the bytes in obj.
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                break;
            case R.id.quit:
                running = false;
                Looper.myLooper().quit();
                break;
        }
    }

    private void decode(byte[] data, int width, int height) {
        decodeFromZxing(data, width, height);
    }

    private void decodeFromZxing(byte[] data, int width, int height) {
        Result rawResult;

        // A null source, when the camera manager cannot build one, is treated as a failed decode.
        PlanarYUVLuminanceSource source = context.getCameraManager().buildLuminanceSource(data, width, height);

        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                re.printStackTrace();
                rawResult = null;
            } finally {
                // Reset after each frame so that reader state does not carry into the next frame.
                multiFormatReader.reset();
            }
        } else {
            rawResult = null;
        }

        Handler handler = context.getCaptureHandler();
        // With no capture handler, the outcome is dropped in either case.
        if (rawResult != null) {
            if (handler != null) {
                // String.valueOf calls Result.toString, which in ZXing gives the decoded text.
                Message message = Message.obtain(handler, R.id.decode_succeeded, String.valueOf(rawResult));
                message.sendToTarget();
            }
        } else {
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }
}
