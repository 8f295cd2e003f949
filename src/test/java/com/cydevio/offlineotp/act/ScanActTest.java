/*
 * Robolectric tests of ScanAct's activation and time-sync paths that use real QR images instead of
 * stubbing the decoder. qr() builds a payload in the shape the app reads: JSON of an Active,
 * encrypted with AES-CBC under the MD5 of a code, then Base64-encoded. scan() starts ScanAct,
 * reports a 640x480 preview surface, draws the QR into a blank frame, passes it to the camera's
 * preview callback, and polls the main looper until the activity finishes or 10 s pass.
 */
package com.cydevio.offlineotp.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;

import com.cydevio.offlineotp.R;
import com.cydevio.offlineotp.bean.Active;
import com.cydevio.offlineotp.ext.CryptoExtKt;
import com.cydevio.offlineotp.ext.PrefsKt;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ScanActTest {
    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String qr(String code, long timespan) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // BigInteger.toByteArray can add a leading sign byte, so only the last 16 bytes are used
        // as the IV.
        byte[] iv = new java.math.BigInteger("378BF88B76D1B867223AF73EF357B81D", 16).toByteArray();
        // The AES key is the 16-byte MD5 of the code, which gives AES-128; a different code gives
        // a different key, and decryption by the app then fails.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(code.getBytes()), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(iv, iv.length - 16, iv.length)));
        // activate asserts that the user id "u7" and the name given here are saved; the last
        // argument carries the time in milliseconds as a string.
        String json = new Gson().toJson(new Active("c", "u7", "1", "张三", "" + timespan));
        return Base64.getEncoder().encodeToString(c.doFinal(json.getBytes("UTF-8")));
    }

    /** Starts ScanAct with the intent, opens its preview and feeds one frame showing the QR text. */
    private static ScanAct scan(Intent intent, String text) throws Exception {
        ActivityController<ScanAct> ctl = Robolectric.buildActivity(ScanAct.class, intent).setup();
        ScanAct act = ctl.get();
        // Reporting a surface change gives the preview a 640x480 size before any frame arrives.
        shadowOf((SurfaceView) act.findViewById(R.id.scanPreView)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // The frame is sized as NV21: a 640x480 luma plane plus half that again for chroma, 460800
        // bytes. Filling it with -1 (0xFF) makes it all white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) -1);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if (m.get(x, y)) frame[(y + 40) * 640 + x + 120] = 0;
        shadowOf((Camera) field(field(act, "cameraManager"), "camera")).invokePreviewCallback(frame);
        // The loop allows up to 200 x 50 ms = 10 s, sleeping on the test thread so that decoding
        // off the main thread can finish.
        for (int i = 0; i < 200 && !act.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ctl.pause();
        return act;
    }

    /** The code shown on ActiveAct goes to ScanAct; its QR code activates and opens MainAct, another code's QR fails. */
    @Test
    public void activate() throws Exception {
        ActiveAct active = Robolectric.buildActivity(ActiveAct.class).setup().get();
        String shown = ((TextView) active.findViewById(R.id.activeTv)).getText().toString();
        // The failure message is the shown text, and it must be two groups of four digits.
        assertTrue(shown, shown.matches("\\d{4} \\d{4}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        active.findViewById(R.id.scanTv).performClick();
        Intent intent = shadowOf(active).getNextStartedActivity();
        String code = shown.replace(" ", "");
        assertEquals(code, intent.getStringExtra("rondoma_key"));
        ScanAct act = scan(intent, qr(code, System.currentTimeMillis()));
        assertEquals(MainAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals("u7", PrefsKt.getValue("userid_key", ""));
        assertEquals("张三", PrefsKt.getValue("username_key", ""));
        // The code is chosen to differ from the shown one, so the app's key cannot decrypt the
        // payload.
        act = scan(intent, qr(code.equals("00000000") ? "00000001" : "00000000", 0));
        assertEquals("激活失败", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    /** A time-sync QR code saves the server-phone clock difference; a damaged one fails. */
    @Test
    public void syncTime() throws Exception {
        PrefsKt.saveValue("rondoma_key", CryptoExtKt.md5Randoma("12345678"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanAct.class).putExtra("is_active", false);
        // The payload time is set one hour ahead, so the saved offset should come out near 3600000
        // ms, within the 60 s tolerance.
        ScanAct act = scan(intent, qr("12345678", System.currentTimeMillis() + 3_600_000));
        assertEquals("校时成功", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
        assertEquals(3_600_000, PrefsKt.getValue("delta_time", 0L), 60_000);
        String bad = qr("12345678", 1);
        // Cutting the last 8 Base64 characters damages the ciphertext, and the earlier offset must
        // survive the failure.
        scan(intent, bad.substring(0, bad.length() - 8));
        assertEquals("校时失败", ShadowToast.getTextOfLatestToast());
        assertEquals(3_600_000, PrefsKt.getValue("delta_time", 0L), 60_000);
    }
}
