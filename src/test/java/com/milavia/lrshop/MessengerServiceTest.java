/*
 * Checks that the messenger service passes each value it is given on to a registered client, and
 * stops once that client unregisters. The service comes from Robolectric and is bound through
 * onBind to get a Messenger to send to. The client is a Messenger over a main-looper handler that
 * records each reply's arg1. Replies only arrive when the main looper runs, so idle() must come
 * before each assertion.
 */
package com.milavia.lrshop;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessengerServiceTest extends LRShopTestCase {

    @Test
    public void registeredClientReceivesEveryValueSet() throws Exception {
        LRMessengerService service = Robolectric.buildService(LRMessengerService.class).create().get();
        Messenger toService = new Messenger(service.onBind(new Intent(app(), LRMessengerService.class)));
        List<Integer> received = new ArrayList<Integer>();
        // The handler runs on the main looper, so nothing lands in received until idle() drains
        // it.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.arg1);
            }
        });

        Message register = Message.obtain(null, LRMessengerService.MSG_REGISTER_CLIENT);
        // replyTo is how the service learns which Messenger to answer; the unregister message
        // below must carry the same client.
        register.replyTo = client;
        toService.send(register);
        toService.send(Message.obtain(null, LRMessengerService.MSG_SET_VALUE, 42, 0));
        toService.send(Message.obtain(null, LRMessengerService.MSG_SET_VALUE, 7, 0));
        idle();
        assertEquals(Arrays.asList(42, 7), received);

        Message unregister = Message.obtain(null, LRMessengerService.MSG_UNREGISTER_CLIENT);
        unregister.replyTo = client;
        toService.send(unregister);
        // After unregistering, the value 1 must not arrive, so the list stays 42 then 7.
        toService.send(Message.obtain(null, LRMessengerService.MSG_SET_VALUE, 1, 0));
        idle();
        assertEquals(Arrays.asList(42, 7), received);
    }
}
