/*
 * Robolectric tests of the shopping cart tab. They cover the sum label, plus and minus, opening
 * the detail screen, delete mode, pay, the reload prompt for an outdated catalog, merging an entry
 * edited to match another, matching by SKU and option, and the cap of 99 pieces. Products are
 * added through the base class, and the results are read from the app's cart list, the stored
 * setting string and the sum label.
 */
package com.milavia.lrshop.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.milavia.lrshop.LRContactFormViewController;
import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.LRTabhostViewController;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.catalog.LRProductDetailViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest extends LRShopTestCase {

    /**
     * Reads the sum label, which has two spaces after "Summe:", the total in EUR and the piece
     * count.
     */
    static String section(LRShoppingCartViewController cart) {
        return ((TextView) cart.findViewById(R.id.LRShoppingCart_TextSection)).getText().toString();
    }

    /**
     * Moves the main looper's clock on by 150 ms so that delayed work runs. The sum label is only
     * checked after this, and the reload dialog only appears after it.
     */
    static void ticks() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test
    public void cartTabShowsRowsSumPlusMinusDeleteAndPay() throws Exception {
        LRTabhostViewController tabhost = startApp();
        // Two pieces of 20600 and one piece of 40100 with option 1.
        add(product("20600", -1), 2);
        add(product("40100", 1), 1);
        LRShoppingCartViewController cart = tab(tabhost, 4);
        // The sums in this test give the prices: 40100 costs 49.00 (145.84 - 96.84), so two pieces
        // of 20600 are 47.84, or 23.92 each.
        assertEquals("Summe:  96.84 EUR (3 Artikel)", section(cart));

        // Row 1 is the 40100 entry, and its option shows as 54.
        View row = cart.eventAdapter.getView(1, null, cart.tableShoppingCart);
        assertEquals("Option(en): 54 ", ((TextView) row.findViewById(R.id.LRShoppingCartCell_TextOptions)).getText().toString());
        // Rows drawn again with their stored picture leave no file open.
        assertRebindingLeavesNoFileOpen(() -> cart.eventAdapter.getView(1, row, cart.tableShoppingCart));
        // Plus changes the quantity label at once, while the sum only changes after ticks(): 96.84
        // + 49.00 = 145.84 for 4 pieces.
        row.findViewById(R.id.LRSHoppingCartCell_ButtonPlus).performClick();
        assertEquals("2", ((TextView) row.findViewById(R.id.LRSHoppingCartCell_TextQty)).getText().toString());
        ticks();
        assertEquals("Summe:  145.84 EUR (4 Artikel)", section(cart));
        row.findViewById(R.id.LRSHoppingCartCell_ButtonMinus).performClick();
        ticks();
        assertEquals("Summe:  96.84 EUR (3 Artikel)", section(cart));

        // Tapping a row opens its detail screen with a flag saying it came from the cart.
        cart.tableShoppingCart.performItemClick(cart.eventAdapter.getView(0, null, cart.tableShoppingCart), 0, 0);
        Intent detail = nextStarted();
        assertEquals(LRProductDetailViewController.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("calledFromShoppingCart", false));

        // Delete mode: tap row 0 (20600) and confirm in the dialog, leaving only 40100.
        cart.findViewById(R.id.LRShoppingCart_ButtonDelete).performClick();
        cart.tableShoppingCart.performItemClick(cart.eventAdapter.getView(0, null, cart.tableShoppingCart), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, app().arrayShoppingCart.size());
        // Each stored entry is SKU, quantity and option, followed by ';'.
        assertEquals("40100,1,1;", app().defaultsRead("setting_LRShoppingCart"));
        assertEquals("Summe:  49.00 EUR (1 Artikel)", section(cart));

        cart.findViewById(R.id.LRShoppingCart_ButtonPay).performClick();
        assertEquals(LRContactFormViewController.class.getName(), nextStarted().getComponent().getClassName());

        // Minus on the last piece empties the cart and its list.
        cart.eventAdapter.getView(0, null, cart.tableShoppingCart).findViewById(R.id.LRSHoppingCartCell_ButtonMinus).performClick();
        ticks();
        assertEquals(0, cart.tableShoppingCart.getAdapter().getCount());
        assertEquals("Summe:  0.00 EUR (0 Artikel)", section(cart));
        assertEquals("", app().defaultsRead("setting_LRShoppingCart"));
    }

    @Test
    public void outdatedCatalogAsksForAReloadAndUnchosenOptionsHidePay() {
        LRTabhostViewController tabhost = startApp();
        add(product("28010", -1), 1);
        // Sets the last catalog update to one less than the current year-month value, so the cart
        // counts the catalog as outdated.
        app().defaultsWrite(String.valueOf(app().getYearMonthInfo() - 1), "lastCatalogUpdate");
        LRShoppingCartViewController cart = tab(tabhost, 4);
        // With 28010 added with -1 as its second argument, the pay button must be hidden.
        assertEquals(View.GONE, cart.findViewById(R.id.LRShoppingCart_ButtonPay).getVisibility());

        ticks();
        AlertDialog reload = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(reload).getMessage().toString().startsWith("Achtung: Ihre Katalogdaten"));
        // Confirming the reload switches to tab 0, and the stored update value later becomes the
        // current one.
        reload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, tabhost.getTabHost().getCurrentTab());
        waitFor(() -> String.valueOf(app().getYearMonthInfo()).equals(app().defaultsRead("lastCatalogUpdate")));
    }

    @Test
    public void anEntryChangedToTheOptionsOfAnotherMergesWithIt() throws Exception {
        LRTabhostViewController tabhost = startApp();
        // Two entries of the same SKU that differ only in option: option 0 with 1 piece and option
        // 1 with 2 pieces.
        add(product("40100", 0), 1);
        add(product("40100", 1), 2);
        LRShoppingCartViewController cart = tab(tabhost, 4);
        assertEquals(2, app().arrayShoppingCart.size());

        cart.tableShoppingCart.performItemClick(cart.eventAdapter.getView(1, null, cart.tableShoppingCart), 1, 0);
        Intent detailIntent = nextStarted();
        ProductRecord changed = product("40100", 0);
        ShadowActivity cartScreen = Shadow.extract(cart);
        // Hands the cart the detail screen's result for the request it started, as though option 0
        // had been chosen there.
        cartScreen.receiveResult(detailIntent, android.app.Activity.RESULT_OK, new Intent().putExtra("productrecord", changed));
        tab(tabhost, 0);
        tab(tabhost, 4);

        assertEquals(1, app().arrayShoppingCart.size());
        // The edited entry now matches the option 0 entry, so they merge: 1 + 2 = 3 pieces.
        assertEquals(3, app().arrayShoppingCart.get(0).productQuantity);
        assertEquals("40100,3,0;", app().defaultsRead("setting_LRShoppingCart"));
    }

    @Test
    public void cartMatchesBySkuAndSingleOptionAndCapsAt99() {
        startApp();
        LRGlobalData data = app();
        ProductRecord ring54 = product("40100", 1);
        // Adding option 0 twice fills one entry with 2 pieces, while option 1 keeps its own entry,
        // which gives two entries.
        add(product("40100", 0), 1);
        add(ring54, 1);
        add(product("40100", 0), 1);
        assertEquals(2, data.arrayShoppingCart.size());
        assertEquals(2, data.getNrOfSKUsInShoppingChart(product("40100", 0)));
        assertEquals(1, data.getNrOfSKUsInShoppingChart(ring54));

        // Adding 120 to the 1 piece already there would give 121, but the count stops at 99.
        add(ring54, 120);
        assertEquals(99, data.getNrOfSKUsInShoppingChart(ring54));
    }
}
