/*
 * Hosts a calculator screen made of a navigation drawer of settings and links, plus a two-page
 * pager whose first page is the keypad and displays and whose second is the history of
 * calculations. Each page is a PageFragment that calls back into the activity, once its view
 * exists, to wire up that page's widgets. The history page's setup is also where the Calculator is
 * built and this activity is registered as its listener. Key presses reach the Calculator as input
 * strings or numbers, and it answers through onRefresh, which updates the displays and binds the
 * history list, and through onCalculated, which schedules a delayed indicator. The auto
 * completion, vibration and first launch preferences are read in onCreate and committed again
 * whenever they change.
 */
package com.selrotor.calculator.app;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selrotor.Sys;
import com.selrotor.SysAppRate;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the Calculator's listener and as the click handler for the drawer list. The widgets
 * of both pages are kept in fields of this activity rather than in the fragments, so code for
 * either page reaches them here.
 */
public class FirstActivity extends FragmentActivity implements Calculator.CalculatorListener, AdapterView.OnItemClickListener {
    /**
     * ViewPagerAdapter.getItem only builds pages for positions 0 and 1, so this count and that
     * switch have to change together.
     */
    private static final int NUM_PAGES = 2;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Assigned in initCalculatorUI, so they stay null until the keypad page's view is created;
     * setPrimaryItem checks mDisplayPrimary for null for that reason.
     */
    TextView mDisplayMemory;
    TextView mDisplayPrimary;
    TextView mDisplaySecondary;

    /**
     * Shown by the delayed task that onCalculated schedules, and hidden by every onRefresh and
     * when auto completion is switched off.
     */
    ImageView mIndicatorCalculation;

    TextView mCalculationMessage;
    Button mCalculationClear;
    TableLayout mCalculationTable;
    TableRow mCalculationRow;

    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerRelativeLayout;
    private ListView mDrawerList;

    /**
     * Suffixes made of " is " plus the localized on or off word, appended to the first two drawer
     * labels so that each label reads as the setting name followed by its state.
     */
    private String mOn;
    private String mOff;

    ListView mCalculationView;

    private ListViewItemDrawerAdapter mDrawerAdapter;

    /**
     * Created only in initCalculationUI, when the history page's view is made. onPause, the keypad
     * handlers and the timer runnable all call it, so they rely on that page having been created
     * first.
     */
    Calculator mCalculator;
    /**
     * Taken from the calculator's first onRefresh and handed to the history adapter; later
     * onRefresh calls do not replace it.
     */
    ArrayList<Calculator.Cal_Calculation> mCalculations;
    ListViewItemCalculationAdapter mCalculationAdapter;

    SharedPreferences mPreferences;
    static final String PREFS_NAME = "app_prefs";
    static final String PREF_FIRST_LAUNCH = "pref_first_launch";
    static final String PREF_ADS = "pref_ads";
    static final String PREF_AUTO_COMPLETION = "pref_auto_completion";
    static final String PREF_VIBRATE = "pref_vibrate";

    /**
     * In-memory copies of the stored preferences; onItemClick flips the last two and commits them
     * right away.
     */
    private boolean mFirstLaunch;
    private boolean mAds;
    private boolean mAutoCompletion;
    private boolean mVibrate;

    AdView mAdView;
    AdRequest mAdRequest;

    private String[] mDrawerListItemText;
    private Integer[] mDrawerListItemIcon;

    /**
     * onCalculated cancels the previous task before it schedules a new one, so at most one
     * indicator task is live at a time.
     */
    private TimerTask mTimerTask;
    /**
     * Built when the activity object is constructed, which happens on the main thread, so
     * runnables posted to it run there; the timer task relies on this to touch views from the
     * timer's own thread.
     */
    final Handler mHandler = new Handler();
    /**
     * A single background thread runs every scheduled indicator task; onDestroy cancels it.
     */
    private Timer mTimer = new Timer();

    /**
     * FONT_NAME_1 styles the drawer header and developer line, and FONT_NAME_2 styles the
     * displays, the keypad buttons and the history page.
     */
    static final String FONT_NAME_1 = "fonts/Roboto-Light.ttf";
    static final String FONT_NAME_2 = "fonts/a.otf";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Sys.Debuggable = false;

        mOn =  " is " + getResources().getString(R.string.on);
        mOff =  " is " + getResources().getString(R.string.off);

        // Labels in drawer order. Entry i shows at list position i+1 because of the header added
        // below, and that shifted position is what onItemClick switches on. The first two entries
        // are overwritten once the preferences have been read.
        mDrawerListItemText = new String[]{
                getResources().getString(R.string.auto_completion), getResources().getString(R.string.vibrate),
                getResources().getString(R.string.calculation_history),
                getResources().getString(R.string.share_app), getResources().getString(R.string.rate_it), getResources().getString(R.string.feedback),
                getResources().getString(R.string.like_us), getResources().getString(R.string.follow_us),
                getResources().getString(R.string.other_app)};

        // Icons parallel to the labels, one per index.
        mDrawerListItemIcon = new Integer[]{
                R.drawable.ic_action_repeat_g, R.drawable.ic_action_phone_vibrate_g,
                R.drawable.ic_action_time,
                R.drawable.ic_action_share_g, R.drawable.ic_action_half_important_g, R.drawable.ic_action_chat_g,
                R.drawable.ic_action_like_g, R.drawable.ic_action_tweet_g,
                R.drawable.ic_action_view_as_grid_g};

        mPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to true when the key was never written, so a fresh install sees the welcome
        // dialog.
        mFirstLaunch = mPreferences.getBoolean(PREF_FIRST_LAUNCH, true);
        // ads are always turned off
        mPreferences.edit().putBoolean(PREF_ADS, false).commit();
        // Reads back the value just committed, so mAds is false here. As a result initAds skips
        // its work and mAdView stays null, which the null checks in onResume, onPause and
        // onDestroy account for.
        mAds = mPreferences.getBoolean(PREF_ADS, true);
        // Both settings default to on. Label index 0 and index 1 then get their state suffix, so
        // with auto completion on, label 0 becomes the auto completion string followed by mOn.
        mAutoCompletion = mPreferences.getBoolean(PREF_AUTO_COMPLETION, true);
        mDrawerListItemText[0] = getResources().getString(R.string.auto_completion) + (mAutoCompletion ? mOn : mOff);
        mVibrate = mPreferences.getBoolean(PREF_VIBRATE, true);
        mDrawerListItemText[1] = getResources().getString(R.string.vibrate) + (mVibrate ? mOn : mOff);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerRelativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);

        mDrawerAdapter = new ListViewItemDrawerAdapter(this, R.layout.listview_item_drawer, mDrawerListItemText, mDrawerListItemIcon);

        PackageInfo packageInfo = Sys.getPackageInfo(this);
        Typeface typeface = Typeface.createFromAsset(getAssets(), FONT_NAME_1);
        // drawer header
        View drawerHeaderView = View.inflate(this, R.layout.listview_item_drawer_header, null);
        TextView drawerHeaderTextView = (TextView) drawerHeaderView.findViewById(R.id.drawer_header_app_name);
        drawerHeaderTextView.setTypeface(typeface);
        // The header shows the app name from the layout, followed by a space and the installed
        // version name.
        drawerHeaderTextView.setText(drawerHeaderTextView.getText() + " " + packageInfo.versionName);
        TextView drawerDevTextView = (TextView) findViewById(R.id.drawer_dev);
        drawerDevTextView.setTypeface(typeface);
        // The header is added as non-selectable and before setAdapter, which ListView requires on
        // older platforms. It takes position 0, which shifts every drawer entry down by one.
        mDrawerList.addHeaderView(drawerHeaderView, null, false);

        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(this);

        mViewPager = (ViewPager)findViewById(R.id.pager);
        // Pages are fragments created by ViewPagerAdapter; their onViewCreated calls
        // initCalculatorUI or initCalculationUI.
        mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        mViewPager.setAdapter(mPagerAdapter);

        // other init stuff
        (new SysAppRate(this)).setMinDaysUntilPrompt(10).setMinLaunchesUntilPrompt(10).
            setShowIfAppHasCrashed(false).init() ;

        // The flag is cleared and committed only from the dialog's OK listener, so the dialog
        // comes back on later launches until OK is pressed.
        if(mFirstLaunch){
            Sys.buildDialog(this, R.string.app_of_the_day, R.string.message_app_of_the_day, R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mFirstLaunch = false;
                    mPreferences.edit().putBoolean(PREF_FIRST_LAUNCH, mFirstLaunch).commit();
                }
            }).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ignore menu creation by overriding this function
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ignore menu item selection by overriding this function
        return true;
    }

    /**
     * The menu key opens the drawer if it is closed and is consumed even when the drawer is
     * already open. Back on the history page slides to the keypad instead of leaving. Every other
     * key gets the default handling and returns its result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!mDrawerLayout.isDrawerOpen(mDrawerRelativeLayout)) {
                mDrawerLayout.openDrawer(mDrawerRelativeLayout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && mViewPager.getCurrentItem() == 1) {
            mViewPager.setCurrentItem(0, true);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * The ad view resumes before the super call here and pauses or is destroyed before the super
     * calls below; all three steps are skipped when ads were never set up.
     */
    @Override
    public void onResume() {
        if(mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
        Sys.track("onResume");
    }

    @Override
    public void onPause() {
        if(mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        Sys.track("onPause");

        // The calculator's storeOperation runs on every pause, after the super call and the
        // tracking call.
        mCalculator.storeOperation();
    }

    @Override
    public void onDestroy() {
        if(mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        Sys.track("onDestroy");
        // Ends the timer's thread, which would otherwise outlive this activity.
        mTimer.cancel();
    }

    /**
     * position counts the header as 0, so cases 1 to 9 map to mDrawerListItemText[0] to [8]. For
     * example, tapping the vibrate entry gives position 2 and rewrites label index 1. Every tap
     * closes the drawer afterwards, including taps that hit the default case.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        switch (position) {
            case 1:
                mAutoCompletion = !mAutoCompletion;
                mPreferences.edit().putBoolean(PREF_AUTO_COMPLETION, mAutoCompletion).commit();
                mDrawerListItemText[0] = getResources().getString(R.string.auto_completion) + (mAutoCompletion ? mOn : mOff);
                mDrawerAdapter.notifyDataSetChanged();
                // The calculator receives the new setting, and turning it off also hides any
                // indicator that is already shown.
                mCalculator.setAutoCompletion(mAutoCompletion);
                if(!mAutoCompletion) {
                    mIndicatorCalculation.setVisibility(View.INVISIBLE);
                }
                break;

            case 2:
                mVibrate = !mVibrate;
                mPreferences.edit().putBoolean(PREF_VIBRATE, mVibrate).commit();
                mDrawerListItemText[1] = getResources().getString(R.string.vibrate) + (mVibrate ? mOn : mOff);
                mDrawerAdapter.notifyDataSetChanged();
                // A 500 ms buzz that goes through vibrate(long), which checks the value just
                // flipped, so it only buzzes when vibration has just been turned on.
                vibrate(500);
                break;

            case 3:
                // The history entry only moves forward from the keypad and does nothing when the
                // history page is already showing.
                if(mViewPager.getCurrentItem() == 0) {
                    mViewPager.setCurrentItem(1, true);
                }
                break;

            case 4:
                Sys.shareThisApp(this);
                break;

            case 5:
                Sys.rateThisApp(this);
                break;

            case 6:
                Sys.feedbackThisApp(this);
                break;

            case 7:
                Sys.likeDev(this);
                break;

            case 8:
                Sys.followDev(this);
                break;

            case 9:
                Sys.otherApp(this);
                break;

            default:
                break;
        }

        mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
    }

    /**
     * Debounces the indicator. Each call cancels the pending task and schedules a new one to fire
     * after delay milliseconds on the timer thread. With calls at 0 ms and 200 ms and a delay of
     * 500, only the second task fires, at 700 ms.
     */
    @Override
    public void onCalculated(long delay) {
        if(mTimerTask != null) {
            mTimerTask.cancel();
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // post a runnable to the handler
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The indicator is shown only when all four calculator checks pass;
                        // otherwise it keeps whatever state the last onRefresh or drawer toggle
                        // left it in.
                        if(mCalculator.getIfAutoCompletionOn() && !mCalculator.getIfFrozen() &&
                                !mCalculator.getIfOperand1Active() && mCalculator.getIfOperandTouch()) {
                            mIndicatorCalculation.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        mTimer.schedule(mTimerTask, delay);
    }

    @Override
    public void onRefresh(String primary, String secondary, String memory,
                          ArrayList<Calculator.Cal_Calculation> calculations) {

        // The first refresh builds the history adapter over the calculator's list and attaches it
        // to mCalculationView. That view is set in initCalculationUI, the same method that creates
        // the calculator and registers this listener.
        if(mCalculationAdapter == null) {
            mCalculations = calculations;
            mCalculationAdapter = new ListViewItemCalculationAdapter(this, R.layout.listview_item_calculation, mCalculations);
            mCalculationView.setAdapter(mCalculationAdapter);
        }

        // Every refresh hides the indicator, and a later onCalculated task may show it again.
        mIndicatorCalculation.setVisibility(View.INVISIBLE);
        mDisplayMemory.setText(memory);
        mDisplayPrimary.setText(primary);
        mDisplaySecondary.setText(secondary);
    }

    public void onButtonClick(View view) {
        // The button's displayed text is the token passed to setInput, followed by a 30 ms buzz
        // when vibration is on.
        mCalculator.setInput(((Button) view).getText().toString());
        vibrate();
    }

    public void onClearClick(View view) {
        // Asks for confirmation first, and only the yes branch clears. After sending "CC" it puts
        // the history page into its empty state, with the message shown and the clear button and
        // list gone, which is the same state setPrimaryItem gives for a count of 0. It then
        // returns to the keypad.
        Sys.buildDialog(this, R.string.confirm_your_action, R.string.message_clear_calculation, R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mCalculator.setInput("CC");
                        vibrate();

                        mCalculationMessage.setVisibility(View.VISIBLE);
                        mCalculationClear.setVisibility(View.GONE);
                        mCalculationView.setVisibility(mCalculationClear.getVisibility());
                        mCalculationAdapter.notifyDataSetChanged();
                        mViewPager.setCurrentItem(0, true);
                    }
                }, R.string.no, null).show();
    }

    private void showCopyPaste(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.menu_copy_paste);
        // Menu item 1 is treated as the paste entry and is enabled only when digits can be
        // extracted from the clipboard; copy stays enabled.
        popup.getMenu().getItem(1).setEnabled(canPasteFromClipboard());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_copy:
                        copyToClipboard();
                        break;
                    case R.id.menu_paste:
                        pasteFromClipboard();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        popup.show();
    }

    private boolean canCopyToClipboard() {
        // the clipboard can always be overwritten
        return true;
    }

    private boolean canPasteFromClipboard() {
        return Sys.canExtractDigitsFromClipboard(this);
    }

    private void copyToClipboard() {
        if (canCopyToClipboard()) {
            // The pattern gives no grouping, at least one integer digit and up to 14 fraction
            // digits, with trailing zeros dropped. So 2.50 becomes "2.5", 7 stays "7", and a
            // double one third becomes "0.33333333333333".
            DecimalFormat formatter = new DecimalFormat("##0.##############");
            String data = formatter.format(mCalculator.getResult());

            // The clip label is empty; only the text matters.
            Sys.getClipboard(this).setPrimaryClip(ClipData.newPlainText("", data));
        }
    }

    private void pasteFromClipboard() {
        if (canPasteFromClipboard()) {
            // The extracted text goes through BigDecimal's string constructor, so the pasted value
            // keeps its full decimal digits instead of passing through a double.
            BigDecimal dataD = new BigDecimal(Sys.extractDigitsFromClipboard(this));
            mCalculator.setInput(dataD);
        }
    }

    /**
     * A short 30 ms buzz used as feedback for key presses and long presses.
     */
    private void vibrate() {
        vibrate(30L);
    }

    /**
     * Does nothing when vibration is off.
     */
    private void vibrate(long milliseconds) {
        if(mVibrate) {
            Sys.getVibrator(this).vibrate(milliseconds);
        }
    }

    /**
     * Returns at once while mAds is false. Otherwise a failed load hides the view and requests
     * again with the same request, and a successful load shows the view.
     */
    private void initAds() {
        if(mAds) {
            mAdView = (AdView) findViewById(R.id.ads);
            mAdRequest = new AdRequest.Builder().build();
            mAdView.loadAd(mAdRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    mAdView.setVisibility(View.GONE);
                    // Re-request to Ad Server
                    mAdView.loadAd(mAdRequest);
                }
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    // activity_calculator.xml
    private void initCalculatorUI() {
        initAds();

        mIndicatorCalculation = (ImageView) findViewById(R.id.indicator_calculation);

        mDisplayMemory  = (TextView) findViewById(R.id.display_memory);
        mDisplayMemory.setClickable(true);
        mDisplayMemory.setLongClickable(true);
        // All three displays open the same copy and paste popup, anchored to the primary display,
        // with a short buzz; returning true consumes the long press.
        mDisplayMemory.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyPaste(mDisplayPrimary);
                vibrate();
                return true;
            }
        });

        mDisplayPrimary = (TextView) findViewById(R.id.display_primary);
        mDisplayPrimary.setClickable(true);
        mDisplayPrimary.setLongClickable(true);
        mDisplayPrimary.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyPaste(mDisplayPrimary);
                vibrate();
                return true;
            }
        });

        mDisplaySecondary = (TextView) findViewById(R.id.display_secondary);
        mDisplaySecondary.setClickable(true);
        mDisplaySecondary.setLongClickable(true);
        mDisplaySecondary.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyPaste(mDisplayPrimary);
                vibrate();
                return true;
            }
        });

        // One font is loaded for the displays and for every keypad button; each button is looked
        // up here only so its typeface can be set.
        Typeface typeface = Typeface.createFromAsset(getAssets(), FONT_NAME_2);
        mDisplayMemory.setTypeface(typeface);
        mDisplayPrimary.setTypeface(typeface);
        mDisplaySecondary.setTypeface(typeface);

        Button buttonMc = (Button) findViewById(R.id.numpad_mc);
        buttonMc.setTypeface(typeface);

        Button buttonMa = (Button) findViewById(R.id.numpad_ma);
        buttonMa.setTypeface(typeface);

        Button buttonMs = (Button) findViewById(R.id.numpad_ms);
        buttonMs.setTypeface(typeface);

        Button buttonMr = (Button) findViewById(R.id.numpad_mr);
        buttonMr.setTypeface(typeface);

        Button buttonClr = (Button) findViewById(R.id.numpad_clr);
        buttonClr.setTypeface(typeface);
        buttonClr.setClickable(true);
        buttonClr.setLongClickable(true);
        // A long press on the clear key sends "CE", which is distinct from the "CC" sent after
        // confirmation in onClearClick.
        buttonClr.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mCalculator.setInput("CE");
                vibrate();
                return true;
            }
        });

        Button buttonPer = (Button) findViewById(R.id.numpad_per);
        buttonPer.setTypeface(typeface);

        Button buttonSig = (Button) findViewById(R.id.numpad_sig);
        buttonSig.setTypeface(typeface);

        Button buttonBsp = (Button) findViewById(R.id.numpad_bsp);
        buttonBsp.setTypeface(typeface);

        Button buttonDiv = (Button) findViewById(R.id.numpad_div);
        buttonDiv.setTypeface(typeface);

        Button buttonMul = (Button) findViewById(R.id.numpad_mul);
        buttonMul.setTypeface(typeface);

        Button buttonSub = (Button) findViewById(R.id.numpad_sub);
        buttonSub.setTypeface(typeface);

        Button buttonAdd = (Button) findViewById(R.id.numpad_add);
        buttonAdd.setTypeface(typeface);

        Button buttonPow = (Button) findViewById(R.id.numpad_pow);
        buttonPow.setTypeface(typeface);

        Button button0 = (Button) findViewById(R.id.numpad_0);
        button0.setTypeface(typeface);

        Button button1 = (Button) findViewById(R.id.numpad_1);
        button1.setTypeface(typeface);

        Button button2 = (Button) findViewById(R.id.numpad_2);
        button2.setTypeface(typeface);

        Button button3 = (Button) findViewById(R.id.numpad_3);
        button3.setTypeface(typeface);

        Button button4 = (Button) findViewById(R.id.numpad_4);
        button4.setTypeface(typeface);

        Button button5 = (Button) findViewById(R.id.numpad_5);
        button5.setTypeface(typeface);

        Button button6 = (Button) findViewById(R.id.numpad_6);
        button6.setTypeface(typeface);

        Button button7 = (Button) findViewById(R.id.numpad_7);
        button7.setTypeface(typeface);

        Button button8 = (Button) findViewById(R.id.numpad_8);
        button8.setTypeface(typeface);

        Button button9 = (Button) findViewById(R.id.numpad_9);
        button9.setTypeface(typeface);

        Button buttonDot = (Button) findViewById(R.id.numpad_dot);
        buttonDot.setTypeface(typeface);
    }

    // activity_calculation.xml
    private void initCalculationUI() {
        mCalculationTable = (TableLayout) findViewById(R.id.tablelayout_calculation);
        mCalculationRow = (TableRow) findViewById(R.id.tablerow_calculation);
        mCalculationView  = (ListView) findViewById(R.id.calculation);
        // Tapping a history row feeds that row's result back as input and slides to the keypad.
        // mCalculationAdapter is set by the first onRefresh, so rows only exist after that call.
        mCalculationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCalculator.setInput(mCalculationAdapter.getItem(position).getResult());
                mViewPager.setCurrentItem(0, true);
            }
        });

        mCalculationClear = (Button) findViewById(R.id.button_calculations_clear);
        mCalculationMessage = (TextView) findViewById(R.id.message);

        Typeface typeface = Typeface.createFromAsset(getAssets(), FONT_NAME_2);
        mCalculationClear.setTypeface(typeface);
        mCalculationMessage.setTypeface(typeface);

        // The calculator is given the app's external files directory and this activity as its
        // listener; from here on it drives onRefresh and onCalculated.
        mCalculator = new Calculator(getExternalFilesDir(null));
        mCalculator.setCalculatorListener(this);
    }

    /**
     * A state pager adapter, so each page is a fragment that the manager can save and rebuild; it
     * also refreshes a page every time that page becomes the primary one.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            switch(position) {
                case 0:
                    if(mDisplayPrimary != null) {
                        // Setting the primary display's text to itself re-applies it when the
                        // keypad comes back into view.
                        mDisplayPrimary.setText(mDisplayPrimary.getText());
                    }
                    break;

                case 1:
                    if(mCalculationAdapter != null) {
                        // The row is stretched to at least the table's measured height, and then
                        // visibility follows the row count. With 3 rows the message is gone and
                        // the clear button and list are visible; with 0 rows it is the reverse.
                        // The list copies the clear button's visibility, so the two always appear
                        // together.
                        mCalculationRow.setMinimumHeight(mCalculationTable.getMeasuredHeight());
                        mCalculationMessage.setVisibility(mCalculationAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                        mCalculationClear.setVisibility(mCalculationAdapter.getCount() <= 0 ? View.GONE : View.VISIBLE);
                        mCalculationView.setVisibility(mCalculationClear.getVisibility());
                        mCalculationAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh PageFragment for the layout at that position; any position
            // other than 0 or 1 falls through to null.
            PageFragment fragment = null;
            switch(position) {
                case 0:
                    fragment = new PageFragment(R.layout.activity_calculator);
                    break;

                case 1:
                    fragment = new PageFragment(R.layout.activity_calculation);
                    break;

                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Inflates the given layout, then has the activity set up that page's views. The layout is
     * kept in the arguments and the class is static with an empty constructor, so the fragment
     * manager can create the page again when the activity is restored.
     */
    public static class PageFragment extends Fragment {
        /**
         * Read back from the arguments in onCreateView, so it is also set after a restore.
         * onViewCreated sends every layout other than the keypad layout to initCalculationUI.
         */
        int mResId;

        public PageFragment() {
        }

        public PageFragment(int resId) {
            // The layout id is stored under "resId" in the arguments bundle.
            Bundle args = new Bundle();
            args.putInt("resId", resId);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mResId = getArguments().getInt("resId");
            // Inflated without attaching, because the pager adds the view to its container itself.
            ViewGroup rootView = (ViewGroup)inflater.inflate(mResId, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The activity wires up the page with its own findViewById calls, run right after this
            // page's view has been created.
            if (mResId == R.layout.activity_calculator) {
                ((FirstActivity) getActivity()).initCalculatorUI();
            } else {
                ((FirstActivity) getActivity()).initCalculationUI();
            }
        }
    }
}
