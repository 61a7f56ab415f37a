/*
 * Robolectric tests of the favorites tab: starring an offer on its detail screen, listing and
 * deleting favorites, dropping stored favorites whose SKU is no longer in the catalog, and
 * redrawing rows whose picture is stored or still loading. The tests drive the app through the
 * base class's helpers. Where they check favorites, they read the app's SKU list, the stored
 * setting string and the test server's list for the device token.
 */
package com.milavia.lrshop.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.LRTabhostViewController;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.catalog.LRProductDetailViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends LRShopTestCase {

    /**
     * Reads the section label, which shows either the product and message counts or, with no
     * favorites, a hint to choose some.
     */
    static String header(LRFavoritesViewController favorites) {
        return ((TextView) favorites.findViewById(R.id.LRFavorites_TextSection)).getText().toString();
    }

    @Test
    public void starAddsAFavoriteThatTheTabListsAndDeleteModeRemoves() throws Exception {
        LRTabhostViewController tabhost = startApp();
        LRFavoritesViewController favorites = tab(tabhost, 1);
        // On a fresh start with no favorites, the delete button is expected to be hidden.
        assertEquals(View.GONE, favorites.findViewById(R.id.LRFavorites_ButtonDelete).getVisibility());

        // The star of an offer's detail screen.
        tab(tabhost, 2).findViewById(R.id.LROffers_List);
        // The detail screen gets both the product and a category record holding the list it came
        // from. Here a bare record carries the offers array, and offer index 1 is 20600 in the
        // offers tab's order.
        Intent show = new Intent(favorites, LRProductDetailViewController.class);
        CategoryRecord offers = new CategoryRecord();
        offers.categoryProducts = app().arrayOffers;
        show.putExtra("productrecord", app().arrayOffers.get(1)).putExtra("categoryrecord", offers);
        LRProductDetailViewController detail = open(show);
        detail.findViewById(R.id.LRProductDetail_ButtonFavorites).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.LRProductDetail_ImageFavorites).getVisibility());
        // The stored setting lists each favorite SKU followed by ';', so one favorite 20600 is
        // stored as "20600;".
        assertEquals("20600;", app().defaultsRead("setting_LRFavorites"));
        // The upload runs in the background, so waitFor polls until the server's list for this
        // token is exactly ["20600"].
        waitFor(() -> Collections.singletonList("20600").equals(server.favorites.get(app().stringDeviceToken)));

        tab(tabhost, 1);
        assertEquals("Meine Favoriten: 1 Produkt(e), 0 Nachricht(en)", header(favorites));
        assertEquals(1, favorites.tableFavorites.getAdapter().getCount());

        // The star removes it again: the tab shows no rows and the hint.
        View star = detail.findViewById(R.id.LRProductDetail_ButtonFavorites);
        // A second tap on the same star turns the favorite off. The tab is left and entered again
        // before its list and header are checked.
        star.performClick();
        tab(tabhost, 0);
        tab(tabhost, 1);
        assertEquals("Bitte w\u00e4hlen Sie Ihre Favoriten!", header(favorites));
        assertEquals(0, favorites.tableFavorites.getAdapter().getCount());
        // Star it once more so that delete mode has a row to remove.
        star.performClick();
        tab(tabhost, 0);
        tab(tabhost, 1);

        // The first tap on delete starts delete mode. Tapping row 0 opens a confirm dialog, whose
        // positive button removes the row, and the second tap on delete ends the mode.
        favorites.findViewById(R.id.LRFavorites_ButtonDelete).performClick();
        View row = favorites.tableFavorites.getAdapter().getView(0, null, favorites.tableFavorites);
        favorites.tableFavorites.performItemClick(row, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the confirmed dialog queued.
        idle();
        favorites.findViewById(R.id.LRFavorites_ButtonDelete).performClick();
        assertEquals(0, favorites.tableFavorites.getAdapter().getCount());
        assertEquals("", app().defaultsRead("setting_LRFavorites"));
        // The server's list must already exist for this token, because get() is called on it
        // without a null check.
        waitFor(() -> server.favorites.get(app().stringDeviceToken).isEmpty());
    }

    @Test
    public void favoritesNoLongerInTheCatalogAreDroppedAndUploaded() {
        startApp();
        // Favorites are written straight into the list, skipping addToFavorites. 28110 is an offer
        // in the catalog and 99999 is not.
        app().arrayFavoritesSKUIds.addAll(Arrays.asList("28110", "99999"));
        app().storeFavoritesInUserDefaults();

        // The restart reloads the stored string "28110;99999;", and 99999 is dropped because it
        // matches no catalog product.
        startApp();
        assertEquals(Collections.singletonList("28110"), app().arrayFavoritesSKUIds);
        waitFor(() -> Collections.singletonList("28110").equals(server.favorites.get(app().stringDeviceToken)));
    }

    @Test
    public void aRowDrawnAgainWithItsStoredPictureLeavesNoFileOpen() {
        LRTabhostViewController tabhost = startApp();
        app().addToFavorites(product("20650", -1), false);
        LRFavoritesViewController favorites = tab(tabhost, 1);
        // The first call creates the row. The check then binds that same view again as
        // convertView.
        View row = favorites.eventAdapter.getView(0, null, favorites.tableFavorites);
        assertRebindingLeavesNoFileOpen(() -> favorites.eventAdapter.getView(0, row, favorites.tableFavorites));
    }

    @Test
    public void aRowReboundWhileItsPictureLoadsKeepsItsNewPicture() {
        LRTabhostViewController tabhost = startApp();
        app().addToFavorites(product("20630", -1), false);
        app().addToFavorites(product("20650", -1), false);
        // A push message adds a third row, the message row, after the two products.
        app().arrayPushMessages.add("Neue Angebote");
        LRFavoritesViewController favorites = tab(tabhost, 1);
        // Lets the pictures of all three rows finish loading so that each loop pass starts from a
        // settled state.
        downloadsDone();

        // A row waiting for the picture of 20630 is scrolled to 20650, whose picture is stored,
        // and to the message row with the logo.
        for (int position = 1; position <= 2; position++) {
            // Deleting the stored mini picture of 20630 makes binding row 0 start a new load for
            // it.
            app().deleteFile("lr_20630_mini.png");
            View row = favorites.eventAdapter.getView(0, null, favorites.tableFavorites);
            // Rebinds the same view to 20650 (position 1) or to the message row (position 2) while
            // the 20630 load is still pending.
            favorites.eventAdapter.getView(position, row, favorites.tableFavorites);
            ImageView image = row.findViewById(R.id.LROffers_ImageProduct);
            Drawable shown = image.getDrawable();
            downloadsDone();
            // When the late 20630 load finishes, it must not replace the picture of the row's new
            // content.
            assertSame("row " + position, shown, image.getDrawable());
        }
    }
}
