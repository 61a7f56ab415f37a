/*
 * The home screen of a shop app that runs inside a tab host. On creation it restores saved state
 * into the application-wide LRGlobalData, sets up analytics tracking and push-message
 * registration, wires the start buttons, and asks a server for the user's country. On each resume
 * it starts a catalog download-and-parse task in three cases: no catalog is held, a reload was
 * requested, or the stored update stamp differs. While that task runs, startAnimator hides the
 * buttons and the tab bar behind a progress bar. A 250 ms timer polls dataLoaded and calls
 * stopAnimator once the task has finished, which also refreshes the counters. Push registration
 * IDs are cached in private preferences together with the app version, and a country answer of RU,
 * CZ or PL opens a registration dialog.
 */
package com.milavia.lrshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.milavia.lrshop.catalog.LRCatalogViewController;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDialogBuilder;
import com.milavia.lrshop.helper.LRTransferDataToServerTask;
import com.milavia.lrshop.helper.LRUniversalDownloadAndParseTask;
import com.milavia.lrshop.impressum.LRImpressumViewController;
import com.milavia.lrshop.settings.LRSettingsViewController;
import com.milavia.lrshop.shopping.LRShoppingCartViewController;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Must be hosted by LRTabhostViewController, because startAnimator and stopAnimator cast
 * getParent() to that type to hide and show its tab bar.
 */
public class LRMainActivity extends Activity
{
    /**
     * Preference key for the versionCode under which the stored registration ID was saved;
     * getRegistrationId treats the ID as absent when this differs from the running versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    static final String TAG = "GCM LR Shop";
    /**
     * Sender ID passed to gcm.register and used as the prefix of the upstream address in
     * SenderTask.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public final static String EXTRA_MESSAGE = "message";
    /**
     * Preference key under which storeRegistrationId saves the push registration ID and
     * getRegistrationId reads it back.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Request code handed to the Play Services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Last result text written by RegisterTask and SenderTask in onPostExecute; it is only logged.
     */
    String mDisplay;

    GoogleCloudMessaging gcm;
    /**
     * Application context set in setupPlayServices; RegisterTask reads it on its background
     * thread, so it has to be assigned before registerInBackground starts that task.
     */
    Context context;

    /**
     * Written both on the main thread in setupPlayServices and on RegisterTask's background thread
     * after a new registration.
     */
    String registrationID;
    SharedPreferences prefs;

    /**
     * Source of unique upstream message ids; atomic because SenderTask increments it on a
     * background thread.
     */
    AtomicInteger msgId = new AtomicInteger();

    private GoogleAnalytics mGaInstance;
    /**
     * Static so other screens can reach it through getDefaultTracker; it stays null until
     * setupGoogleAnalytics runs, which is why onResume checks it before sending.
     */
    public static Tracker mGaTracker;

    ProgressBar progBar;
    private TextView infoTxt;

    Button buttonOffers;
    Button buttonAloeVera;
    Button buttonSets;
    Button buttonRefresh;
    Button buttonMenu;

    TextView textOffers;
    TextView textFavorites;
    TextView textMessages;

    TextView textOffersText;
    TextView textFavoritesText;
    TextView textMessagesText;

    LinearLayout layoutInfo;
    LinearLayout layoutHeader;
    LinearLayout layoutMain;

    /**
     * Current catalog task; an AsyncTask can execute only once, so onResume and ReloadListener
     * each create a new instance, and dataLoaded and ReloadListener read its status.
     */
    LRUniversalDownloadAndParseTask taskLRCatalog;
    /** Polls dataLoaded every 250 ms; cancelled in onDestroy. */
    Timer timer;
    LRMessengerService msgService;
    /**
     * Static so download tasks can post their completion message; it is created on the main thread
     * in onCreate, so handleMessage runs there and may show toasts.
     */
    public static Handler receiveHandler;

    /**
     * The Application object cast to LRGlobalData, shared with every other screen through
     * getApplicationContext.
     */
    LRGlobalData GlobalData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Laden des Layouts ------------------------------------------------------------------------------
        setContentView(R.layout.lr_main);

        // Globale Daten & Klassen
        GlobalData = (LRGlobalData) getApplicationContext();
        // Saved settings, favorites, messages and cart are loaded first, because
        // setupGoogleAnalytics below reads setting_AllowTracking from GlobalData.
        GlobalData.Init();
        GlobalData.loadSettings();
        GlobalData.loadFavoritesFromUserDefaults();
        GlobalData.loadMessagesFromUserDefaults();
        GlobalData.loadShoppingCartFromUserDefaults();

        // Must follow the GlobalData assignment and loadSettings, since the opt-out flag comes
        // from the loaded settings.
        setupGoogleAnalytics(); // GoogleAnalytics
        // May show a Play Services error dialog, or finish the activity when the device cannot be
        // supported at all.
        setupPlayServices(); // PlayStore

        taskLRCatalog = null;

        // Holen der Anschlüsse in Programmlogik und Hintergrundfarbe der Layouts --------------------------
        progBar = (ProgressBar) findViewById(R.id.LRMain_ProgressBar);

        infoTxt = (TextView) findViewById(R.id.LRMainLabelInfo);

        buttonOffers = (Button) findViewById(R.id.LRMain_ButtonOffers);
        buttonOffers.setOnClickListener(OffersListener);

        buttonSets = (Button) findViewById(R.id.LRMain_ButtonSets);
        buttonSets.setOnClickListener(SetsListener);

        buttonAloeVera = (Button) findViewById(R.id.LRMain_ButtonAloeVera);
        buttonAloeVera.setOnClickListener(AloeVeraListener);

        buttonRefresh = (Button) findViewById(R.id.LRMain_ButtonRefresh);
        buttonRefresh.setOnClickListener(ReloadListener);

        buttonMenu = (Button) findViewById(R.id.LRMain_ButtonMenu);
        buttonMenu.setOnClickListener(MenuListener);

        // The three start buttons share the white and green style; the counter badges below use a
        // red rounded background with white text.
        buttonOffers.setBackgroundResource(R.drawable.lr_button_start_white_green);
        buttonOffers.setTextColor(getResources().getColor(R.color.LR_COLOR_GREEN));

        buttonAloeVera.setBackgroundResource(R.drawable.lr_button_start_white_green);
        buttonAloeVera.setTextColor(getResources().getColor(R.color.LR_COLOR_GREEN));

        buttonSets.setBackgroundResource(R.drawable.lr_button_start_white_green);
        buttonSets.setTextColor(getResources().getColor(R.color.LR_COLOR_GREEN));

        textOffers = (TextView) findViewById(R.id.LRMain_LabelOffers);
        textOffers.setBackgroundResource(R.drawable.lr_text_round_shape_red);
        textOffers.setTextColor(getResources().getColor(R.color.LR_COLOR_WHITE));

        textFavorites = (TextView) findViewById(R.id.LRMain_LabelFavorites);
        textFavorites.setBackgroundResource(R.drawable.lr_text_round_shape_red);
        textFavorites.setTextColor(getResources().getColor(R.color.LR_COLOR_WHITE));

        textMessages = (TextView) findViewById(R.id.LRMain_LabelMessages);
        textMessages.setBackgroundResource(R.drawable.lr_text_round_shape_red);
        textMessages.setTextColor(getResources().getColor(R.color.LR_COLOR_WHITE));

        textOffersText = (TextView) findViewById(R.id.LRMain_LabelOffers2);
        textFavoritesText = (TextView) findViewById(R.id.LRMain_LabelFavorites2);
        textMessagesText = (TextView) findViewById(R.id.LRMain_LabelMessages2);

        layoutInfo = (LinearLayout) findViewById(R.id.LRMain_LayoutInfo);

        layoutHeader = (LinearLayout) findViewById(R.id.LRMain_Header_Layout);
        layoutMain = (LinearLayout) findViewById(R.id.LRMain_Main_Layout);

        // The main layout is given an opaque white background.
        layoutMain.setBackgroundColor(Color.WHITE);

        // Nachrichten von Fremd-Threads
        receiveHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Tasks report their outcome under the "message" key. Any value other than "done",
                // or no value at all, produces the same no-server-response toast; "done" produces
                // nothing.
                String aResponse = msg.getData().getString("message");

                if ((null != aResponse))
                {
                    if (aResponse.equals("done") != true)
                    {
                        Toast.makeText(getBaseContext(), "Keine Antwort vom Server! Bitte überprüfen Sie Ihre Internetverbindung!",
                                Toast.LENGTH_SHORT).show();
                    }
                } else
                {
                    Toast.makeText(getBaseContext(), "Keine Antwort vom Server! Bitte überprüfen Sie Ihre Internetverbindung!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Timer für Progressbar
        final Handler handler = new Handler();
        // Timer(false) uses a non-daemon thread; its task never touches views directly but posts
        // to the main-thread handler created just above.
        timer = new Timer(false);

        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask.run executes on the timer thread, so the check is posted to the main
                // thread, where view changes are allowed.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Animation stoppen wenn Download fertig!
                        if (dataLoaded() == true)
                        {
                            // Once loaded, this runs on every tick, so stopAnimator re-applies
                            // visibility and rewrites the counters every 250 ms; later changes to
                            // offers, favorites or messages appear without any other refresh call.
                            stopAnimator();
                        }
                    }
                });
            }
        };

        // First run without delay, then every 250 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 0, 250); // 250 ms

        // The country lookup runs alongside the catalog download; its answer may open a
        // registration dialog while the progress bar is still showing.
        getCountryFromServer();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    // Anwendung verlassen
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        timer.cancel();
    }

    // Wiederaufnahme der Anwendung
    @Override
    protected void onResume()
    {
        super.onResume();

        // Title shown in the activity's own title bar.
        setTitle("LR Shop: Aloe Vera, Kosmetik, Schmuck ...");

        Tracker tracker = mGaTracker;
        if (tracker != null)
        {
            // Screen views are sent here by hand, because setupGoogleAnalytics turns off automatic
            // activity tracking.
            tracker.setScreenName("LR Home");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        setTitle("LR Shop: Aloe Vera, Kosmetik, Schmuck ...");

        // Inside a tab host the parent activity owns the visible title bar, so the parent receives
        // the same title.
        if (this.getParent() != null)
        {
            this.getParent().setTitle("LR Shop: Aloe Vera, Kosmetik, Schmuck ...");
        }

        // Runs again on every resume, so a missing or outdated Play Services install is reported
        // again after the user returns.
        checkPlayServices();

        LRGlobalData aGlobalData = (LRGlobalData) getApplicationContext();

        // The stamp from loadLastCatalogUpdate is -1 when nothing is stored or it cannot be
        // parsed. Any mismatch with getYearMonthInfo sets reloadData, so the download below is
        // forced even when a catalog is already in memory.
        if (aGlobalData.getYearMonthInfo() != loadLastCatalogUpdate())
        {
            aGlobalData.reloadData = true;
            LRDbgLog.i("LRINFO", "LRMainActivity Autoreload catalog!");
        }

        // Prüfe ob Kategorien oder Reload Daten da sind
        if ((0 == aGlobalData.catalogRecords.size()) || (aGlobalData.reloadData == true))
        {
            // The task receives reloadData before it is cleared, the local file name, index 0, the
            // info label to write progress into, and receiveHandler for its completion message.
            taskLRCatalog = new LRUniversalDownloadAndParseTask(infoTxt, aGlobalData.reloadData, this.getBaseContext(),
                    "lr_catalog.xml", 0, receiveHandler);
            taskLRCatalog.execute(LRGlobalData.URL_CATALOG_FILE);
            // Cleared right after launch so the next resume does not start another download,
            // unless the stamp check above sets it again.
            aGlobalData.reloadData = false;

            // Progress Bar einblenden
            startAnimator();
        }
    }

    /**
     * Fades the progress bar in over 400 ms. The start buttons become INVISIBLE and keep their
     * layout space, while refresh and menu become GONE. The tab bar is hidden so the user cannot
     * switch tabs until stopAnimator restores everything.
     */
    void startAnimator()
    {
        // Animation einblenden
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);
        progBar.startAnimation(anim);
        progBar.bringToFront();
        progBar.setVisibility(View.VISIBLE);

        buttonOffers.setVisibility(View.INVISIBLE);
        buttonAloeVera.setVisibility(View.INVISIBLE);
        buttonSets.setVisibility(View.INVISIBLE);
        buttonRefresh.setVisibility(View.GONE);
        buttonMenu.setVisibility(View.GONE);

        layoutInfo.setVisibility(View.INVISIBLE);

        LRTabhostViewController aTabController_VC = (LRTabhostViewController) this.getParent();
        aTabController_VC.getTabHost().getTabWidget().setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses startAnimator and fills the counters from GlobalData. For example, 120 SKU entries
     * in 8 catalog records give the label " 120 Produkte in 8 Kategorien". The null check covers a
     * timer tick that arrives before the views are bound.
     */
    void stopAnimator()
    {
        if (progBar != null)
        {
            progBar.clearAnimation();
            progBar.setVisibility(View.INVISIBLE);

            buttonOffers.setVisibility(View.VISIBLE);
            buttonAloeVera.setVisibility(View.VISIBLE);
            buttonSets.setVisibility(View.VISIBLE);
            buttonRefresh.setVisibility(View.VISIBLE);
            buttonMenu.setVisibility(View.VISIBLE);

            layoutInfo.setVisibility(View.VISIBLE);

            // Nachrichtenpanel aktualisieren --------------------------
            textOffers.setText(String.valueOf(GlobalData.arrayOffers.size()));
            textFavorites.setText(String.valueOf(GlobalData.arrayFavorites.size()));
            textMessages.setText(String.valueOf(GlobalData.arrayPushMessages.size()));

            infoTxt.setText(" " + GlobalData.arraySKUAndPrice.size() + " Produkte in " + GlobalData.catalogRecords.size() + " Kategorien");

            LRTabhostViewController aTabController_VC = (LRTabhostViewController) this.getParent();
            aTabController_VC.getTabHost().getTabWidget().setVisibility(View.VISIBLE);
        }
    }

    // Katalog-Download abgeschlossen?
    boolean dataLoaded()
    {
        // Only FINISHED counts as loaded; PENDING and RUNNING return false, so every button
        // handler that calls this ignores taps during a download. No task at all (none started
        // yet, or the catalog was already in memory) is no download running.
        if (taskLRCatalog != null && taskLRCatalog.getStatus() != AsyncTask.Status.FINISHED)
        {
            return false;
        }

        // Re-raises the progress bar in the view order whenever a finished task is seen.
        progBar.bringToFront();
        return true;
    }

    View.OnClickListener OffersListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Ignored until the catalog task has finished; then the tab host switches to tab index
            // 2.
            if (dataLoaded())
            {
                LRDbgLog.i("LRINFO", "MainActivity OffersListener");

                LRGlobalData aGlobalData = (LRGlobalData) getApplicationContext();

                if (null != aGlobalData.tabhostController)
                {
                    aGlobalData.tabhostController.setTab(2);
                }
            }
        }
    };

    View.OnClickListener AloeVeraListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (dataLoaded())
            {
                LRDbgLog.i("LRINFO", "MainActivity AloeVeraListener");

                LRGlobalData aGlobalData = (LRGlobalData) getApplicationContext();

                if (null != aGlobalData.tabhostController)
                {
                    // expandGroup is set before setTab so that the value is already in place when
                    // tab 3 is shown.
                    aGlobalData.expandGroup = 0; // Aloe Vera Group
                    aGlobalData.tabhostController.setTab(3);
                }
            }
        }
    };

    View.OnClickListener SetsListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Same effect as AloeVeraListener: expandGroup 0 and then tab 3.
            if (dataLoaded())
            {
                LRDbgLog.i("LRINFO", "MainActivity SetsListener");

                LRGlobalData aGlobalData = (LRGlobalData) getApplicationContext();

                if (null != aGlobalData.tabhostController)
                {
                    aGlobalData.expandGroup = 0; // Aloe Vera Group
                    aGlobalData.tabhostController.setTab(3);
                }
            }
        }
    };

    // Buttons in der Icon-Leiste
    View.OnClickListener CatalogListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            LRDbgLog.i("LRINFO", "MainActivity CatalogListener");

            // Starts the catalog as a separate activity rather than switching tabs in the tab
            // host.
            Intent intent = new Intent(getBaseContext(), LRCatalogViewController.class);
            startActivity(intent);
        }
    };

    // Buttons in der Icon-Leiste
    View.OnClickListener ShoppingCartListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            LRDbgLog.i("LRINFO", "MainActivity ShoppingCartListener");

            // Starts the shopping cart as a separate activity rather than switching tabs.
            Intent intent = new Intent(LRMainActivity.this, LRShoppingCartViewController.class);
            startActivity(intent);
        }
    };

    View.OnClickListener ReloadListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // A new download starts only after the previous task finished, so repeated taps during
            // a download do nothing. The reload flag passed is always true, whatever the stored
            // update stamp says.
            if (taskLRCatalog == null || taskLRCatalog.getStatus() == AsyncTask.Status.FINISHED)
            {
                taskLRCatalog = new LRUniversalDownloadAndParseTask(infoTxt, true, getBaseContext(), "lr_catalog.xml", 0, receiveHandler);
                taskLRCatalog.execute(LRGlobalData.URL_CATALOG_FILE);

                startAnimator();
            }
        }
    };

    View.OnClickListener MenuListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            LRDbgLog.i("LRINFO", "MainActivity MenuListener");

            // The menu opens only once the catalog is loaded; onCreateOptionsMenu repeats the same
            // check.
            if (dataLoaded())
            {
                openOptionsMenu();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no menu is shown, which keeps the menu closed while the catalog
        // task has not finished.
        if (dataLoaded())
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.lr_main_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Settings and Impressum each open their own activity and report the item as handled; any
        // other item falls through to the default handling.
        switch (item.getItemId())
        {
            case R.id.HKMenu_Settings:
                Intent aIntentSettings = new Intent(getBaseContext(), LRSettingsViewController.class);
                startActivity(aIntentSettings);
                return true;

            case R.id.HKMenu_Impressum:
                Intent aIntentImpressum = new Intent(getBaseContext(), LRImpressumViewController.class);
                {
                    startActivity(aIntentImpressum);
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    // PlayServices / GA -----------------------------------------------------------------------------
    boolean setupPlayServices()
    {
        // Returns true whenever Play Services is available, even though a new registration may
        // still be running in RegisterTask at that point.
        boolean aReturnvalue = false;
        context = getApplicationContext();

        LRDbgLog.i("LRINFO", "onCreate Register for Playstore");

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(this);
            registrationID = getRegistrationId(context);

            // An empty ID means none was stored or the app version changed since it was stored;
            // both cases lead to a fresh registration in the background.
            if (registrationID.isEmpty())
            {
                registerInBackground();
            }
            else
            {
                LRDbgLog.i("LRINFO", "checkPlayServices() Register-ID found");
                LRGlobalData aGlobalData = (LRGlobalData) getApplicationContext();
                // A cached ID is copied straight into stringDeviceToken; on the background path,
                // storeRegistrationId does the same after registering.
                aGlobalData.stringDeviceToken = registrationID;
            }

            aReturnvalue = true;
        }
        else
        {
            LRDbgLog.e("LRINFO", "No valid Google Play Services APK found.");
        }

        return aReturnvalue;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices()
    {
        // A recoverable problem shows Google's error dialog and returns false. An unrecoverable
        // one finishes this activity and also returns false, so callers skip registration in both
        // cases.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                LRDbgLog.e("LRINFO", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The empty-string default makes a missing entry take the same path as a discarded one.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty())
        {
            LRDbgLog.i("LRINFO", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // The Integer.MIN_VALUE default guarantees a mismatch when no version was stored. For
        // example, a stored 5 against a current 6 returns "", which triggers re-registration.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            LRDbgLog.i("LRINFO", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context)
    {
        // Looking up this app's own package is not expected to fail; if it does, the checked
        // exception is turned into an unchecked one that ends the caller.
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context)
    {
        // This app persists the registration ID in SharedPreferences.
        return getSharedPreferences(LRMainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Registers at GCM and saves the registration ID and app versionCode in application's shared preferences.
     */
    private class RegisterTask extends AsyncTask<String, String, String>
    {
        /**
         * Steps run in this order: register, notify the backend, then persist. An IOException
         * thrown by register skips the later steps, so nothing is stored and the next start
         * registers again.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String msg = "";

            try
            {
                // setupPlayServices normally sets gcm first; this fallback creates it from the
                // application context.
                if (gcm == null)
                {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // register performs a blocking network call, which is why it runs in
                // doInBackground and not on the main thread.
                registrationID = gcm.register(SENDER_ID);
                msg = "Device registered";

                // storeRegistrationId below also runs on this background thread, where its
                // synchronous commit does not block the UI.
                sendRegistrationIdToBackend();

                // Persist the registration ID - no need to register again.
                storeRegistrationId(context, registrationID);
            }
            catch (IOException ex)
            {
                // The failure text becomes the task's result and is only logged in onPostExecute.
                msg = "Error :" + ex.getMessage();
            }

            return msg;
        }

        private void sendRegistrationIdToBackend()
        {
            LRDbgLog.i("LRINFO", "sendRegistrationIdToBackend insert function code here");
        }

        @Override
        protected void onPostExecute(String msg)
        {
            // The outcome is only logged; no view is updated.
            mDisplay = msg + "\n";
            LRDbgLog.i("LRINFO", "RegisterTask " + mDisplay);
            LRDbgLog.i("LRINFO", "RegisterTask Ready");
        }
    }

    private void registerInBackground()
    {
        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        new RegisterTask().execute();
    }

    public void sendTestMsg()
    {
        // Relies on gcm having been set by setupPlayServices; SenderTask has no fallback for a
        // null instance.
        new SenderTask().execute();
    }

    private class SenderTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String msg = "";
            try
            {
                Bundle data = new Bundle();
                data.putString("my_message", "Hello Testuser");
                data.putString("my_action", "com.google.android.gcm.demo.app.ECHO_NOW");
                // Ids count up from 1 per activity instance: the first message gets "1", the next
                // "2".
                String id = Integer.toString(msgId.incrementAndGet());
                // Upstream messages go to the address formed from the sender ID plus the GCM
                // domain.
                gcm.send(SENDER_ID + "@gcm.googleapis.com", id, data);
                msg = "Sent Testuser message";
            }
            catch (IOException ex)
            {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg)
        {
            // The send result is only logged.
            mDisplay = msg + "\n";
            LRDbgLog.i("LRINFO", "Send msg result: " + mDisplay);
            LRDbgLog.i("LRINFO", "onPostExecute: done");
        }
    }

    /**
     * Stores the registration ID and app versionCode in the application's {@code SharedPreferences}.
     */
    private void storeRegistrationId(Context context, String regId)
    {
        // The registration ID is saved together with the current versionCode, so getRegistrationId
        // can drop it after an app update.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        LRDbgLog.i("LRINFO", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; here it runs on RegisterTask's background thread.
        editor.commit();

        LRGlobalData aGlobalData = (LRGlobalData) getApplicationContext();
        // Makes the new ID available to the rest of the app without another preferences read.
        aGlobalData.stringDeviceToken = regId;
    }

    public void setupGoogleAnalytics()
    {
        // GoogleAnalytics is set up once in onCreate; the tracker it creates is then shared
        // statically.
        mGaInstance = GoogleAnalytics.getInstance(this);
        // Reduziere Zeit zum Antwort
        mGaInstance.setLocalDispatchPeriod(30);

        // The stored setting means "allow", while the library flag means "opt out", hence the
        // negation below: true becomes false.
        boolean setting_AllowTracking = GlobalData.setting_AllowTracking;

        // Allowed Tracking (true): optOut = false
        // Deny Tracking (false) : opt out= true
        mGaInstance.setAppOptOut(!setting_AllowTracking);

        // The tracker anonymizes IPs, reports uncaught exceptions and collects the advertising ID;
        // automatic activity tracking is off, so screen views come only from explicit sends such
        // as the one in onResume.
        mGaTracker = mGaInstance.newTracker("YOUR_GA_TRACKING_ID");
        mGaTracker.setAnonymizeIp(true);

        mGaTracker.setScreenName("Start App");
        mGaTracker.enableExceptionReporting(true);
        mGaTracker.enableAdvertisingIdCollection(true);
        mGaTracker.enableAutoActivityTracking(false);
    }

    public static Tracker getDefaultTracker()
    {
        // Returns null if called before setupGoogleAnalytics has run.
        return mGaTracker;
    }

    // Liest den Zeitpunkt der letzten Katalogaktualisierung, -1 wenn nicht vorhanden
    int loadLastCatalogUpdate()
    {
        // An empty stored value returns -1, and a value that does not parse also ends as -1. For
        // example, "12" yields 12 and "x" yields -1.
        LRGlobalData aGlobalData = (LRGlobalData) getApplicationContext();

        int result_code = -1;

        String result = aGlobalData.defaultsRead("lastCatalogUpdate");

        if (result.length() > 0)
        {
            try
            {
                result_code = Integer.parseInt(result);
            }
            catch (NumberFormatException nfe)
            {
                // nothing to do here...
            }
        }
        else
        {
            return -1;
        }

        return result_code;
    }

    void getCountryFromServer()
    {
        LRDbgLog.i("LRINFO", "getCountryFromServer" + LRGlobalData.URL_GET_COUNTRY);
        // The task's ReadyListener receives the raw server answer, which processCountryAnswer then
        // inspects.
        LRTransferDataToServerTask countryTask = new LRTransferDataToServerTask("");

        countryTask.setReadyListener(new LRTransferDataToServerTask.ReadyListener()
        {
            public void somethingHappened(String result)
            {
                LRDbgLog.i("LRINFO", "getCountryFromServer Download Country info done: '" + result + "'");
                processCountryAnswer(result);
            }
        });

        countryTask.execute(LRGlobalData.URL_GET_COUNTRY);
    }

    void processCountryAnswer(String result)
    {
        LRGlobalData aGlobalData = (LRGlobalData) getApplicationContext();

        // Testweise Ländercode vorgeben (leer = Serverantwort verwenden)
        if (LRGlobalData.FAKE_USER_LOCATION.length() > 0)
        {
            result = "<country_code>" + LRGlobalData.FAKE_USER_LOCATION + "</country_code>";
        }

        // The answer is matched by substring against a country_code element, in the order RU, CZ,
        // PL. Only these three set strCountry and open a dialog; any other answer, including an
        // empty one, is only logged and leaves strCountry unchanged.
        if (result.contains("<country_code>RU</country_code>") == true)
        {
            aGlobalData.strCountry = "RU";
            dialogRegisterRussianUser();
        }
        else
        {
            if (result.contains("<country_code>CZ</country_code>") == true)
            {
                aGlobalData.strCountry = "CZ";
                dialogRegisterCzechUser();
            }
            else
            {
                if (result.contains("<country_code>PL</country_code>") == true)
                {
                    aGlobalData.strCountry = "PL";
                    dialogRegisterPolandUser();
                }
                else
                {
                    LRDbgLog.i("LRINFO", "getCountryFromServer " + result);
                }
            }
        }
    }

    void dialogRegisterRussianUser()
    {
        // The negative button has no listener, so it only dismisses the dialog; the positive
        // button opens the registration form.
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
        aBuilder.setNegativeButton("аборт / Abbruch", null);
        aBuilder.setPositiveButton("хорошо / Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent aIntent = new Intent(LRMainActivity.this, LRRegistrationFormViewController.class);
                LRMainActivity.this.startActivity(aIntent);
            }
        });

        // Title and text pair the local language with German and use <BR> as line break markers.
        String gui_germanTitle = "регистрация RU<BR> Registrierung RU:";
        String gui_germanText = "LR продукции в России!<BR>Для этого вам необходимо зарегистрироваться в России в ЛР.<BR><BR>LR Produkte in Russland!<BR>Dafür müssen Sie sich in Russland bei LR registrieren.";

        LRDialogBuilder lrDialogBuilder = new LRDialogBuilder();
        lrDialogBuilder.setLRDialogGUI(this, aBuilder, gui_germanTitle, gui_germanText);

        AlertDialog alert = aBuilder.create();
        alert.show();

        // The button styling step comes after show(), because an AlertDialog creates its buttons
        // only when it is shown.
        lrDialogBuilder.setLRDialogButtonGUI(this, alert);
    }

    void dialogRegisterCzechUser()
    {
        // Same structure as the RU dialog, with Czech and German texts.
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
        aBuilder.setNegativeButton("Potrat / Abbruch", null);
        aBuilder.setPositiveButton("OK / Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent aIntent = new Intent(LRMainActivity.this, LRRegistrationFormViewController.class);
                LRMainActivity.this.startActivity(aIntent);
            }
        });

        String gui_germanTitle = "Registrace CZ<BR> Registrierung CZ:";
        String gui_germanText = "LR produkty v České republice!<BR>Za tímto účelem je třeba se zaregistrovat v České republice na LR.<BR><BR>LR Produkte in der Tschechischen Republik!<BR>Dafür müssen Sie sich in der Tschechischen Republik bei LR registrieren.";

        LRDialogBuilder lrDialogBuilder = new LRDialogBuilder();
        lrDialogBuilder.setLRDialogGUI(this, aBuilder, gui_germanTitle, gui_germanText);

        AlertDialog alert = aBuilder.create();
        alert.show();

        lrDialogBuilder.setLRDialogButtonGUI(this, alert);
    }

    void dialogRegisterPolandUser()
    {
        // Same structure as the RU dialog, with Polish and German texts.
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
        aBuilder.setNegativeButton("Poronienie / Abbruch", null);
        aBuilder.setPositiveButton("Dobrze / Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent aIntent = new Intent(LRMainActivity.this, LRRegistrationFormViewController.class);
                LRMainActivity.this.startActivity(aIntent);
            }
        });

        String gui_germanTitle = "Rejestracja PL<BR>Registrierung PL:";
        String gui_germanText = "LR produkty w Polsce!<BR>W tym celu należy zarejestrować się w Polsce w LR.<BR><BR>LR Produkte in Polen!<BR>Dafür müssen Sie sich in Polen bei LR registrieren.";

        LRDialogBuilder lrDialogBuilder = new LRDialogBuilder();
        lrDialogBuilder.setLRDialogGUI(this, aBuilder, gui_germanTitle, gui_germanText);

        AlertDialog alert = aBuilder.create();
        alert.show();

        // As in the other two dialogs, this runs after show() so the dialog's buttons exist.
        lrDialogBuilder.setLRDialogButtonGUI(this, alert);
    }
}
