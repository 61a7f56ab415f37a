/*
 * Restarts the app with startApp to check that favorites, a cart with option choices and push
 * messages come back from the stored settings. It also checks that removing them persists the
 * empty state. counter reads a badge label from the tab host's current activity. inCart finds a
 * restored cart product by SKU, so the checks do not depend on the order of the cart.
 */
package com.milavia.lrshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.milavia.lrshop.Records.ProductRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest extends LRShopTestCase {

    static String counter(LRTabhostViewController tabhost, int id) {
        return ((TextView) tabhost.getCurrentActivity().findViewById(id)).getText().toString();
    }

    static ProductRecord inCart(String sku) {
        for (ProductRecord p : app().arrayShoppingCart)
            if (p.productSku.equals(sku)) return p;
        // A missing SKU fails the test with that SKU as the message.
        throw new AssertionError(sku);
    }

    @Test
    public void favoritesCartWithOptionsAndMessagesSurviveARestartAndSoDoesEmptiness() {
        startApp();
        app().addToFavorites(product("20650", -1), true);
        add(product("40100", 2), 3);
        ProductRecord set = product("28000", -1);
        set.productOptionList.get(1).optionSelectedIndex = 1;
        set.productOptionList.get(1).optionsAlreadySet = true;
        add(set, 1);
        app().arrayPushMessages.add("Hallo");
        app().storeMessagesInUserDefaults();
        // Each cart entry is the SKU, the quantity, then each option's selected index, ended by
        // ";". So "40100,3,2;" is three of 40100 with option index 2, and the set stores -1 for
        // its unchosen first option and 1 for its second. The favorite 20650 is not in the cart.
        assertEquals("40100,3,2;28000,1, -1,1;", app().defaultsRead("setting_LRShoppingCart"));

        LRTabhostViewController tabhost = startApp();
        assertEquals("20650", app().arrayFavorites.get(0).productSku);
        assertEquals(Collections.singletonList("Hallo"), app().arrayPushMessages);
        assertEquals(2, app().arrayShoppingCart.size());
        ProductRecord ring = inCart("40100");
        assertEquals(3, ring.productQuantity);
        assertEquals(2, ring.productOptionList.get(0).optionSelectedIndex);
        ProductRecord restoredSet = inCart("28000");
        assertEquals(1, restoredSet.productOptionList.get(1).optionSelectedIndex);
        // The first option is still -1 after the restore, so the set does not count as fully
        // chosen.
        assertFalse("first option still to choose", restoredSet.hasAllOptionsSelected());
        assertEquals("1", counter(tabhost, R.id.LRMain_LabelFavorites));
        assertEquals("1", counter(tabhost, R.id.LRMain_LabelMessages));

        // The second argument is the same flag as in addToFavorites above. The empty favorites and
        // messages must survive the next restart.
        app().removeFromFavorites("20650", true);
        app().arrayPushMessages.clear();
        app().storeMessagesInUserDefaults();
        tabhost = startApp();
        assertTrue(app().arrayFavoritesSKUIds.isEmpty());
        assertTrue(app().arrayPushMessages.isEmpty());
        assertEquals("0", counter(tabhost, R.id.LRMain_LabelMessages));
    }

    @Test
    public void aStoredListOfMoreThanAThousandBytesComesBackWhole() {
        startApp();
        // Each message is 43 nine-letter words joined by 42 spaces, which is 429 characters. Three
        // of them come to 1287 bytes, more than a thousand.
        String message = String.join(" ", Collections.nCopies(43, "Nachricht"));
        app().arrayPushMessages.addAll(Collections.nCopies(3, message));
        app().storeMessagesInUserDefaults();

        LRTabhostViewController tabhost = startApp();
        // All three must come back in full, with nothing cut or dropped.
        assertEquals(Collections.nCopies(3, message), app().arrayPushMessages);
        assertEquals("3", counter(tabhost, R.id.LRMain_LabelMessages));
    }
}
