/*
 * Checks the home screen and the tab host of the running app under Robolectric, against the
 * shop-server replacement from LRShopTestCase. The tests start the app with startApp or
 * buildActivity and poll background work with waitFor and idle. They then read label texts, tab
 * state, the cache file, stored settings and started intents. Server state is static and shared: a
 * test that changes the catalog or the country table changes the one server object, and
 * withoutServer stops it for a block and then starts a new one on the same port.
 */
package com.milavia.lrshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.catalog.LRCatalogViewController;
import com.milavia.lrshop.impressum.LRImpressumViewController;
import com.milavia.lrshop.settings.LRSettingsViewController;
import com.milavia.lrshop.shopping.LRShoppingCartViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends LRShopTestCase {

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the app and expects the home screen's toast instead of a catalog. */
    static void startReportingNoAnswer() {
        // setup() runs create, start and resume; unlike startApp, this does not wait for
        // loadingCatalogDone.
        LRTabhostViewController tabhost = Robolectric.buildActivity(LRTabhostViewController.class).setup().get();
        LRMainActivity home = (LRMainActivity) tabhost.getCurrentActivity();
        // Waits for the toast as well as for the finished task, because the toast text is read
        // right after.
        waitFor(() -> home.taskLRCatalog.getStatus() == AsyncTask.Status.FINISHED
                && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Keine Antwort vom Server!"));
        // A failed load leaves the app's catalog list empty.
        assertEquals(0, app().catalogRecords.size());
    }

    @Test
    public void tabHostShowsFiveTabsAndHighlightsTheChosenOne() {
        LRTabhostViewController tabhost = startApp();
        TabWidget tabs = tabhost.getTabHost().getTabWidget();
        String[] titles = {"Start", "Favoriten", "Angebote", "Shop", "Einkauf"};
        // All five tabs exist, in this title order.
        assertEquals(5, tabs.getChildCount());
        for (int i = 0; i < 5; i++)
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i).findViewById(android.R.id.title)).getText().toString());

        // Choosing tab 2 colours its title green, while tab 0 stays white.
        tab(tabhost, 2);
        int green = tabhost.getResources().getColor(R.color.LR_COLOR_GREEN);
        int white = tabhost.getResources().getColor(R.color.LR_COLOR_WHITE);
        assertEquals(green, ((TextView) tabs.getChildAt(2).findViewById(android.R.id.title)).getCurrentTextColor());
        assertEquals(white, ((TextView) tabs.getChildAt(0).findViewById(android.R.id.title)).getCurrentTextColor());
    }

    @Test
    public void catalogLoadsFromServerIsCachedAndTheSecondStartReadsTheCache() throws Exception {
        // A catalog of more than 2 MB (a long comment) comes back from the cache whole.
        server.catalog = new String(server.catalog, "UTF-8").replace("</catalog>", "<!--" + " ".repeat(2100000) + "--></catalog>")
                .getBytes("UTF-8");
        // startApp waits for the load, so the labels below are final: the sample catalog gives 9
        // products in 5 categories, 3 of them on offer.
        LRTabhostViewController tabhost = startApp();
        LRMainActivity home = (LRMainActivity) tabhost.getCurrentActivity();
        assertEquals(" 9 Produkte in 5 Kategorien", text(home, R.id.LRMainLabelInfo));
        assertEquals("3", text(home, R.id.LRMain_LabelOffers));
        assertEquals("0", text(home, R.id.LRMain_LabelFavorites));
        assertEquals("0", text(home, R.id.LRMain_LabelMessages));
        // The load writes the cache file and stamps lastCatalogUpdate with the current year-month
        // value.
        assertTrue(new File(app().getFilesDir(), "lr_catalog.xml").length() > 0);
        assertEquals(String.valueOf(app().getYearMonthInfo()), app().defaultsRead("lastCatalogUpdate"));

        // With the server stopped, the same info line can only come from the cache written above.
        withoutServer(() -> {
            LRMainActivity again = (LRMainActivity) startApp().getCurrentActivity();
            assertEquals(" 9 Produkte in 5 Kategorien", text(again, R.id.LRMainLabelInfo));
        });
    }

    @Test
    public void theTimerRunsBeforeTheFirstResumeAndEndsWithTheScreen() throws Exception {
        // create() alone: the activity is never started or resumed.
        ActivityController<LRTabhostViewController> created = Robolectric.buildActivity(LRTabhostViewController.class).create();
        LRMainActivity home = (LRMainActivity) created.get().getCurrentActivity();
        // Real sleeps are needed because the timer runs on a thread of its own; idle then runs
        // what it posted to the main looper, and the refresh button is already visible after
        // create.
        Thread.sleep(300);
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.LRMain_ButtonRefresh).getVisibility());

        // After destroy, a new push message must not reach the label, so it stays "0".
        created.destroy();
        Thread.sleep(50);
        idle();
        app().arrayPushMessages.add("Hallo");
        Thread.sleep(300);
        idle();
        assertEquals("0", text(home, R.id.LRMain_LabelMessages));
    }

    @Test
    public void withoutServerTheHomeScreenReportsNoAnswer() throws Exception {
        withoutServer(HomeScreenTest::startReportingNoAnswer);
    }

    @Test
    public void aBrokenCachedCatalogReportsAnErrorInsteadOfACatalog() throws Exception {
        // The name element is never closed before the catalog end tag, so parsing this cache
        // fails.
        FileOutputStream out = app().openFileOutput("lr_catalog.xml", 0);
        out.write("<catalog><category id=\"1\" pid=\"2\"><name>kaputt</catalog>".getBytes("UTF-8"));
        out.close();
        // Stamps the cache as current, like the stamp checked in the cache test, so this start
        // meets the broken file and shows the no-answer toast even with the server running.
        app().storeLastCatalogUpdate();

        startReportingNoAnswer();
    }

    @Test
    public void homeButtonsReloadOpenTabsAndTheMenu() {
        LRTabhostViewController tabhost = startApp();
        LRMainActivity home = (LRMainActivity) tabhost.getCurrentActivity();

        // The progress bar shows at once on the click and is hidden again after the reload task
        // has finished.
        home.findViewById(R.id.LRMain_ButtonRefresh).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.LRMain_ProgressBar).getVisibility());
        waitFor(() -> home.taskLRCatalog.getStatus() == AsyncTask.Status.FINISHED);
        waitFor(() -> home.findViewById(R.id.LRMain_ProgressBar).getVisibility() != View.VISIBLE);

        home.findViewById(R.id.LRMain_ButtonOffers).performClick();
        // The offers button switches to tab 2.
        assertEquals(2, tabhost.getTabHost().getCurrentTab());

        tab(tabhost, 0);
        home.findViewById(R.id.LRMain_ButtonAloeVera).performClick();
        // Runs the work the click posted before the current tab is read.
        idle();
        assertEquals(3, tabhost.getTabHost().getCurrentTab());
        LRCatalogViewController catalog = (LRCatalogViewController) tabhost.getCurrentActivity();
        assertEquals("Aloe Vera: 3 Produkte", text(catalog, R.id.LRCatalog_TextInfo));

        tab(tabhost, 0);
        home.findViewById(R.id.LRMain_ButtonMenu).performClick();
        // The options menu is driven through Robolectric's shadow; nextStarted returns each
        // started intent once, in the order they were started.
        ShadowActivity shadowHome = Shadow.extract(home);
        shadowHome.clickMenuItem(R.id.HKMenu_Settings);
        assertEquals(LRSettingsViewController.class.getName(), nextStarted().getComponent().getClassName());
        shadowHome.clickMenuItem(R.id.HKMenu_Impressum);
        assertEquals(LRImpressumViewController.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aReloadRebuildsTheStoredCartAndOffersAndShopShowTheNewCatalog() throws Exception {
        startApp();
        // Three cart entries: one product with no option chosen, one with first option index 1,
        // and a set with both of its options chosen.
        add(product("20600", -1), 1);
        add(product("40100", 1), 1);
        ProductRecord set = product("28000", 1);
        set.productOptionList.get(1).optionSelectedIndex = 1;
        add(set, 1);
        // A second start, so the cart shown is the one rebuilt from storage.
        LRTabhostViewController tabhost = startApp();
        // Opening the offers and shop tabs now creates those screens, so the reload must update
        // screens that already exist.
        tab(tabhost, 2);
        tab(tabhost, 3);
        LRShoppingCartViewController cart = tab(tabhost, 4);
        // Delete mode, then a click on the first row and a confirm in the dialog remove that
        // entry.
        cart.findViewById(R.id.LRShoppingCart_ButtonDelete).performClick();
        ListView rows = cart.findViewById(R.id.LRShoppingCart_ListView);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The server's catalog changes: the ring costs less, the bracelet is on offer, the set loses its second option.
        byte[] sample = server.catalog;
        // The special price runs from 2020 to 2099-12-31, so it is in force on any test day;
        // finally restores the sample even if the reload fails.
        server.catalog = new String(sample, "UTF-8").replace("<price>49.00</price>", "<price>45.00</price>").replace(
                "<price>39.00</price>", "<price>39.00</price><specialprice from=\"2020-01-01\" to=\"2099-12-31\">29.25</specialprice>")
                .replaceAll("(?s)<option id=\"6\".*?</option>", "").getBytes("UTF-8");
        try {
            LRMainActivity home = tab(tabhost, 0);
            home.findViewById(R.id.LRMain_ButtonRefresh).performClick();
            waitFor(() -> home.taskLRCatalog.getStatus() == AsyncTask.Status.FINISHED);
        } finally {
            server.catalog = sample;
        }
        // Two entries are left after the delete.
        assertEquals("Summe:  104.90 EUR (2 Artikel)", text(tab(tabhost, 4), R.id.LRShoppingCart_TextSection));
        // The sample's 3 offers plus the new special price give 4.
        assertEquals(" 4 Angebote", text(tab(tabhost, 2), R.id.LROffers_Text_Info));
        tab(tabhost, 3);
        // The first product of category 4 now has the lowered price, so the shop shows the
        // reloaded catalog.
        assertEquals(45f, LRCatalogViewController.CategoryGetbyId(4).categoryProducts.get(0).productPrice, 0);
    }

    @Test
    public void countryRuOpensTheRegistrationDialog() {
        // The server looks up the client's address in this table; clearing it in finally leaves
        // the other tests without a country.
        COUNTRIES.put("127.0.0.1", "RU");
        try {
            startApp();
        } finally {
            COUNTRIES.clear();
        }
        assertEquals("RU", app().strCountry);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // Confirming the dialog starts the registration form.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LRRegistrationFormViewController.class.getName(), nextStarted().getComponent().getClassName());
    }
}
