package com.cydevio.offlineotp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydevio.offlineotp.act.SplashAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone's launcher does: SplashAct, the manifest's MAIN/LAUNCHER activity, inside
 * the manifest's App. Prints the screen that is shown and the dialog on it. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(SplashAct.class).setup().get();
        // Runs posted main-thread work, so dialogs committed during startup are attached.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("App: " + screen.getApplication().getClass().getName());
        System.out.println("Screen: " + screen.getClass().getName());
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            // Only dialogs are printed.
            if (!(f instanceof DialogFragment)) continue;
            android.app.Dialog dialog = ((DialogFragment) f).getDialog();
            // Every dialog on the screen must have msgTv, cancelTv and sureTv, or this throws.
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.msgTv)).getText());
            System.out.println("Buttons: [" + ((TextView) dialog.findViewById(R.id.cancelTv)).getText()
                    + "] [" + ((TextView) dialog.findViewById(R.id.sureTv)).getText() + "]");
        }
    }
}
