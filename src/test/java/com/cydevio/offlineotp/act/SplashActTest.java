/*
 * Robolectric tests of SplashAct's consent dialog and the timing of the screen that follows it.
 * launch() builds a fresh SplashAct, lets the dialog fragment show, and returns its dialog, or
 * null when no dialog is shown. next() advances the clock and returns the class of the next
 * activity started, or null. The tests run against the preferences left by earlier launches, so
 * later launches in one test see the consent saved by earlier ones.
 */
package com.cydevio.offlineotp.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cydevio.offlineotp.R;
import com.cydevio.offlineotp.ext.PrefsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActTest {
    private SplashAct splash;

    private Dialog launch() {
        splash = Robolectric.buildActivity(SplashAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is matched exactly as it is spelled here.
        DialogFragment f = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("PremissionDialog");
        return f == null ? null : f.getDialog();
    }

    private String next(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent i = shadowOf(splash).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Declining closes the app and is not remembered; agreeing opens ActiveAct after 500 ms, later launches skip the dialog. */
    @Test
    public void consent() {
        launch().findViewById(R.id.cancelTv).performClick();
        assertTrue(splash.isFinishing());
        // After a decline nothing starts, even after a full second.
        assertNull(next(1000));
        launch().findViewById(R.id.sureTv).performClick();
        assertTrue(PrefsKt.getValue("show_premission", false));
        // Nothing starts after 400 ms, but one more 100 ms does, so the delay falls between 400
        // and 500 ms.
        assertNull(next(400));
        assertEquals(ActiveAct.class.getName(), next(100));
        assertTrue(splash.isFinishing());
        // The saved consent makes later launches skip the dialog entirely.
        assertNull(launch());
        assertEquals(ActiveAct.class.getName(), next(500));
    }

    /** The two links in the consent text open PremissionAct showing the user agreement and the privacy policy. */
    @Test
    public void links() {
        TextView msg = launch().findViewById(R.id.msgTv);
        Spanned text = (Spanned) msg.getText();
        String[] titles = {"用户协议", "隐私政策"};
        int[] texts = {R.string.user_agreement_str, R.string.premission_str};
        for (int t = 0; t < 2; t++) {
            int at = text.toString().indexOf("《" + titles[t] + "》");
            // The span is six characters long: the four-character title plus its two brackets.
            ClickableSpan[] spans = text.getSpans(at, at + 6, ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(at, text.getSpanStart(spans[0]));
            assertEquals(at + 6, text.getSpanEnd(spans[0]));
            spans[0].onClick(msg);
            Intent i = shadowOf(splash).getNextStartedActivity();
            // The type extra is 1 for the user agreement and 2 for the privacy policy, following
            // the array order.
            assertEquals(t + 1, i.getIntExtra(PremissionAct.USER_TYPE_KEY, 0));
            PremissionAct act = Robolectric.buildActivity(PremissionAct.class, i).setup().get();
            assertEquals(titles[t], ((TextView) act.findViewById(R.id.titleTv)).getText().toString());
            assertEquals(act.getString(texts[t]), ((TextView) act.findViewById(R.id.contentTv)).getText().toString());
        }
    }
}
