/*
 * Robolectric test of the settings screen, opened from the menu. It checks that changing three
 * preferences updates the app's fields at once, that the animation time's title shows the new
 * value, and that the values are read back after a restart.
 */
package com.milavia.lrshop.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest extends LRShopTestCase {

    @Test
    public void changedSettingsReachTheAppAndSurviveARestart() throws Exception {
        LRSettingsViewController settings = openFromMenu(R.id.HKMenu_Settings);

        ((CheckBoxPreference) settings.findPreference("setting_PlaySoundForNewMessage")).setChecked(true);
        ListPreference time = (ListPreference) settings.findPreference("setting_ProductAnimationTime");
        // The list preference stores the string "5", which reaches the app as the int 5.
        time.setValue("5");
        ((CheckBoxPreference) settings.findPreference("setting_AllowTracking")).setChecked(false);
        // Lets the preference change listeners finish before the app's fields are checked.
        idle();
        assertTrue(app().setting_PlaySoundForNewMessage);
        assertEquals(5, app().setting_ProductAnimationTime);
        assertFalse(app().setting_AllowTracking);
        // The title is rewritten to show the chosen time.
        assertEquals("Animationszeit: 5 Sekunden", time.getTitle().toString());

        // Starting the app again must load the changed values from storage.
        startApp();
        assertTrue(app().setting_PlaySoundForNewMessage);
        assertEquals(5, app().setting_ProductAnimationTime);
        assertFalse(app().setting_AllowTracking);
    }
}
