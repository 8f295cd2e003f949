/*
 * Robolectric tests of the fingerprint screens on a simulated device prepared by phone(). They
 * cover enabling fingerprint from FingerOpenAct, the same with SDK_INT forced to 23, and unlocking
 * through FingerVerifyAct after a return from the background. Shadows drive the fingerprint
 * results, idle() runs main-looper work that is due, and started() reads which activity a screen
 * launched. Preferences written by the screens are read back through PrefsKt.
 */
package com.cydevio.offlineotp.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cydevio.keystore.AndroidKeyStoreProvider;
import com.cydevio.offlineotp.App;
import com.cydevio.offlineotp.R;
import com.cydevio.offlineotp.ext.PrefsKt;
import com.cydevio.offlineotp.fingerprint.FingerprintUiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FingerActTest {
    private ShadowFingerprintManager finger;

    /**
     * Resets three static fields of FingerprintUiHelper to null, so values set during an earlier
     * test do not remain. It then gives the device fingerprint hardware, one enrolled finger and a
     * secure lock screen, and stores user id u1.
     */
    static ShadowFingerprintManager phone() throws Exception {
        AndroidKeyStoreProvider.install();
        for (String name : new String[]{"mContext", "mKeyguardManager", "mFingerprintManagerCompat"}) {
            Field f = FingerprintUiHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        PrefsKt.saveValue("userid_key", "u1");
        return fm;
    }

    /**
     * Runs only tasks that are already due; delayed ones need idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next launched intent off the shadow's queue, so each call returns a later launch.
     */
    static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Before
    public void setUp() throws Exception {
        finger = phone();
    }

    /** A failed touch shows finger_error for 1 s; a good touch turns fingerprint on (0 -> 2), saves its id and finishes. */
    @Test
    public void enableFingerprint() {
        FingerOpenAct act = Robolectric.buildActivity(FingerOpenAct.class).setup().get();
        TextView tip = act.findViewById(R.id.tipTv);
        finger.authenticationFails();
        idle();
        assertEquals(act.getString(R.string.finger_error), tip.getText().toString());
        assertTrue(tip.isSelected());
        // Advances the clock by the one second the error tip stays shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(act.getString(R.string.finger_checking), tip.getText().toString());
        assertFalse(tip.isSelected());
        finger.authenticationSucceeds();
        idle();
        // Type 2 means fingerprint only, per getProtectType's codes.
        assertEquals(2, PrefsKt.getProtectType());
        // Mode 0 is MODE_PRIVATE, and the file name matches the app's preferences.
        assertTrue(act.getSharedPreferences("cydevio_offline", 0).contains("fingerprint_id"));
        assertTrue(act.isFinishing());
    }

    /** On API 23 the EC key gets its spec too, so a touch still turns fingerprint on. */
    @Test
    public void enableFingerprintOnApi23() {
        int sdk = Build.VERSION.SDK_INT;
        // Forced to M (23); the finally block restores it, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            Robolectric.buildActivity(FingerOpenAct.class).setup();
            finger.authenticationSucceeds();
            idle();
            assertEquals(2, PrefsKt.getProtectType());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Back from the background with type 3 a protected screen opens FingerVerifyAct: a touch unlocks, "more" falls back to the gesture. */
    @Test
    public void unlockAfterBackground() throws Exception {
        PrefsKt.putProtectType(3);
        // With App's static activityCount at 0, starting AppSafeAct counts as a return from the
        // background.
        Field count = App.class.getDeclaredField("activityCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        AppSafeAct safe = Robolectric.buildActivity(AppSafeAct.class).setup().get();
        Intent lock = shadowOf(safe).getNextStartedActivity();
        assertEquals(FingerVerifyAct.class.getName(), lock.getComponent().getClassName());
        FingerVerifyAct act = Robolectric.buildActivity(FingerVerifyAct.class, lock).setup().get();
        finger.authenticationSucceeds();
        idle();
        assertTrue(act.isFinishing());

        // A second screen built from the same lock intent tests the fallback path.
        act = Robolectric.buildActivity(FingerVerifyAct.class, lock).setup().get();
        act.findViewById(R.id.fingerMoreTv).performClick();
        idle();
        // The tag matches showBottomDialog, and bottom2Tv holds its second item.
        Dialog d = ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("BottomDialog")).getDialog();
        TextView gesture = d.findViewById(R.id.bottom2Tv);
        assertEquals(act.getString(R.string.gesture_login), gesture.getText().toString());
        gesture.performClick();
        assertEquals(GestureVerifyAct.class.getName(), started(act));
        assertTrue(act.isFinishing());
    }
}
