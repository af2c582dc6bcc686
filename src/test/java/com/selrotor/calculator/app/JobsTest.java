/*
 * End-to-end tests that launch FirstActivity under Robolectric and use it through its views.
 * Keypad buttons are found by their labels, display TextViews are read as text, drawer rows are
 * clicked by position, and dialogs and popup menus are answered through their shadows. Preferences
 * and stored calculator state carry over between activities built within one test. The
 * first-launch, auto-completion, rate and persistence tests rely on this by building further
 * activities. Started intents are taken one at a time from the activity's shadow, and timed
 * behaviour is driven by sleeping and then idling the main looper.
 */
package com.selrotor.calculator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selrotor.Sys;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** One test a job of shared/JOBS.md, each through FirstActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private ActivityController<FirstActivity> controller;
    private FirstActivity activity;

    @Before
    public void launch() {
        // setup takes the activity through create, start and resume, so its launch-time logic has
        // already run.
        controller = Robolectric.buildActivity(FirstActivity.class).setup();
        activity = controller.get();
        // The Calculator's formatters are static: a touched entry cleared resets them.
        press("1", "C");
    }

    /** Clicks the keypad keys with these labels, in order. */
    private void press(String... labels) {
        for (String label : labels) {
            // Both pager pages are searched and the first button with this exact label wins, so
            // labels must be unique across the keypad.
            Button key = findKey(activity.findViewById(R.id.pager), label);
            assertNotNull(label, key);
            // performClick returns true only when a click listener ran, so a key without a handler
            // fails here.
            assertTrue(key.performClick());
        }
    }

    /**
     * Depth-first search of the view tree; returns null when no Button carries the label.
     */
    private static Button findKey(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button key = findKey(((ViewGroup) view).getChildAt(i), label);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void drawerEntry(int entry) {
        ListView list = activity.findViewById(R.id.drawer_list);
        // Position 0 of the drawer list is its header, so entry n sits at position n + 1.
        list.performItemClick(null, entry + 1, 0);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(FirstActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private ListView history() {
        return activity.findViewById(R.id.calculation);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so consecutive calls see consecutive starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void start() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Two pages: keypad first, history second.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.numpad_0));
        assertNotNull(activity.findViewById(R.id.calculation));

        ListView drawer = activity.findViewById(R.id.drawer_list);
        // A header and nine entries; every entry row must have an icon.
        assertEquals(10, drawer.getAdapter().getCount());
        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Calculator 1.1.5", ((TextView) header.findViewById(R.id.drawer_header_app_name)).getText().toString());
        View row = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Auto completion is on", ((TextView) row.findViewById(R.id.drawer_item_text)).getText().toString());
        for (int i = 1; i <= 9; i++) {
            View entry = drawer.getAdapter().getView(i, null, drawer);
            assertNotNull(((ImageView) entry.findViewById(R.id.drawer_item_icon)).getDrawable());
        }
        assertEquals("Other apps", ((TextView) drawer.getAdapter().getView(9, null, drawer)
                .findViewById(R.id.drawer_item_text)).getText().toString());

        // Ads are off unless the preference is set, and no ad view is created.
        assertFalse(prefs().getBoolean(FirstActivity.PREF_ADS, true));
        assertNull(activity.mAdView);
        // FirstActivity counts this launch in the rate prompt's preferences.
        assertEquals(1, activity.getSharedPreferences("sys_app_rate", Context.MODE_PRIVATE).getLong("launches", 0));

        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("App of the day", shadowOf(dialog).getTitle().toString());
        // Shown again on each launch until OK
        Robolectric.buildActivity(FirstActivity.class).setup();
        assertTrue(latestDialog() != dialog && latestDialog().isShowing());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK stores the first-launch flag as false, after which a further launch opens no dialog.
        assertFalse(prefs().getBoolean(FirstActivity.PREF_FIRST_LAUNCH, true));
        AlertDialog last = latestDialog();
        Robolectric.buildActivity(FirstActivity.class).setup();
        assertTrue(latestDialog() == last);
    }

    @Test
    public void arithmeticWithLiveResult() {
        press("1", "2", ".", "5", "×", "4");
        // The primary line shows the live result of the expression on the secondary line.
        assertEquals("50.", text(R.id.display_primary));
        assertEquals("12.5 × 4.", text(R.id.display_secondary));
        // Operators apply left to right without precedence: 50 − 8 = 42, then ÷ 3 = 14, then + 1
        // shows 15.
        press("−", "8", "÷", "3", "+", "1");
        assertEquals("15.", text(R.id.display_primary));
        assertEquals("14. + 1.", text(R.id.display_secondary));
    }

    @Test
    public void powerPercentSignBackspace() {
        press("2", "×ⁿ", "1", "0");
        // Results over a thousand are grouped with commas.
        assertEquals("1,024.", text(R.id.display_primary));
        press("C", "2", "0", "0", "+", "1", "0", "%");
        // With +, 10% means 10 percent of 200, giving 200 + 20.
        assertEquals("220.", text(R.id.display_primary));
        // Backspace turns 123 into 12, and ± makes it -12.
        press("C", "1", "2", "3", "←", "±");
        assertEquals("-12.", text(R.id.display_primary));
    }

    @Test
    public void clearRecordsAndClearEntry() {
        press("7", "+", "5");
        // C on a complete expression records it in history and clears both lines.
        press("C");
        assertEquals("0.", text(R.id.display_primary));
        assertEquals("", text(R.id.display_secondary));
        assertEquals(1, history().getAdapter().getCount());
        press("7", "+", "5", "6");
        // A long press on the clear key clears only the entry 56 and keeps 7 + pending, so typing
        // 1 gives 8.
        assertTrue(activity.findViewById(R.id.numpad_clr).performLongClick());
        assertEquals("7.", text(R.id.display_primary));
        press("1");
        assertEquals("8.", text(R.id.display_primary));
    }

    @Test
    public void memory() {
        press("5", "m+");
        // Memory shows with an M prefix and without the trailing point; m− then subtracts 3 from
        // 5.
        assertEquals("M 5", text(R.id.display_memory));
        press("3", "m−");
        assertEquals("M 2", text(R.id.display_memory));
        press("C", "mr");
        assertEquals("2.", text(R.id.display_primary));
        press("mc");
        assertEquals("", text(R.id.display_memory));
    }

    @Test
    public void errorStates() {
        press("1", "÷", "0");
        assertEquals("Division by zero", text(R.id.display_primary));
        press("C", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "×ⁿ", "9", "9");
        assertEquals("Number is too big", text(R.id.display_primary));
        // An error stays on screen while more keys are typed, until C.
        press("5", "+");
        assertEquals("Number is too big", text(R.id.display_primary));
        // Negated before the power, the overflow becomes the too-small error.
        press("C", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "±", "×ⁿ", "9", "9");
        assertEquals("Number is too small", text(R.id.display_primary));
        press("C");
        assertEquals("0.", text(R.id.display_primary));
        press("4");
        assertEquals("4.", text(R.id.display_primary));
    }

    @Test
    public void autoCompletion() throws Exception {
        View indicator = activity.findViewById(R.id.indicator_calculation);
        press("6", "×", "7");
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        // The indicator stays hidden until the calculation delay passes; the test waits 2.3
        // seconds of real time, then runs the main looper's due tasks.
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // A digit typed after auto completion has fired records 6 × 7 and starts a new entry with
        // 3.
        press("3");
        assertEquals(1, history().getAdapter().getCount());
        assertEquals("3.", text(R.id.display_primary));
        assertEquals("3.", text(R.id.display_secondary));

        // Drawer entry 0 toggles auto completion, stores the setting and relabels the row.
        drawerEntry(0);
        assertFalse(prefs().getBoolean(FirstActivity.PREF_AUTO_COMPLETION, true));
        assertEquals("Auto completion is off", ((TextView) ((ListView) activity.findViewById(R.id.drawer_list))
                .getAdapter().getView(1, null, null).findViewById(R.id.drawer_item_text)).getText().toString());
        press("+", "2");
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        // With auto completion off, 5 extends the operand to 25, so 3 + 25 = 28.
        press("5");
        assertEquals("28.", text(R.id.display_primary));
        // After the pause, a fresh activity reads the stored setting as off.
        controller.pause();
        assertFalse(Robolectric.buildActivity(FirstActivity.class).setup().get().mCalculator.getIfAutoCompletionOn());
    }

    @Test
    public void historyPage() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Two calculations, 2 + 3 and 4 × 5, each recorded by C.
        press("2", "+", "3", "C", "4", "×", "5", "C");
        pager.setCurrentItem(1, false);
        ListView list = history();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
        View newest = list.getAdapter().getView(0, null, list);
        // The newest entry is listed first and numbered 2, since numbering counts from the oldest.
        assertEquals("2", ((TextView) newest.findViewById(R.id.order)).getText().toString());
        assertEquals("4", ((TextView) newest.findViewById(R.id.op1)).getText().toString());
        assertEquals("×", ((TextView) newest.findViewById(R.id.opt)).getText().toString());
        assertEquals("5", ((TextView) newest.findViewById(R.id.op2)).getText().toString());
        // History shows plain numbers, without the display's trailing point.
        assertEquals("20", ((TextView) newest.findViewById(R.id.result)).getText().toString());
        View oldest = list.getAdapter().getView(1, null, list);
        assertEquals("1", ((TextView) oldest.findViewById(R.id.order)).getText().toString());
        assertEquals("+", ((TextView) oldest.findViewById(R.id.opt)).getText().toString());

        // Tapping an entry loads its result and returns to the keypad page.
        list.performItemClick(newest, 0, 0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("20.", text(R.id.display_primary));

        pager.setCurrentItem(1, false);
        activity.findViewById(R.id.button_calculations_clear).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("Confirm your action", shadowOf(confirm).getTitle().toString());
        // Confirming clears the list, replaces it with the empty message and goes back to page 0.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, pager.getCurrentItem());
    }

    /** Long-presses a display and returns the Copy/Paste menu it opens. */
    private PopupMenu longPress(int id) {
        // The long press must be handled and must leave a popup menu showing.
        assertTrue(activity.findViewById(id).performLongClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        return popup;
    }

    private void choose(PopupMenu popup, int item) {
        assertTrue(popup.getMenu().getItem(item).isEnabled());
        // The menu's click listener is called directly with the chosen item; item 0 is Copy and
        // item 1 is Paste.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
    }

    @Test
    public void copyAndPaste() {
        press("1", "÷", "4");
        // Copying the secondary line gives the live result, 1 ÷ 4 = 0.25, in plain form.
        choose(longPress(R.id.display_secondary), 0);
        assertEquals("0.25", Sys.getClipboard(activity).getPrimaryClip().getItemAt(0).getText().toString());

        Sys.getClipboard(activity).setPrimaryClip(ClipData.newPlainText("", "Total: 1,234.5 EUR"));
        press("C");
        // Paste takes the number out of the surrounding text and keeps its grouping on the
        // display.
        choose(longPress(R.id.display_primary), 1);
        assertEquals("1,234.5", text(R.id.display_primary));

        Sys.getClipboard(activity).setPrimaryClip(ClipData.newPlainText("", "no number"));
        // Paste is disabled when the clipboard holds no number; the memory display opens the same
        // menu.
        assertFalse(longPress(R.id.display_memory).getMenu().getItem(1).isEnabled());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void pasteInCommaLocale() {
        Locale before = Locale.getDefault();
        // The JVM default locale is global, so it is restored in finally; the qualifier sets the
        // resources' locale separately.
        Locale.setDefault(Locale.GERMANY);
        try {
            Sys.getClipboard(activity).setPrimaryClip(ClipData.newPlainText("", "0,25"));
            choose(longPress(R.id.display_primary), 1);
            // Under this locale a decimal comma in the clipboard is read as a decimal point.
            assertEquals("0.25", text(R.id.display_primary));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void vibration() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        press("1");
        // A key press vibrates for 30 ms while vibration is on.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        // Turning vibration off does not vibrate, so the last duration is still 30 ms; turning it
        // on vibrates for 500 ms as feedback.
        drawerEntry(1);
        assertFalse(prefs().getBoolean(FirstActivity.PREF_VIBRATE, true));
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        drawerEntry(1);
        assertTrue(prefs().getBoolean(FirstActivity.PREF_VIBRATE, false));
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void drawerLinks() {
        // Entry 3 shares the app through a chooser whose send intent ends with the app's package
        // id.
        drawerEntry(3);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.selrotor.calculator.app"));

        // Entry 4 opens the app's store details page directly.
        drawerEntry(4);
        assertEquals("market://details?id=com.selrotor.calculator.app", nextStarted().getDataString());

        // Entry 5 wraps a mail intent in a chooser, with device details in its body.
        drawerEntry(5);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Manufacturer : "));

        // Entries 6 and 7 open web pages through a chooser until the matching apps are installed;
        // after that they open the apps' own schemes directly.
        drawerEntry(6);
        Intent like = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(like.getDataString().startsWith("https://facebook.com/"));
        drawerEntry(7);
        Intent follow = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(follow.getDataString().startsWith("https://twitter.com/"));
        for (String app : new String[]{"com.facebook.katana", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        drawerEntry(6);
        assertTrue(nextStarted().getDataString().startsWith("fb://profile/"));
        drawerEntry(7);
        assertTrue(nextStarted().getDataString().startsWith("twitter://user"));

        // Entry 8 searches the store for the publisher's apps.
        drawerEntry(8);
        assertTrue(nextStarted().getDataString().startsWith("market://search?q=pub:"));

        ViewPager pager = activity.findViewById(R.id.pager);
        // Entry 2 shows the history page, and Back from there returns to the keypad.
        drawerEntry(2);
        assertEquals(1, pager.getCurrentItem());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, pager.getCurrentItem());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Menu opens the drawer; idling the looper for a second and calling computeScroll let the
        // slide settle, so the drawer counts as visible.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(activity.findViewById(R.id.relative_layout)));
    }

    @Test
    public void persistence() {
        // Leaves memory 9, one recorded calculation 8 + 1, and the live expression 4 × 2.
        press("9", "m+", "C", "8", "+", "1", "C", "4", "×", "2");
        // Recreated with its saved pages, as after a process restore
        assertEquals("4. × 2.", ((TextView) controller.recreate().get().findViewById(R.id.display_secondary))
                .getText().toString());
        // The new activity is built after destroy, so it must restore everything from stored state
        // rather than from saved instance state.
        controller.pause().stop().destroy();
        FirstActivity again = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // The live result 8 and the unfinished expression come back, along with memory and the
        // single history entry.
        assertEquals("8.", ((TextView) again.findViewById(R.id.display_primary)).getText().toString());
        assertEquals("4. × 2.", ((TextView) again.findViewById(R.id.display_secondary)).getText().toString());
        assertEquals("M 9", ((TextView) again.findViewById(R.id.display_memory)).getText().toString());
        assertEquals(1, ((ListView) again.findViewById(R.id.calculation)).getAdapter().getCount());
    }

    @Test
    public void ratePrompt() {
        SharedPreferences rate = activity.getSharedPreferences("sys_app_rate", Context.MODE_PRIVATE);
        // Marking the first launch as done keeps its dialog away, so the latest dialog is the rate
        // prompt.
        prefs().edit().putBoolean(FirstActivity.PREF_FIRST_LAUNCH, false).commit();
        rate.edit().putLong("launches", 9).putLong("first_launch_time", System.currentTimeMillis() - 11 * 86400000L)
                .commit();
        // This launch is the tenth, 11 days after the first, which is enough for the prompt as
        // FirstActivity configures it.
        FirstActivity again = Robolectric.buildActivity(FirstActivity.class).setup().get();
        AlertDialog prompt = latestDialog();
        assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
        // Rate it opens the store details page.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.selrotor.calculator.app",
                shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void paging() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Child order need not match page order, so the history page is found by its list.
        View historyPage = pager.getChildAt(1).findViewById(R.id.calculation) != null ? pager.getChildAt(1) : pager.getChildAt(0);
        // Sitting to the right at position 1, the history page starts at the transformer's
        // smallest scale; once it is current it is full size and opaque.
        assertEquals(0.75f, historyPage.getScaleX(), 0.001f);
        pager.setCurrentItem(1, false);
        assertEquals(1f, historyPage.getScaleX(), 0.001f);
        assertEquals(1f, historyPage.getAlpha(), 0.001f);
    }
}
