/*
 * Static helpers an Android activity calls for dialogs, logging, outbound intents, system services
 * and pulling numbers from the clipboard. The only state kept between calls is the Debuggable flag
 * that gates track; every other method works through the host Activity's resources, package
 * manager or system services. Clipboard parsing runs extractDigitsFromClipboard into
 * extractDigits, and canExtractDigitsFromClipboard reports whether that chain yields text
 * Double.parseDouble accepts. The dialog helpers return an unshown AlertDialog.Builder, so the
 * caller still has to create and show it.
 */
package com.selrotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Utilities class to execute frequently used methods
 * e.g Build dialog
 */
public class Sys
{

    // Enables method tracking in the log
    public static boolean Debuggable = true;

    /**
     * Build AlertDialog
     */
    public static AlertDialog.Builder buildDialog(Activity hostActivity, int title, int body, int yesTitle,
                                                  DialogInterface.OnClickListener yesAct)
    {
        // Resolves the three string resource ids through the activity's resources and hands off to
        // the String overload, so a bad id fails here before any dialog is built.
        return buildDialog(hostActivity, hostActivity.getResources().getString(title),
                hostActivity.getResources().getString(body), hostActivity.getResources().getString(yesTitle), yesAct);
    }

    public static AlertDialog.Builder buildDialog(Activity hostActivity, int title, int body, int yesTitle,
                                                  DialogInterface.OnClickListener yesAct, int noTitle,
                                                  DialogInterface.OnClickListener noAct)
    {
        // Same resolution for all four ids, then delegates to the two-button String overload.
        return buildDialog(hostActivity, hostActivity.getResources().getString(title),
                hostActivity.getResources().getString(body), hostActivity.getResources().getString(yesTitle), yesAct,
                hostActivity.getResources().getString(noTitle), noAct);
    }

    public static AlertDialog.Builder buildDialog(Activity hostActivity, String title, String body, String yesTitle,
                                                  DialogInterface.OnClickListener yesAct)
    {
        // Build dialog and properties
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        // Not cancelable, so the back key or a touch outside will not dismiss it and the user has
        // to press a button to close it.
        builder.setCancelable(false);
        builder.setMessage(body);
        builder.setTitle(title);
        builder.setPositiveButton(yesTitle, yesAct);

        // Return builder
        return builder;
    }

    public static AlertDialog.Builder buildDialog(Activity hostActivity, String title, String body, String yesTitle,
                                                  DialogInterface.OnClickListener yesAct, String noTitle,
                                                  DialogInterface.OnClickListener noAct)
    {
        // Build dialog and properties
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        // Same rule as the one-button form; here the negative button gives the user a second way
        // to close it.
        builder.setCancelable(false);
        builder.setMessage(body);
        builder.setTitle(title);
        builder.setPositiveButton(yesTitle, yesAct);
        builder.setNegativeButton(noTitle, noAct);

        // Return builder
        return builder;
    }

    /*
     * Track each method being executed
     */
    public static void track(String methodName)
    {
        // An empty parameter string makes the log line read as a call with no arguments, e.g.
        // "execute clear()".
        track(methodName, "");
    }

    public static void track(String methodName, String methodParam)
    {
        // The public flag is read on every call, so changing it at runtime turns tracing on or off
        // at once.
        if (Debuggable)
        {
            // Written at error level under tag T, e.g. track("add", "2") logs "execute add(2)".
            Log.e("T", "execute " + methodName + "(" + methodParam + ")");
        }
    }

    /*
     * Rate this application
     */
    public static void rateThisApp(Activity hostActivity)
    {
        // Builds a store details URI from this app's own package name; there is no catch here, so
        // an ActivityNotFoundException reaches the caller.
        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + hostActivity.getPackageName())));
    }

    /*
     * Show other app
     */
    public static void otherApp(Activity hostActivity)
    {
        // Opens a store search for the publisher with a plain VIEW intent, also without a catch.
        hostActivity
                .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDev")));
    }

    /*
     * Send feedback
     */
    public static void feedbackThisApp(Activity hostActivity)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The mail MIME type limits the chooser to apps that handle email.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@exampledev.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Calculator");
        // The body is the device summary built by getSupportInfo.
        i.putExtra(Intent.EXTRA_TEXT, getSupportInfo(hostActivity));
        try
        {
            // Shown through a chooser; if no app can take the intent, the exception is swallowed
            // and nothing happens.
            hostActivity.startActivity(Intent.createChooser(i, "Complete action using"));
        }
        catch (android.content.ActivityNotFoundException exc)
        {
        }
    }

    /*
     * Share this app
     */
    public static void shareThisApp(Activity hostActivity)
    {
        // Get share intent
        String shareTxt = "Get Calculator Without Equal for your Android today.\n" + "The best calculator ever.\n"
                + "https://play.google.com/store/apps/details?id=" + hostActivity.getPackageName();
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        // The shared text ends with the store page for this package name, so it follows whatever
        // package the app is installed as.
        i.putExtra(Intent.EXTRA_TEXT, shareTxt);

        // Start activity
        try
        {
            // As with feedback, a missing handler is swallowed silently.
            hostActivity.startActivity(Intent.createChooser(i, "Complete action using"));
        }
        catch (android.content.ActivityNotFoundException exc)
        {
        }
    }

    /*
     * Follow developer
     */
    public static void followDev(Activity hostActivity)
    {
        try
        {
            // Used only as an installed check: if the package is absent this throws
            // NameNotFoundException and control moves to the web fallback without starting the app
            // link.
            hostActivity.getPackageManager().getPackageInfo("com.twitter.android", 0);
            hostActivity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=TWITTER_USER_ID")));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The fallback opens the web profile through a chooser so the user picks a browser.
            hostActivity.startActivity(
                    Intent.createChooser(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampledev")),
                            "Complete action using")
            );
        }
    }

    /*
     * Like developer
     */
    public static void likeDev(Activity hostActivity)
    {
        try
        {
            // Same installed check for the other app before using its own URI scheme.
            hostActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            hostActivity
                    .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/FACEBOOK_PROFILE_ID")));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Web fallback, again through a chooser.
            hostActivity.startActivity(
                    Intent.createChooser(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/exampledev.calc")),
                            "Complete action using")
            );
        }
    }

    /*
     * Get package information
     */
    public static PackageInfo getPackageInfo(Activity hostActivity)
    {
        // Stays null when the package manager does not know the package, so callers have to check
        // the result for null.
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = hostActivity.getPackageManager().getPackageInfo(hostActivity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException)
        {
        }
        return packageInfo;
    }

    /*
     * Get some services
     */
    public static ClipboardManager getClipboard(Activity hostActivity)
    {
        // getSystemService can return null, which extractDigitsFromClipboard checks before using
        // the result.
        return ((ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE));
    }

    public static TelephonyManager getTelephony(Activity hostActivity)
    {
        return ((TelephonyManager) hostActivity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    public static Vibrator getVibrator(Activity hostActivity)
    {
        return ((Vibrator) hostActivity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /*
     * Check whether the clipboard holds a number
     */
    public static Boolean canExtractDigitsFromClipboard(Activity hostActivity)
    {
        // Starts true and is only cleared by an exception, so the answer depends solely on whether
        // the parse succeeds.
        Boolean ok = true;
        try
        {
            // An empty result makes parseDouble throw, so an empty clipboard or text without
            // digits reports false; any other exception on the clipboard path also becomes false.
            Double.parseDouble(extractDigitsFromClipboard(hostActivity));
        }
        catch (Exception exc)
        {
            ok = false;
        }
        return ok;
    }

    /**
     * Pulls the first number out of free text using the default locale's separators. Grouping
     * separators are dropped from the whole text first, so "1,2" counts as "12" where ',' groups.
     * Digits and at most one decimal separator are kept, the separator written as '.' so that
     * parseDouble and BigDecimal read the result. Example with ',' grouping and '.' decimal:
     * "Total: 1,234.5 EUR" gives "1234.5". Text with no digits gives "".
     */
    public static String extractDigits(String text)
    {
        // Get decimal formatter
        DecimalFormat formatter = new DecimalFormat();
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        // Extract digits and decimal separator
        Boolean digitFound = false;
        Boolean decimalSeparatorFound = false;
        String result = "";
        // The grouping separator is removed from the whole text before scanning, so it can never
        // end a number early.
        String shortText = text.replace("" + symbols.getGroupingSeparator(), "");
        for (int i = 0; i < shortText.length(); i++)
        {
            char currentChar = shortText.charAt(i);
            if (Character.isDigit(currentChar))
            {
                digitFound = true;
                result += currentChar;
            }
            else if (symbols.getDecimalSeparator() == currentChar)
            {
                // The first separator is taken even before any digit, e.g. "x.5" collects ".5",
                // which the step below turns into "0.5".
                if (!decimalSeparatorFound)
                {
                    decimalSeparatorFound = true;
                    result += '.';
                }
                else if (digitFound && decimalSeparatorFound)
                {
                    // A second decimal separator after digits ends the number, so "1.2.3" gives
                    // "1.2"; a second one seen before any digit is simply skipped.
                    break;
                }
            }
            else
            {
                // Other characters are skipped until a digit appears and end the number
                // afterwards, so "a12b34" gives "12".
                if (digitFound)
                {
                    break;
                }
            }
        }

        // Add zero in front of decimal separator
        if (result.indexOf(".") == 0)
        {
            // A leading separator gets a zero so the text still reads as a number: ".5" becomes
            // "0.5".
            result = "0" + result;
        }

        // Return text
        return result;
    }

    public static String extractDigitsFromClipboard(Activity hostActivity)
    {
        // Get clip board and return empty
        ClipboardManager clipboard = getClipboard(hostActivity);
        if (clipboard == null)
        {
            // Returns empty text, which canExtractDigitsFromClipboard reports as false.
            return "";
        }

        // Get clip and return empty
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null)
        {
            // No primary clip is treated the same way as no clipboard.
            return "";
        }

        // Get clip text
        String text = clip
                .getItemAt(0)
                .coerceToText(hostActivity)
                .toString();
        // Extract digits
        String result = extractDigits(text);

        // Return result
        return result;
    }

    private static String getSupportInfo(Activity hostActivity)
    {
        // Each field starts with a newline, so the message opens with one and leaves a blank line
        // above the device details in the mail body.
        String message = "";
        message += "\nManufacturer : " + Build.MANUFACTURER;
        message += "\nModel : " + Build.MODEL;
        message += "\nOS Version : " + Build.VERSION.RELEASE;
        message += "\nBuild ID : " + Build.ID;
        return message;
    }

    public static Point getScreenSize(Activity hostActivity)
    {
        // Get window manager
        @SuppressWarnings("deprecation")
        WindowManager wm = hostActivity.getWindowManager();
        // getSize fills the point with the width and height of the default display in pixels.
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        // Fill point
        display.getSize(size);

        // Return point
        return size;
    }
}
