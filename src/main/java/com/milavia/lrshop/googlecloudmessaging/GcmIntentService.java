package com.milavia.lrshop.googlecloudmessaging;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.LRTabhostViewController;
import com.milavia.lrshop.R;
import com.milavia.lrshop.helper.LRDbgLog;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Every notification from this service uses the same ID, so each new one replaces the one
     * already shown in the status bar.
     */
    public static final int NOTIFICATION_ID = 1; // fuers Senden einer Notificatoin in der Statusbar
    NotificationCompat.Builder builder;
    
    static final String TAG = "LRINFO";
    private NotificationManager mNotificationManager;
    
    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        // Only a non-empty extras Bundle is handled; an empty one is dropped, but the wake lock is
        // still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                
                LRDbgLog.i(TAG, "Received: " + extras.toString());
                String actualPushMessageString = extras.getString("message");
                LRDbgLog.i(TAG, "Got message '" + actualPushMessageString
                        + "'");
                
                // Post notification of received message.
                sendNotification(actualPushMessageString);
                
                // um nachher in der Push Nachriten App zu stehen
                LRGlobalData appData = (LRGlobalData) getApplicationContext();
                // The process may have been started just for this message, so the stored message
                // list can still be unloaded; loading it restores the list and the settings,
                // including the sound flag read below.
                if (appData.arrayPushMessages == null) {
                    LRDbgLog.e(TAG, "arrayPushMessages null");
                    appData.loadMessagesFromUserDefaults();
                    appData.loadSettings();
                }
                // Checked again because loading may still leave the list null; in that case the
                // message is shown as a notification but not stored and no sound plays.
                if (appData.arrayPushMessages != null) {
                    // A null "message" extra is still added to the list, and the list is saved
                    // right away so it survives if the process ends.
                    appData.arrayPushMessages.add(actualPushMessageString);
                    appData.favoritesChanged = true;
                    appData.storeMessagesInUserDefaults();
                    
                    if (appData.setting_PlaySoundForNewMessage) {
                        Log.i(TAG, "setting_PlaySoundForNewMessage");
                        playSound();
                    }
                }
            } else {
                // unbekannte Nachricht
                Log.w("GcmIntentService", "Received unkown msg.-type : '"
                        + messageType + "'");
                Log.w(TAG, "Received: " + extras.toString());
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
    private void sendNotification(String msg) {
        // Uses a fixed PendingIntent with request code 0 and no flags, so an existing
        // PendingIntent for the same activity is reused.
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LRTabhostViewController.class), 0);
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.icon_lr_226)
                .setContentTitle("GCM Notification").setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);
        
        // The worker thread's Looper quits as soon as onHandleIntent returns, so the Toast is
        // shown from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), "sendNotification!",
                        Toast.LENGTH_SHORT).show();
            }
        });
        
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
    public void playSound() {
        // MediaPlayer.create returns null when the resource cannot be prepared, and that would
        // make the next line throw.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.new_msg);
        
        // The player releases itself only on completion; if playback errors out, it is never
        // released.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        
        mp.start();
    }
    
}
