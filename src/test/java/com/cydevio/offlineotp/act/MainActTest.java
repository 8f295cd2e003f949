/*
 * Robolectric tests of MainAct's code page, its Mine page and the double-back exit. setUp pauses
 * the Choreographer, sets App.activityCount to 1, clears ViewExtKt's lastBackTime, and picks a
 * clock offset. start() writes the binding, offset and protect type straight into the
 * "cydevio_offline" preferences before it builds MainAct. checkCode() recomputes the expected TOTP
 * and countdown from KEY and the shadow clock plus that offset, then compares them with OTPView's
 * private text and the countdown label.
 */
package com.cydevio.offlineotp.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cydevio.offlineotp.App;
import com.cydevio.offlineotp.R;
import com.cydevio.offlineotp.ext.CryptoExtKt;
import com.cydevio.offlineotp.ext.ViewExtKt;
import com.cydevio.offlineotp.view.OTPView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.time.Duration;

import kotlin.Lazy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cydevio.offlineotp")
public class MainActTest {
    /**
     * checkCode parses the first 32 characters of KEY as hex into a 16-byte TOTP key, so
     * md5Randoma must return at least that many hex digits.
     */
    private static final String KEY = CryptoExtKt.md5Randoma("12345678");
    private SharedPreferences prefs;
    private long delta;

    @Before
    public void setUp() throws Exception {
        // Pausing the Choreographer ties frame callbacks to the shadow main looper that idleFor
        // advances.
        ShadowChoreographer.setPaused(true);
        Field f = App.class.getDeclaredField("activityCount");
        f.setAccessible(true);
        // GestureActTest sets this count to 0 and expects MainAct to start GestureVerifyAct for
        // the same protect type; these tests set 1 and work on MainAct's own pages.
        f.setInt(null, 1);
        f = ViewExtKt.class.getDeclaredField("lastBackTime");
        f.setAccessible(true);
        // The reset makes the first back press in doubleBackExits count as a first press.
        f.setLong(null, 0L);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cydevio_offline", 0);
        // The offset always puts the corrected time 7 periods ahead and 20 s into a 30 s period:
        // (t + 230000 - t % 30000) % 30000 = 20000. For example, with t % 30000 = 5000 the offset
        // is 225000.
        delta = 7 * 30_000L + 20_000L - ShadowSystem.currentTimeMillis() % 30_000L;
    }

    private MainAct start(int protectType) {
        prefs.edit().putString("userid_key", "u1").putString("username_key", "张三").putString("rondoma_key", KEY)
                .putLong("delta_time", delta).putInt("app_protect_type", protectType).commit();
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
        idleFor(100);
        return act;
    }

    private static void idleFor(long ms) {
        // The clock moves in 50 ms slices and due tasks run after each slice, so repeating timers
        // fire step by step rather than once after one long jump.
        for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void checkCode(MainAct act) throws Exception {
        long now = ShadowSystem.currentTimeMillis() + delta;
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16);
        Field text = OTPView.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals(CryptoExtKt.totp(key, now), text.get(act.findViewById(R.id.otpTv)));
        // (30999 - now % 30000) / 1000 is the remaining time rounded up to whole seconds: 21.6 s
        // into the period leaves 8.4 s, and the formula gives 9.
        assertEquals(act.getString(R.string.etoken_count, String.valueOf((30_999 - now % 30_000) / 1000)),
                ((TextView) act.findViewById(R.id.etokenTimeTv)).getText().toString());
    }

    private MainAct minePage() {
        MainAct act = start(1);
        ((BottomNavigationView) act.findViewById(R.id.bottomNaView)).setSelectedItemId(R.id.mine);
        idleFor(100);
        return act;
    }

    private static void back(MainAct act) {
        // Only an ACTION_DOWN key event is sent, with no matching up.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The code page shows the TOTP of the corrected time and its countdown, and renews both when the period ends. */
    @Test
    public void codePageShowsAndRenewsTotp() throws Exception {
        MainAct act = start(1);
        // The clock reaches about 21.6 s into the period, so the countdown reads 9 and the code
        // still belongs to the first period.
        idleFor(1_500);
        checkCode(act);
        // Another 10.7 s crosses the 30 s boundary to about 2.3 s into the next period, so a new
        // code and a countdown of 28 are expected.
        idleFor(10_700);
        checkCode(act);
    }

    /** A code set after the view was measured is still drawn 44dp high and white. */
    @Test
    public void codeSetAfterMeasure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OTPView otp = new OTPView(context);
        // The height spec 0 is UNSPECIFIED with size 0, and the view is measured before any text
        // is set, which is the case under test.
        otp.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), 0);
        otp.setText("123456", true);
        // paint$delegate is the Kotlin backing field of a lazy paint property; getValue() returns
        // the Paint that the view draws with.
        Field lazy = OTPView.class.getDeclaredField("paint$delegate");
        lazy.setAccessible(true);
        Paint paint = (Paint) ((Lazy<?>) lazy.get(otp)).getValue();
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.dp_44), paint.getTextSize(), 0f);
        assertEquals(context.getColor(R.color.white), paint.getColor());
    }

    /** With no protection set, MainAct opens ProtectTypeAct. */
    @Test
    public void noProtectionOpensProtectType() {
        MainAct act = start(0);
        assertEquals(ProtectTypeAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /** The Mine page shows the user name; confirming delete clears the binding and opens ActiveAct. */
    @Test
    public void minePageDeletesBinding() {
        MainAct act = minePage();
        assertEquals("张三", ((TextView) act.findViewById(R.id.usernameTv)).getText().toString());
        act.findViewById(R.id.deleteTv).performClick();
        idleFor(100);
        DialogFragment dialog = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("CustomDialog");
        dialog.getDialog().findViewById(R.id.sureTv).performClick();
        idleFor(100);
        assertFalse(prefs.contains("userid_key") || prefs.contains("username_key") || prefs.contains("rondoma_key"));
        assertEquals(ActiveAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /** Checking for updates with none offered toasts that the app is up to date. */
    @Test
    public void checkUpdateWithoutUpdate() {
        minePage().findViewById(R.id.checkUpdateLl).performClick();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    /** One back shows the tip; a second within 2 s exits, a second after more than 2 s does not. */
    @Test
    public void doubleBackExits() {
        MainAct act = start(1);
        back(act);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // A second press 2.1 s after the first is outside the window, so it acts as a new first
        // press and shows the tip again.
        idleFor(2_100);
        back(act);
        assertFalse(act.isFinishing());
        // This press comes 1.9 s after the previous one, inside the window, so the activity
        // finishes.
        idleFor(1_900);
        back(act);
        assertTrue(act.isFinishing());
    }
}
