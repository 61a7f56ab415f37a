/*
 * Stand-in for Google Play Services' cloud messaging (GCM), written for LR Shop: it does not talk
 * to Google. register() hands out one registration id per install, kept in the app's private
 * preferences; send() only logs the upstream message. Push messages reach the app as
 * com.google.android.c2dm.intent.RECEIVE broadcasts, as they would from GCM.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", null);
        if (registrationId == null) {
            registrationId = "standin-" + UUID.randomUUID();
            prefs.edit().putString("registration_id", registrationId).commit();
        }
        return registrationId;
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        Log.i("GoogleCloudMessaging", "upstream message " + msgId + " to " + to + ": " + data);
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
