package com.milavia.lrshop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.ProductRecord;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * Shared setup of the tests: the shop-server replacement, started before the app's URLs are built
 * (LRGlobalData reads lrshop.server once), and the app launched from its launcher activity.
 */
public abstract class LRShopTestCase {
    /** Country table of the server: address -> country code. */
    protected static final Map<String, String> COUNTRIES = new ConcurrentHashMap<String, String>();
    protected static ShopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new ShopServer(0, COUNTRIES);
            System.setProperty("lrshop.server", server.getBaseUrl());
        }
    }

    /** Stops the server, runs the action, then starts a new one on the same port. */
    protected static void withoutServer(Runnable action) throws Exception {
        int port = URI.create(server.getBaseUrl()).getPort();
        server.stop();
        try {
            action.run();
        } finally {
            server = new ShopServer(port, COUNTRIES);
        }
    }

    protected static LRGlobalData app() {
        return (LRGlobalData) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (background tasks are real threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the picture downloads started so far (they run one after another) have shown their pictures. */
    protected static void downloadsDone() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        idle();
    }

    /** Once the pictures are stored, binds a row with its stored picture again and again; no file may stay open. */
    protected static void assertRebindingLeavesNoFileOpen(Runnable bind) {
        downloadsDone();
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 30; i++)
            bind.run();
        assertTrue("files left open", new File("/proc/self/fd").list().length < open + 10);
    }

    /** Starts the app from its launcher activity and waits for the catalog. */
    protected static LRTabhostViewController startApp() {
        LRTabhostViewController tabhost = Robolectric.buildActivity(LRTabhostViewController.class).setup().get();
        final LRMainActivity home = (LRMainActivity) tabhost.getCurrentActivity();
        waitFor(() -> home.taskLRCatalog.getStatus() == AsyncTask.Status.FINISHED && app().loadingCatalogDone
                && home.progBar.getVisibility() != View.VISIBLE);
        return tabhost;
    }

    /** Switches the tab host to tab index and returns that tab's activity. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T tab(LRTabhostViewController tabhost, int index) {
        tabhost.setTab(index);
        idle();
        return (T) tabhost.getCurrentActivity();
    }

    /** A copy of the catalog product, with the first option's index chosen (-1: none). */
    protected static ProductRecord product(String sku, int option) {
        for (CategoryRecord category : app().catalogRecords)
            for (ProductRecord p : category.categoryProducts)
                if (p.productSku.equals(sku)) {
                    ProductRecord copy = new ProductRecord().copyData(p);
                    if (option >= 0) {
                        copy.productOptionList.get(0).optionSelectedIndex = option;
                        copy.productOptionList.get(0).optionsAlreadySet = true;
                    }
                    return copy;
                }
        throw new AssertionError(sku);
    }

    /** What the + button of the detail screen does, times times. */
    protected static void add(ProductRecord product, int times) {
        for (int i = 0; i < times; i++)
            app().incrementShoppingCart(product, true, true);
    }

    /** Opens the screen of an item of the home screen's menu. */
    protected static <T extends Activity> T openFromMenu(int itemId) throws ClassNotFoundException {
        LRMainActivity home = (LRMainActivity) startApp().getCurrentActivity();
        ShadowActivity menu = Shadow.extract(home);
        menu.clickMenuItem(itemId);
        return open(nextStarted());
    }

    /** The message of the dialog shown last (LRDialogBuilder's content view). */
    protected static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.LRDialog_TextMessage)).getText().toString();
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
