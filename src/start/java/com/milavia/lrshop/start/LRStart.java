package com.milavia.lrshop.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.milavia.lrshop.LRMainActivity;
import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.LRTabhostViewController;
import com.milavia.lrshop.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine: Robolectric is the Android host, and it only runs inside a
 * JUnit runner. Starts the shop-server replacement and points the app at it (LRShopTestCase),
 * launches the launcher activity, lets the catalog load, prints the home screen's info line and
 * counters and saves a picture of the screen.
 *   mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LRStart extends LRShopTestCase {
    public static void main(String[] args) {
        // The test below runs in Robolectric's own class loader: the path goes by a system property.
        System.setProperty("lrshop.start.picture", args.length > 0 ? args[0] : "start.png");
        Result result = JUnitCore.runClasses(LRStart.class);
        if (!result.wasSuccessful())
            result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The home screen's timer thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        LRTabhostViewController tabhost = startApp();
        LRMainActivity home = (LRMainActivity) tabhost.getCurrentActivity();
        System.out.println("LR Shop server: " + server.getBaseUrl());
        System.out.println("Info:" + text(home, R.id.LRMainLabelInfo));
        System.out.println("Angebote: " + text(home, R.id.LRMain_LabelOffers)
                + ", Favoriten: " + text(home, R.id.LRMain_LabelFavorites)
                + ", Nachrichten: " + text(home, R.id.LRMain_LabelMessages));

        View screen = tabhost.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String picture = System.getProperty("lrshop.start.picture");
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Bild des Bildschirms: " + picture);
    }

    private static String text(LRMainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
