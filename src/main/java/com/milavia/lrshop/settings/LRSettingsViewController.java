/*
 * Preference screen that mirrors the app-wide settings held on the LRGlobalData application
 * object. On creation it copies those fields into the "lr_main_preferences" store that the XML
 * preference items are bound to. While the screen is resumed, it listens for edits and writes each
 * change back onto the application object, which then persists it with storeSettings. Google
 * Analytics receives a screen view on every resume, and its opt-out flag follows the tracking
 * setting.
 */
package com.milavia.lrshop.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.LRMainActivity;
import com.milavia.lrshop.R;
import com.milavia.lrshop.helper.LRDbgLog;

@SuppressWarnings("deprecation")
public class LRSettingsViewController extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {

    private Tracker defaultGATracker;
    private GoogleAnalytics mGaInstance;

    @Override
    public boolean isValidFragment(String fragmentName) {

        // Only this class's own name is accepted as a fragment to embed; any other fragment name
        // is rejected.
        return LRSettingsViewController.class.getName().equals(fragmentName);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both handles are kept for later: the GA instance for the opt-out switch in the change
        // listener, and the tracker for screen views in onResume.
        mGaInstance = GoogleAnalytics.getInstance(this);
        defaultGATracker = LRMainActivity.getDefaultTracker();

        // Load the preferences from an XML resource
        getPreferenceManager().setSharedPreferencesName("lr_main_preferences");

        // Must follow the setSharedPreferencesName call so the items from the XML resource read
        // and write the same named store that is edited below.
        this.addPreferencesFromResource(R.xml.lr_main_preferences);

        LRDbgLog.i("LRINFO", "LRSettingsViewController addPreferencesFromResource");

        LRGlobalData appObj = (LRGlobalData) getApplicationContext();

        SharedPreferences settings = this.getSharedPreferences(
                "lr_main_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putBoolean("setting_PlaySoundForNewMessage",
                appObj.setting_PlaySoundForNewMessage);
        // The animation time is stored as a string because ListPreference values are strings; the
        // change listener parses it back to an int.
        prefs.putString("setting_ProductAnimationTime",
                String.valueOf(appObj.setting_ProductAnimationTime));

        ListPreference lPref = (ListPreference) findPreference("setting_ProductAnimationTime");
        // The title shows the chosen value, for example "Animationszeit: 2 Sekunden".
        lPref.setTitle("Animationszeit: " + lPref.getValue() + " Sekunden");
        
        prefs.putBoolean("setting_AllowTracking",
                appObj.setting_AllowTracking);
        
        // commit writes synchronously, and these writes do not reach onSharedPreferenceChanged
        // because the listener is only registered later in onResume.
        prefs.commit();

    }

    @Override
    protected void onResume() {

        super.onResume();
        
        // The tracker comes from LRMainActivity and can be null, in which case no screen view is
        // sent.
        if (defaultGATracker!=null) {
          defaultGATracker.setScreenName("LR Settings");
          // Send a screen view.
          defaultGATracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        this.setTitle("LR Shop: Voreinstellungen");
        // When the activity is embedded in a parent activity, the parent's title is set as well.
        if ( getParent() != null ) {
            getParent().setTitle("LR Shop: Voreinstellungen");
        }
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Unregister the key change listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

     @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        LRGlobalData appObj = (LRGlobalData) getApplicationContext();
        // Boolean settings are flipped on the application object rather than read from
        // sharedPreferences, so each field must equal the stored value before the change; onCreate
        // keeps them in step by seeding the store from the fields.
        if (key.equals("setting_PlaySoundForNewMessage")) {
            appObj.setting_PlaySoundForNewMessage = !appObj.setting_PlaySoundForNewMessage;
        } else if (key.equals("setting_ProductAnimationTime")) {

            // Falls back to "1" if the key has no value; a stored value that is not an integer
            // makes parseInt throw.
            appObj.setting_ProductAnimationTime = Integer
                    .parseInt(sharedPreferences.getString(key, "1"));

            ListPreference lPref = (ListPreference) findPreference("setting_ProductAnimationTime");
            lPref.setTitle("Animationszeit: " + lPref.getValue() + " Sekunden");
            LRDbgLog.i("LRINFO", "onSharedPreferenceChanged settingsProductAnimationTime = "
                    + appObj.setting_ProductAnimationTime);
        } else if (key.equals("setting_AllowTracking")) {
            appObj.setting_AllowTracking = !appObj.setting_AllowTracking;
            // The GA opt-out is the inverse of the tracking flag: allowing tracking sets opt-out
            // to false.
            mGaInstance.setAppOptOut(!appObj.setting_AllowTracking);
        }
        // Runs for every changed key, including keys not matched above.
        appObj.storeSettings();
    }
}
