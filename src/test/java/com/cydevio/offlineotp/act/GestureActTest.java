/*
 * Robolectric tests that drive the gesture-lock screens with synthetic touch drags and read back
 * the tip text, saved preferences and started activities. Before each test, setUp zeroes App's
 * static activityCount and stores a user id. draw() lays the lock view out if needed and sends one
 * drag through the centres of the given cells. lockedScreen() saves a gesture through
 * PatternHelper, sets protect type 1, and replays the intent MainAct starts so that
 * GestureVerifyAct opens as it would after the app returns from the background.
 */
package com.cydevio.offlineotp.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cydevio.offlineotp.App;
import com.cydevio.offlineotp.R;
import com.cydevio.offlineotp.ext.PrefsKt;
import com.cydevio.offlineotp.patternlocker.PatternHelper;
import com.cydevio.offlineotp.patternlocker.PatternLockerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureActTest {
    @Before
    public void setUp() throws Exception {
        // activityCount is private and static, so reflection sets it to 0 before each test,
        // whatever an earlier test left there.
        Field f = App.class.getDeclaredField("activityCount");
        f.setAccessible(true);
        f.setInt(null, 0);
        // fiveWrongForceReactivation later asserts that this binding is cleared.
        PrefsKt.saveValue("userid_key", "u1");
    }

    private static String draw(Activity a, int... cells) {
        PatternLockerView v = a.findViewById(R.id.patternLockerView);
        // A view that was never laid out (width 0) is forced to exactly 300x300 px, so that the
        // cell geometry below has a real size.
        if (v.getWidth() == 0) {
            int s = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
            v.measure(s, s);
            v.layout(0, 0, 300, 300);
        }
        // c is the side of one cell, and the 3x3 grid is centred on the shorter side; at 300x300,
        // c is 100, so cell 5 (column 2, row 1) is hit at (250, 150).
        float c = Math.min(v.getWidth(), v.getHeight()) / 3f;
        // The loop runs cells.length + 1 times: event 0 is DOWN on the first cell, the middle
        // events are MOVE, and the extra last one repeats the final cell as UP. For 0,1,2,5 that
        // gives DOWN 0, MOVE 1, MOVE 2, MOVE 5, UP 5. An empty cells array throws at cells[-1].
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, action,
                    (v.getWidth() - 3 * c) / 2 + c * (cell % 3 + 0.5f), (v.getHeight() - 3 * c) / 2 + c * (cell / 3 + 0.5f), 0));
        }
        // Advancing the clock by one second runs any delayed main-looper work posted after the
        // drag, before the tip is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return ((TextView) a.findViewById(R.id.tipTv)).getText().toString();
    }

    private static Activity lockedScreen() {
        PatternHelper h = new PatternHelper();
        // Passing the same four cells to the setting check twice saves them as the gesture, the
        // same two-step flow that setGesture draws on screen.
        h.validateForSetting(Arrays.asList(0, 1, 2, 5));
        h.validateForSetting(Arrays.asList(0, 1, 2, 5));
        // Type 1 is the gesture-only protection; SafeSettingsTest shows 3 meaning both and 2
        // meaning fingerprint only.
        PrefsKt.saveValue("app_protect_type", 1);
        Activity main = Robolectric.buildActivity(MainAct.class).setup().get();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(GestureVerifyAct.class.getName(), i.getComponent().getClassName());
        // The captured intent is reused, so GestureVerifyAct gets exactly the extras MainAct sent.
        return Robolectric.buildActivity(GestureVerifyAct.class, i).setup().get();
    }

    /** Setting a gesture: too short and different second drawings are refused, two equal ones save it. */
    @Test
    public void setGesture() {
        // A preset count of 3 lets the final assertion prove that saving a gesture resets it to 0.
        PrefsKt.saveValue("app_gesture_error_count", 3);
        Activity a = Robolectric.buildActivity(GestureInitAct.class).setup().get();
        // Three cells are below the minimum of four, which is the argument of the size message.
        assertEquals(a.getString(R.string.gesture_size_error, 4), draw(a, 0, 1, 2));
        draw(a, 0, 1, 2, 5);
        assertEquals(a.getString(R.string.gesture_diff_error), draw(a, 0, 1, 2, 4));
        // After the mismatch, this drawing counts as a new first drawing, which is why the
        // activity is not finishing yet.
        draw(a, 0, 1, 2, 5);
        assertFalse(a.isFinishing());
        draw(a, 0, 1, 2, 5);
        assertTrue(a.isFinishing());
        assertNotEquals("", PrefsKt.getValue("gesture", ""));
        assertEquals(1, PrefsKt.getProtectType());
        assertEquals(0, (int) PrefsKt.getValue("app_gesture_error_count", 0));
    }

    /** Back from the background, a protected screen asks for the gesture; the right one unlocks. */
    @Test
    public void unlockAfterBackground() {
        Activity v = lockedScreen();
        // The wrong pattern is refused, so the screen stays open.
        draw(v, 0, 3, 6, 7);
        assertFalse(v.isFinishing());
        draw(v, 0, 1, 2, 5);
        assertTrue(v.isFinishing());
    }

    /** Five wrong gestures end in the re-activation dialog, which removes the binding and opens ActiveAct. */
    @Test
    public void fiveWrongForceReactivation() {
        Activity v = lockedScreen();
        for (int i = 0; i < 5; i++) draw(v, 0, 3, 6, 7);
        // The idle lets the dialog fragment's transaction commit before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ((DialogFragment) ((FragmentActivity) v).getSupportFragmentManager().findFragmentByTag("CustomDialog")).getDialog();
        assertEquals(v.getString(R.string.gesture_error_times_by_activa), ((TextView) d.findViewById(R.id.msgTv)).getText().toString());
        // With cancel hidden, the only way out of the dialog is the confirm button.
        assertNotEquals(View.VISIBLE, d.findViewById(R.id.cancelTv).getVisibility());
        d.findViewById(R.id.sureTv).performClick();
        assertEquals("", PrefsKt.getValue("userid_key", ""));
        assertEquals(ActiveAct.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
    }

    /** Modifying: a wrong old gesture is refused, then the new one drawn twice replaces it. */
    @Test
    public void modifyGesture() {
        PatternHelper h = new PatternHelper();
        h.validateForSetting(Arrays.asList(0, 1, 2, 5));
        h.validateForSetting(Arrays.asList(0, 1, 2, 5));
        String old = PrefsKt.getValue("gesture", "");
        Activity a = Robolectric.buildActivity(GestureModifyAct.class).setup().get();
        assertEquals(a.getString(R.string.gesture_old_error), draw(a, 0, 3, 6, 7));
        // The correct old gesture is accepted here, and the next two equal drawings set the new
        // one.
        draw(a, 0, 1, 2, 5);
        draw(a, 2, 4, 6, 7);
        draw(a, 2, 4, 6, 7);
        assertTrue(a.isFinishing());
        assertNotEquals(old, PrefsKt.getValue("gesture", ""));
        // A fresh helper validates against the saved preference, which proves the new gesture was
        // persisted.
        PatternHelper check = new PatternHelper();
        check.validateForChecking(Arrays.asList(2, 4, 6, 7));
        assertTrue(check.isOk());
    }
}
