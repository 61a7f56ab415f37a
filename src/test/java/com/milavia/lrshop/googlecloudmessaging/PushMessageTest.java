/*
 * Robolectric tests of push handling: registration, message delivery, sound, counters and the
 * deleted-messages notice. A push is fed in the way GCM sends it: an ordered broadcast, then the
 * intent service that the receiver starts, run by hand. The tests read the notification, the
 * stored messages setting, the app's message list and the labels on the main and favorites
 * screens.
 */
package com.milavia.lrshop.googlecloudmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.milavia.lrshop.LRMainActivity;
import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.LRTabhostViewController;
import com.milavia.lrshop.R;
import com.milavia.lrshop.favorites.LRFavoritesViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends LRShopTestCase {

    /** A push message as GCM delivers it: the broadcast, then the service the receiver starts. */
    static void receive(Intent push) {
        // The RECEIVE action and the app's package category are what a GCM receiver filters on.
        app().sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.milavia.lrshop"), null);
        // Lets the receiver run, which should start the intent service.
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the service is built and
        // handleIntent is called with the same intent.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    static String notificationText() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text extra of the notification posted under the service's fixed ID.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID).extras
                .getCharSequence(NotificationCompat.EXTRA_TEXT).toString();
    }

    @Test
    public void registrationIsStoredWithTheAppVersionAndReused() {
        startApp();
        SharedPreferences prefs = app().getSharedPreferences("LRMainActivity", Context.MODE_PRIVATE);
        String id = prefs.getString(LRMainActivity.PROPERTY_REG_ID, "");
        assertTrue(id.length() > 0);
        // The registration ID is stored together with app version 1.
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals(id, app().stringDeviceToken);

        // A second tab host activity must take the token from the preferences at once, without
        // waiting for a new registration.
        Robolectric.buildActivity(LRTabhostViewController.class).setup();
        assertEquals("taken from the preferences at once", id, app().stringDeviceToken);
    }

    @Test
    public void messageIsNotifiedStoredCountedListedAndSounded() {
        LRTabhostViewController tabhost = startApp();
        app().setting_PlaySoundForNewMessage = true;
        // Gives Robolectric's media player media info for the raw sound resource: a 100 ms
        // duration with no prepare delay. With it, the player can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.milavia.lrshop/" + R.raw.new_msg),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects the shadow of each player created, so the test can check that the sound was
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        receive(new Intent().putExtra("message", "Neue Angebote!"));
        assertEquals("Neue Angebote!", notificationText());
        // Each stored message is followed by a newline.
        assertEquals("Neue Angebote!\n", app().defaultsRead("setting_LRMessages"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        LRMainActivity home = (LRMainActivity) tabhost.getCurrentActivity();
        // The main screen's message counter changes in the background, so the test polls until it
        // reads "1".
        waitFor(() -> ((TextView) home.findViewById(R.id.LRMain_LabelMessages)).getText().toString().equals("1"));
        LRFavoritesViewController favorites = tab(tabhost, 1);
        assertEquals("Meine Favoriten: 0 Produkt(e), 1 Nachricht(en)",
                ((TextView) favorites.findViewById(R.id.LRFavorites_TextSection)).getText().toString());
    }

    @Test
    public void deletedMessagesAreOnlyNotified() {
        startApp();
        // A deleted_messages push carries its count as a string extra.
        receive(new Intent().putExtra("message_type", "deleted_messages").putExtra("count", "3"));
        assertTrue(notificationText().startsWith("Deleted messages on server: "));
        // The notice is only shown, so no message is added to the list and the stored setting
        // stays empty.
        assertEquals(0, app().arrayPushMessages.size());
        assertEquals("", app().defaultsRead("setting_LRMessages"));
    }
}
