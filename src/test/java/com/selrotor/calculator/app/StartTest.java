/*
 * Builds FirstActivity through Robolectric, checks that an alert dialog is showing at launch, then
 * clicks the keypad buttons for 12 × 4 and reads both display text views.
 */
package com.selrotor.calculator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts FirstActivity from its manifest and presses 1 2 × 4 on the keypad. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndCalculates() {
        // setup() runs the activity through create, start and resume, so the dialog and the keypad
        // exist before any click.
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        for (int id : new int[]{R.id.numpad_1, R.id.numpad_2, R.id.numpad_mul, R.id.numpad_4}) {
            activity.findViewById(id).performClick();
        }
        // Each result carries a trailing point, so 12 × 4 shows as "48.".
        assertEquals("48.", ((TextView) activity.findViewById(R.id.display_primary)).getText().toString());
        // The secondary display keeps both operands, each written with its trailing point.
        assertEquals("12. × 4.", ((TextView) activity.findViewById(R.id.display_secondary)).getText().toString());
    }
}
