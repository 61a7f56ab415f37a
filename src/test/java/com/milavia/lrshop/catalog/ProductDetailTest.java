/*
 * Opens the product detail screen from the shop tab and checks several things. These include its
 * price display, the description toggle, the product strip with its scroll buttons and slider, the
 * timed slideshow, and the shipping-info link. It also checks the plus and minus buttons and the
 * round trip through the option screen. openFromTree taps a row of the category tree.
 * openFirstOfAllProducts goes through a search that lists all nine products. Pictures are stored
 * per SKU in the files directory, and downloadsDone settles pending fetches so that the tests can
 * see whether a late picture replaces the current one.
 */
package com.milavia.lrshop.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.milavia.lrshop.LRContactFormViewController;
import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.LRWebViewController;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.ProductRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest extends LRShopTestCase {
    LRCatalogViewController catalog;

    @Before
    public void openShopTab() {
        catalog = tab(startApp(), 3);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the detail screen of a row of the category tree, as a tap on the row does. */
    LRProductDetailViewController openFromTree(int group, int child) throws Exception {
        // Clicking the row view starts the detail screen. nextStarted then takes its intent and
        // open builds the activity.
        catalog.expandableAdapter.getChildView(group, child, true, null, catalog.tableExpandable).performClick();
        return open(nextStarted());
    }

    /** Typing and clearing a query lists every product (9), so the strip can scroll; opens the first. */
    LRProductDetailViewController openFirstOfAllProducts() throws Exception {
        SearchView search = catalog.findViewById(R.id.LRCatalog_SearchView);
        search.setIconified(false);
        search.setQuery("e", false);
        search.setQuery("", false);
        // The first row of the full list is 20600, the product the strip starts from.
        catalog.tableSearch.performItemClick(catalog.tableSearch.getAdapter().getView(0, null, catalog.tableSearch), 0, 0);
        return open(nextStarted());
    }

    @Test
    public void detailShowsPricesDescriptionStripAndPlays() throws Exception {
        LRProductDetailViewController detail = openFirstOfAllProducts();

        assertEquals("Aloe Vera Drinking Gel Honig", text(detail, R.id.LRProductDetail_TextviewName));
        assertEquals("Artikel: 20600", text(detail, R.id.LRProductDetail_TextviewSku));
        TextView oldPrice = detail.findViewById(R.id.LRProductDetail_TextviewPrice);
        assertEquals("29.90 \u20ac", oldPrice.getText().toString());
        // The regular price is struck through because an offer applies: 29.90 less 20% is 23.92.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Angebot 23.92 \u20ac", text(detail, R.id.LRProductDetail_TextviewSpecialPrice));
        assertEquals("20%", text(detail, R.id.LRProductDetail_TextviewPercent));
        // The strip's first picture is fetched and stored as a file.
        waitFor(() -> new File(detail.getFilesDir(), "lr_20600_mini.png").exists());

        // The info button toggles between the description and the product picture. The second
        // click brings the picture back.
        detail.findViewById(R.id.LRProductDetail_ButtonInfoLarge).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.LRProductDetail_TextviewDescription).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.LRProductDetail_ImageProduct).getVisibility());
        detail.findViewById(R.id.LRProductDetail_ButtonInfoLarge).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.LRProductDetail_ImageProduct).getVisibility());

        // At the start of the strip, the left scroll button is hidden. One step to the right shows
        // it.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.LRProductDetail_ButtonScrollLeft).getVisibility());
        detail.findViewById(R.id.LRProductDetail_ButtonScrollRight).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.LRProductDetail_ButtonScrollLeft).getVisibility());
        detail.findViewById(R.id.LRProductDetail_ImageProduct2).performClick();
        // Tapping a strip image makes that product the one the screen shows.
        assertEquals("Aloe Vera K\u00f6rperlotion", text(detail, R.id.LRProductDetail_TextviewName));

        detail.findViewById(R.id.LRProductDetail_ImageButtonPlay).performClick();
        // The main looper's fake clock is moved on by 2.1 s, enough for the slideshow to show its
        // next product.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Aloe Vera Feuchtigkeitscreme", text(detail, R.id.LRProductDetail_TextviewName));

        detail.findViewById(R.id.LRProductDetail_TextviewAdditionalInfo).performClick();
        Intent web = nextStarted();
        assertEquals(LRWebViewController.class.getName(), web.getComponent().getClassName());
        // The additional-info text opens the web screen with the title "Versand".
        assertEquals("Versand", web.getStringExtra("titleStr"));
    }

    @Test
    public void oneNotchOfTheSliderMovesTheStripByOneProduct() throws Exception {
        LRProductDetailViewController detail = openFirstOfAllProducts();
        ((SeekBar) detail.findViewById(R.id.LRProductDetail_Slider_Product)).setProgress(1);
        detail.findViewById(R.id.LRProductDetail_ImageProduct1).performClick();
        assertEquals("Aloe Vera Feuchtigkeitscreme", text(detail, R.id.LRProductDetail_TextviewName));
    }

    @Test
    public void redrawingAStoredPictureLeavesNoFileOpen() throws Exception {
        LRProductDetailViewController detail = openFirstOfAllProducts();
        // Each tap on the strip redraws the product from its stored picture file.
        assertRebindingLeavesNoFileOpen(() -> detail.findViewById(R.id.LRProductDetail_ImageProduct1).performClick());
    }

    @Test
    public void latePictureStaysOffTheProductShownSince() throws Exception {
        LRProductDetailViewController detail = openFirstOfAllProducts();
        downloadsDone();
        // Deleting 20630's file forces a fetch when it is selected. The quick switch to 20600,
        // whose file exists, must then win over the late fetch.
        new File(detail.getFilesDir(), "lr_20630_mini.png").delete();   // not stored yet
        detail.findViewById(R.id.LRProductDetail_ImageProduct2).performClick();   // 20630: fetched
        detail.findViewById(R.id.LRProductDetail_ImageProduct1).performClick();   // 20600: stored
        ImageView picture = detail.findViewById(R.id.LRProductDetail_ImageProduct);
        Drawable stored = picture.getDrawable();
        downloadsDone();
        assertSame("late picture of 20630 shown for 20600", stored, picture.getDrawable());
    }

    @Test
    public void plusAndMinusChangeTheCartQuantity() throws Exception {
        catalog.tableExpandable.performItemClick(null, 0, 0);
        // Group 0, child 0 is 20600, which has no options, so plus adds it straight to the cart.
        LRProductDetailViewController detail = openFromTree(0, 0);
        View plus = detail.findViewById(R.id.LRProductDetail_ButtonPlus);
        plus.performClick();
        plus.performClick();
        assertEquals("2", text(detail, R.id.LRProductDetail_TextViewNr));
        detail.findViewById(R.id.LRProductDetail_ButtonMinus).performClick();
        assertEquals("1", text(detail, R.id.LRProductDetail_TextViewNr));
        assertEquals("20600", app().arrayShoppingCart.get(0).productSku);
        assertEquals(1, app().arrayShoppingCart.get(0).productQuantity);
        // After the minus, the stored cart holds 20600 with quantity 1 and no option indices.
        assertEquals("20600,1;", app().defaultsRead("setting_LRShoppingCart"));
    }

    @Test
    public void productWithOptionsGoesToTheCartAfterTheOptionScreen() throws Exception {
        // Kosmetik, then Gesichtspflege. Child 1 there is the set 28000, whose options must be
        // chosen first.
        catalog.tableExpandable.performItemClick(null, 1, 0);
        catalog.tableExpandable.performItemClick(null, 0, 0);
        LRProductDetailViewController detail = openFromTree(0, 1);
        View plus = detail.findViewById(R.id.LRProductDetail_ButtonPlus);
        plus.performClick();
        // With options still open, plus starts the option screen and adds nothing to the cart.
        assertEquals(0, app().arrayShoppingCart.size());

        Intent optionIntent = nextStarted();
        LROptionViewController options = open(optionIntent);
        // The checks below show that spinner position p is stored as option index p - 1: position
        // 2 gives index 1 and position 1 gives index 0.
        choose(options, 0, 2);   // Duft: Fresh
        choose(options, 1, 1);   // Größe: 50 ml
        options.findViewById(R.id.LROption_ButtonBack).performClick();
        ShadowActivity optionScreen = Shadow.extract(options);
        ShadowActivity detailScreen = Shadow.extract(detail);
        // Robolectric does not deliver the result by itself. The option screen's result code and
        // intent are handed to the detail screen as its activity result.
        detailScreen.receiveResult(optionIntent, optionScreen.getResultCode(), optionScreen.getResultIntent());

        // With every option chosen, plus now adds the set to the cart.
        plus.performClick();
        assertEquals("1", text(detail, R.id.LRProductDetail_TextViewNr));
        ProductRecord inCart = app().arrayShoppingCart.get(0);
        assertEquals("28000", inCart.productSku);
        assertEquals(1, inCart.productOptionList.get(0).optionSelectedIndex);
        assertEquals(0, inCart.productOptionList.get(1).optionSelectedIndex);

        LRContactFormViewController order = Robolectric.buildActivity(LRContactFormViewController.class).setup().get();
        // shoppingCardURL is a private field, so it is read by reflection. The query is
        // URL-encoded, so %3A stands for ":" before the quantity 1.
        String orderUrl = ReflectionHelpers.getField(order, "shoppingCardURL");
        assertTrue(orderUrl.endsWith("&query=28000C5X52C6X61%3A1"));
    }

    /** Picks a spinner entry of an option row, as the spinner reports a choice. */
    static void choose(LROptionViewController options, int row, int position) {
        // getView builds a fresh row for the option. Calling the listener directly, with the
        // position also as the id, reports the choice at once.
        Spinner spinner = options.optionAdapter.getView(row, null, options.tableOptions).findViewById(R.id.LROptionCell_Spinner);
        spinner.setSelection(position);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        listener.onItemSelected(spinner, null, position, position);
    }
}
