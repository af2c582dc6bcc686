/*
 * Decides on each init call whether to show a rate-the-app dialog, using a launch count and a
 * first-launch time kept in private shared preferences. The builder-style setters fix the
 * thresholds and must be called before init, which reads them. init also installs this object as
 * the process-wide uncaught-exception handler, so a crash sets a flag that a later init can use to
 * stay silent. The dialog's buttons write back to the same preferences: rating or never stops all
 * later prompts, and later wipes the counters so counting starts over.
 */
package com.selrotor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.selrotor.calculator.app.R;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days.
 * Launches, the first launch time, the user's "never" and any crash are kept in preferences.
 */
public class SysAppRate implements Thread.UncaughtExceptionHandler
{
    static final String PREFS_NAME = "sys_app_rate";
    static final String PREF_LAUNCHES = "launches";
    static final String PREF_FIRST_LAUNCH_TIME = "first_launch_time";
    static final String PREF_DONT_SHOW = "dont_show";
    static final String PREF_APP_HAS_CRASHED = "app_has_crashed";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity mHostActivity;
    private final SharedPreferences mPreferences;
    /**
     * The handler that was the default before init ran; crashes are passed on to it after the flag
     * is written. It is null until init, and it stays null if no default existed.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Both thresholds default to zero, so without the setters the first init already shows the
     * dialog.
     */
    private long mMinDaysUntilPrompt = 0;
    private long mMinLaunchesUntilPrompt = 0;
    private boolean mShowIfAppHasCrashed = true;

    public SysAppRate(Activity hostActivity)
    {
        mHostActivity = hostActivity;
        mPreferences = hostActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    public SysAppRate setMinDaysUntilPrompt(long days)
    {
        mMinDaysUntilPrompt = days;
        return this;
    }

    public SysAppRate setMinLaunchesUntilPrompt(long launches)
    {
        mMinLaunchesUntilPrompt = launches;
        return this;
    }

    public SysAppRate setShowIfAppHasCrashed(boolean show)
    {
        mShowIfAppHasCrashed = show;
        return this;
    }

    /**
     * Counts this launch and shows the prompt when both minimums are reached.
     */
    public void init()
    {
        Sys.track("SysAppRate.init");

        // Note crashes from now on. An earlier SysAppRate's handler is replaced, not chained.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Taking the wrapped handler out of an earlier SysAppRate stops repeated init calls from
        // nesting handlers. Each crash is then recorded once and reaches the handler that predates
        // them all.
        mDefaultHandler = current instanceof SysAppRate ? ((SysAppRate) current).mDefaultHandler : current;
        Thread.setDefaultUncaughtExceptionHandler(this);

        // A suppressed prompt returns before counting, so launches made after never, or after a
        // crash, are not added.
        if (mPreferences.getBoolean(PREF_DONT_SHOW, false)
                || (!mShowIfAppHasCrashed && mPreferences.getBoolean(PREF_APP_HAS_CRASHED, false)))
        {
            return;
        }

        long now = System.currentTimeMillis();
        long launches = mPreferences.getLong(PREF_LAUNCHES, 0) + 1;
        // On the first counted launch, and after later clears both keys, the first launch time
        // defaults to now and is stored, so the day span is measured from here.
        long firstLaunchTime = mPreferences.getLong(PREF_FIRST_LAUNCH_TIME, now);
        mPreferences.edit().putLong(PREF_LAUNCHES, launches).putLong(PREF_FIRST_LAUNCH_TIME, firstLaunchTime)
                .commit();

        // Both limits must hold, and the launch is counted before this check either way. With 10
        // launches and 10 days, a stored count of 9 and a first launch 11 days ago give launches
        // 10 and a span over 10 × 86,400,000 ms, so the dialog shows.
        if (launches >= mMinLaunchesUntilPrompt && now - firstLaunchTime >= mMinDaysUntilPrompt * DAY_MILLIS)
        {
            showRateDialog();
        }
    }

    private void showRateDialog()
    {
        Sys.buildDialog(mHostActivity, R.string.rate_this_app, R.string.message_rate_this_app, R.string.rate_it,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Written with commit, so the flag is on disk before the store page is
                        // opened.
                        mPreferences.edit().putBoolean(PREF_DONT_SHOW, true).commit();
                        Sys.rateThisApp(mHostActivity);
                    }
                }, R.string.never, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mPreferences.edit().putBoolean(PREF_DONT_SHOW, true).commit();
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Count launches and days afresh
                        mPreferences.edit().remove(PREF_LAUNCHES).remove(PREF_FIRST_LAUNCH_TIME).commit();
                    }
                })
                .show();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        // commit writes synchronously, so the flag is saved before control passes to the earlier
        // handler.
        mPreferences.edit().putBoolean(PREF_APP_HAS_CRASHED, true).commit();
        if (mDefaultHandler != null)
        {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
