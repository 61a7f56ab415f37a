package com.milavia.lrshop.helper;

// DBGLog Utility Klasse (Ausgabe deaktiviert)

public class LRDbgLog {
    /**
     * Logging is turned off: both methods ignore their arguments, so calls made through this class
     * never produce output.
     */
    public static void i(String TAG, String msg) {
    }
    
    public static void e(String TAG, String msg) {
    }
}
