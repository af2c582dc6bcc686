/*
 * Robolectric tests for the helpers of Sys and for the rate-prompt rules of SysAppRate, run
 * against a plain Activity. The rate test shares one preferences file across many SysAppRate
 * instances. Between launches it edits the stored launch count and first-launch time to put the
 * prompt just short of or past its thresholds. It then counts the dialogs shown to tell whether
 * init prompted.
 */
package com.selrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.selrotor.calculator.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SysTest {
    private Activity activity;

    @Before
    public void create() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void extractDigitsRules() {
        // Digits are pulled out of surrounding text: grouping commas are dropped, a leading point
        // gets a zero, only the first point counts, the first number wins, and text without digits
        // gives an empty string.
        assertEquals("1234567", Sys.extractDigits("1,234,567"));
        assertEquals("0.5", Sys.extractDigits("..5"));
        assertEquals("1.2", Sys.extractDigits("1.2.3"));
        assertEquals("42", Sys.extractDigits("was 42 of 50"));
        assertEquals("0.75", Sys.extractDigits("ratio .75"));
        assertEquals("", Sys.extractDigits("none"));
    }

    @Test
    public void helpers() {
        // Both listeners may be null; the dialog must still show with its texts and must not be
        // cancelable.
        Sys.buildDialog(activity, R.string.confirm_your_action, R.string.message_clear_calculation, R.string.yes,
                null, R.string.no, null).show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm your action", shadowOf(dialog).getTitle().toString());
        assertEquals("Clear the calculation history?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        assertNotNull(Sys.getClipboard(activity));
        assertNotNull(Sys.getTelephony(activity));
        assertNotNull(Sys.getVibrator(activity));

        Point size = Sys.getScreenSize(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(new Point(metrics.widthPixels, metrics.heightPixels), size);
    }

    /**
     * Runs one init with 10-day and 10-launch thresholds and returns how many dialogs it showed, 0
     * or 1.
     */
    private int launch(boolean showIfAppHasCrashed) {
        int before = ShadowDialog.getShownDialogs().size();
        new SysAppRate(activity).setMinDaysUntilPrompt(10).setMinLaunchesUntilPrompt(10)
                .setShowIfAppHasCrashed(showIfAppHasCrashed).init();
        return ShadowDialog.getShownDialogs().size() - before;
    }

    /**
     * Nine launches so far, with the first one 11 days back, so the next init is launch 10 past 10
     * days and is due.
     */
    private void due(SharedPreferences prefs) {
        prefs.edit().putLong(SysAppRate.PREF_LAUNCHES, 9)
                .putLong(SysAppRate.PREF_FIRST_LAUNCH_TIME, System.currentTimeMillis() - 11 * 86400000L).commit();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper, so the button's preference write has
        // happened before the next launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratePromptRules() {
        SharedPreferences prefs = activity.getSharedPreferences(SysAppRate.PREFS_NAME, Context.MODE_PRIVATE);
        // Each init replaces the process-wide handler, so the original is restored in finally for
        // later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Ten launches reach the launch threshold, but the first launch time is now, so the
            // days test fails every time.
            for (int i = 0; i < 10; i++) {
                assertEquals("days not reached", 0, launch(false));
            }
            // A first launch time of 1 ms after the epoch passes the days test, while the count
            // restarts at 1, below 10.
            prefs.edit().putLong(SysAppRate.PREF_LAUNCHES, 0).putLong(SysAppRate.PREF_FIRST_LAUNCH_TIME, 1).commit();
            assertEquals("launches not reached", 0, launch(false));

            due(prefs);
            assertEquals(1, launch(false));
            answer(AlertDialog.BUTTON_NEUTRAL);
            assertEquals("later counts afresh", 0, launch(false));

            due(prefs);
            assertEquals(1, launch(false));
            answer(AlertDialog.BUTTON_NEGATIVE);
            due(prefs);
            assertEquals("never", 0, launch(false));

            prefs.edit().clear().commit();
            due(prefs);
            // The installed default handler is the last SysAppRate, so this sets the crash flag
            // without a real crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
            assertEquals("crashed", 0, launch(false));
            due(prefs);
            // The crash flag blocks the prompt only when showIfAppHasCrashed is false.
            assertEquals(1, launch(true));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
