package com.milavia.lrshop;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.milavia.lrshop.helper.LRDbgLog;

import java.util.ArrayList;

/**
 * Bound service that keeps a list of client Messengers and sends each MSG_SET_VALUE to all of
 * them.
 */
public class LRMessengerService extends Service {
  
	NotificationManager mNM;

    /** Keeps track of all current registered clients. */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /** Holds last value set by a client. */
    int mValue = 0;

    /** Handles the different messages coming from the clients */
	public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_VALUE = 3;


	
    /**
     * Handle incoming messages from clients
     */
	@SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) 
            {
                case MSG_REGISTER_CLIENT:
                    // A client that registers again stays in the list once.
                    if (!mClients.contains(msg.replyTo))
                        mClients.add(msg.replyTo);
                    break;
                    
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                    
                case MSG_SET_VALUE:
                    mValue = msg.arg1;
                    // The list is walked from the end so that removing a client that failed does
                    // not skip the next one.
                    for (int i=mClients.size()-1; i>=0; i--) {
                        try {
                            mClients.get(i).send(Message.obtain(null, MSG_SET_VALUE, mValue, 0));
                        } catch (RemoteException e) {
                            // The client is dead.  Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                            mClients.remove(i);
                        }
                    }
                    break;
                    
                default:
                    super.handleMessage(msg);
            }
        } // handleMessage
    } // IncomingHandler()

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service...
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }


    @Override
    public void onCreate() 
    {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Log that the service started
        showNotification();
    }

    @Override
    public void onDestroy() 
    {
        // Cancel the notification -- we use the same ID that we had used to start it
        mNM.cancel(R.string.remote_service_started);

        // Tell the user we stopped.
        Toast.makeText(this, R.string.remote_service_stopped, Toast.LENGTH_SHORT).show();
    }


    /**
     * Logs that this service is running.
     */
    private void showNotification() 
    {
        // No notification is posted here, only a log line, so the cancel in onDestroy finds
        // nothing to cancel.
        CharSequence text = getText(R.string.remote_service_started);

        LRDbgLog.i("LRINFO", "showNotification" + System.currentTimeMillis() + ":" + text );
    }

    
    
} // public class LRMessengerService extends Service
