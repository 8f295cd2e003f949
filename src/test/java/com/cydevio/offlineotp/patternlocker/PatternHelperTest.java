/*
 * Robolectric tests of PatternHelper's gesture saving and error counting. The helper keeps the
 * gesture and the error count in preferences that outlive any one helper instance.
 */
package com.cydevio.offlineotp.patternlocker;

import static org.junit.Assert.*;

import com.cydevio.offlineotp.R;
import com.cydevio.offlineotp.ext.PrefsKt;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatternHelperTest {
    /**
     * SHORT has two cells, below the four-cell minimum named in the error messages.
     */
    private static final List<Integer> RIGHT = Arrays.asList(0, 1, 2, 5), WRONG = Arrays.asList(0, 3, 6, 7), SHORT = Arrays.asList(0, 1);

    @Before
    public void setUp() {
        PrefsKt.saveValue("userid_key", "u1");
    }

    private static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Checking counts every failure, a too-short one too, in the stored count; the message caps at 5/0, a success clears it. */
    @Test
    public void checkingCountsErrors() {
        PatternHelper h = new PatternHelper();
        h.validateForSetting(RIGHT);
        h.validateForSetting(RIGHT);
        // The loop starts at 2 on a new helper because the count after SHORT is 1 and lives in
        // preferences, not in the helper.
        h = new PatternHelper();
        h.validateForChecking(SHORT);
        assertEquals(str(R.string.gesture_pwd_error, 1, 4), h.getMsg());
        h = new PatternHelper();
        for (int i = 2; i <= 6; i++) {
            h.validateForChecking(WRONG);
            assertEquals(i >= 5, h.isFinish());
            // At i = 6 the message arguments are min(6, 5) = 5 and max(5 - 6, 0) = 0, while the
            // stored count still reaches 6.
            assertEquals(str(R.string.gesture_pwd_error, Math.min(i, 5), Math.max(5 - i, 0)), h.getMsg());
            assertEquals(i, (int) PrefsKt.getValue("app_gesture_error_count", 0));
        }
        h.validateForChecking(RIGHT);
        assertTrue(h.isOk());
        assertEquals(0, h.getErrorCount());
    }

    /** A too-short pattern while setting drops the first drawing, so the next one starts over. */
    @Test
    public void settingRestartsAfterShort() {
        PatternHelper h = new PatternHelper();
        h.validateForSetting(RIGHT);
        // The short drawing discards the first RIGHT, so the following RIGHT is a new first
        // drawing: nothing is saved, and the user is asked to draw again.
        h.validateForSetting(SHORT);
        h.validateForSetting(RIGHT);
        assertFalse(h.isFinish());
        assertEquals(str(R.string.gesture_re_draw), h.getMsg());
        assertEquals("", PrefsKt.getValue("gesture", ""));
    }
}
