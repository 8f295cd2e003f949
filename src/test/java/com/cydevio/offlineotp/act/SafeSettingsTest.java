/*
 * Robolectric tests of the protection switches in AppSafeAct and ProtectTypeAct, where each change
 * goes through a confirmation dialog before the stored protect type changes. The assertions read
 * the protect type as a pair of bits: 1 is gesture, 2 is fingerprint and 3 is both. setUp reuses
 * FingerActTest.phone(), and the idle and started helpers come from the same class. answer()
 * checks the dialog's message and taps one of its buttons.
 */
package com.cydevio.offlineotp.act;

import static com.cydevio.offlineotp.act.FingerActTest.idle;
import static com.cydevio.offlineotp.act.FingerActTest.started;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cydevio.offlineotp.R;
import com.cydevio.offlineotp.ext.PrefsKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeSettingsTest {
    @Before
    public void setUp() throws Exception {
        FingerActTest.phone();
    }

    /**
     * The CustomDialog fragment must already have been requested. The first idle lets its
     * transaction commit, and the second lets the click's work finish before anything is asserted.
     */
    private static void answer(FragmentActivity act, int msg, int button) {
        idle();
        Dialog d = ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("CustomDialog")).getDialog();
        assertEquals(act.getString(msg), ((TextView) d.findViewById(R.id.msgTv)).getText().toString());
        d.findViewById(button).performClick();
        idle();
    }

    /** With both on, switching gesture off asks: cancel keeps the switch and type 3, sure leaves type 2 and drops the gesture. */
    @Test
    public void gestureOff() {
        PrefsKt.putProtectType(3);
        // A stored gesture gives the confirm path something to remove.
        PrefsKt.saveValue("gesture", "0124");
        AppSafeAct act = Robolectric.buildActivity(AppSafeAct.class).setup().get();
        CheckBox cb = act.findViewById(R.id.gestureCb);
        cb.performClick();
        // Cancel must undo the click, so the box stays checked and the type stays 3.
        answer(act, R.string.gesture_close, R.id.cancelTv);
        assertTrue(cb.isChecked());
        assertEquals(3, PrefsKt.getProtectType());
        cb.performClick();
        // Confirming clears the gesture bit: 3 becomes 2, and the gesture preference key is
        // removed entirely rather than set to empty.
        answer(act, R.string.gesture_close, R.id.sureTv);
        assertEquals(2, PrefsKt.getProtectType());
        assertFalse(act.getSharedPreferences("cydevio_offline", 0).contains("gesture"));
    }

    /** With both on, switching fingerprint off leaves the gesture only (3 -> 1). */
    @Test
    public void fingerOff() {
        PrefsKt.putProtectType(3);
        AppSafeAct act = Robolectric.buildActivity(AppSafeAct.class).setup().get();
        CheckBox cb = act.findViewById(R.id.fingerCb);
        // isShown checks that the fingerprint option is visible on this device setup, not only
        // that it is checked.
        assertTrue(cb.isShown() && cb.isChecked());
        cb.performClick();
        answer(act, R.string.finger_close, R.id.sureTv);
        assertEquals(1, PrefsKt.getProtectType());
    }

    /** ProtectTypeAct on type 0: the gesture box asks; cancel reverts it without a second dialog, sure opens GestureInitAct and finishes. */
    @Test
    public void chooseGesture() {
        ProtectTypeAct act = Robolectric.buildActivity(ProtectTypeAct.class).setup().get();
        CheckBox cb = act.findViewById(R.id.gestureCb);
        cb.performClick();
        answer(act, R.string.gesture_open, R.id.cancelTv);
        assertFalse(cb.isChecked());
        // Reverting the box after cancel must not trigger another dialog.
        assertNull(act.getSupportFragmentManager().findFragmentByTag("CustomDialog"));
        cb.performClick();
        answer(act, R.string.gesture_open, R.id.sureTv);
        assertEquals(GestureInitAct.class.getName(), started(act));
        assertTrue(act.isFinishing());
    }

    /** ProtectTypeAct on type 3 shows both boxes on; switching fingerprint off leaves type 1 and keeps the gesture. */
    @Test
    public void protectTypeFingerOffKeepsGesture() {
        PrefsKt.putProtectType(3);
        PrefsKt.saveValue("gesture", "0124");
        ProtectTypeAct act = Robolectric.buildActivity(ProtectTypeAct.class).setup().get();
        assertTrue(((CheckBox) act.findViewById(R.id.gestureCb)).isChecked());
        CheckBox cb = act.findViewById(R.id.fingerCb);
        assertTrue(cb.isChecked());
        cb.performClick();
        answer(act, R.string.finger_close, R.id.sureTv);
        assertEquals(1, PrefsKt.getProtectType());
        // Clearing only the fingerprint bit (3 becomes 1) must leave the saved gesture untouched.
        assertEquals("0124", PrefsKt.getValue("gesture", ""));
    }
}
