/*
 * Opens the shop tab (tab 3) and checks several things: the parsed catalog records, the expandable
 * category tree, the search list, the category header adapter, and picture loading into rows. info
 * reads the status line that each tree level and search step rewrites. category finds a parsed
 * record by id. showsPicture tells a real picture from the logo placeholder. Pictures are stored
 * in the app's files directory, for example as lr_20650_mini.png, and fetches are left to finish
 * through waitFor or downloadsDone.
 */
package com.milavia.lrshop.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.OptionValueRecord;
import com.milavia.lrshop.Records.ProductRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends LRShopTestCase {
    LRCatalogViewController catalog;

    @Before
    public void openShopTab() {
        catalog = tab(startApp(), 3);
    }

    String info() {
        return ((TextView) catalog.findViewById(R.id.LRCatalog_TextInfo)).getText().toString();
    }

    CategoryRecord category(int id) {
        for (CategoryRecord c : app().catalogRecords)
            if (c.categoryId == id) return c;
        // The id is put in the message so that a missing category fails clearly.
        throw new AssertionError("no category " + id);
    }

    /** A downloaded or stored picture, not the logo placeholder. */
    boolean showsPicture(ImageView image) {
        // The logo placeholder can also be a BitmapDrawable, so the second check leaves out any
        // drawable that shares the logo's constant state.
        return image.getDrawable() instanceof BitmapDrawable
                && image.getDrawable().getConstantState() != catalog.getDrawable(R.drawable.logo_lr).getConstantState();
    }

    @Test
    public void parsedCatalogHoldsTheFileFields() {
        ProductRecord drinkingGel = category(10).categoryProducts.get(0);
        assertEquals("20600", drinkingGel.productSku);
        // GregorianCalendar counts months from 0, so 0 means January.
        assertEquals(new GregorianCalendar(2020, 0, 1), drinkingGel.productSpecialPriceFrom);
        assertEquals(new GregorianCalendar(2100, 0, 1), drinkingGel.productSpecialPriceTo);
        assertEquals(20.0f, drinkingGel.productPercent, 0.01f);
        assertEquals("1000 ml (1 l = 29,90 \u20ac) inkl. 7% MwSt. zzgl. Versand", drinkingGel.getAdditionalInfoString());
        // The second product's offer period is over, so it has no special price.
        assertFalse("ended offer", category(10).categoryProducts.get(1).hasSpecialPrice());

        // The second value of the first option of the first product in category 20.
        OptionValueRecord fresh = category(20).categoryProducts.get(0).productOptionList.get(0).optionValueList.get(1);
        assertEquals("Fresh", fresh.optionNameStr);
        assertEquals(5, fresh.optionId);
        assertEquals(52, fresh.optionTypeId);
        // Category 21 names 20 as its parent, which is how the tree nests it.
        assertEquals(20, category(21).categoryPid);
        assertEquals("Gesichtspflege", category(21).categorySubNameStr);
        assertEquals(2, category(10).categoryBestseller.size());
    }

    @Test
    public void categoryTreeOpensSubcategoriesAndProducts() throws Exception {
        assertEquals("3 Kategorien", info());
        // Position 1 is the second top-level entry, Kosmetik. Position 0 at that level is then its
        // first subcategory, Gesichtspflege.
        catalog.tableExpandable.performItemClick(null, 1, 0);
        assertEquals("Kosmetik: 2 Unterkategorien", info());
        catalog.tableExpandable.performItemClick(null, 0, 0);
        assertEquals("Gesichtspflege: 2 Produkte", info());

        // Child 1 of group 0 is the set 28000. Clicking its row starts the detail screen, with the
        // record as a serializable extra.
        catalog.expandableAdapter.getChildView(0, 1, true, null, catalog.tableExpandable).performClick();
        Intent detail = nextStarted();
        assertEquals(LRProductDetailViewController.class.getName(), detail.getComponent().getClassName());
        assertEquals("28000", ((ProductRecord) detail.getSerializableExtra("productrecord")).productSku);

        catalog.findViewById(R.id.LRCatalog_ButtonCategories).performClick();
        // The categories button goes back to the top level, which summarizes all 9 products.
        assertEquals("9 Produkte in 3 Hauptkategorien", info());
        assertEquals(3, catalog.tableExpandable.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void searchCountsListsOpensAndCloses() {
        SearchView search = catalog.findViewById(R.id.LRCatalog_SearchView);
        search.setIconified(false);
        // The host's part: the typed-in query field holds the focus.
        ShadowActivity window = Shadow.extract(catalog);
        // search_src_text is the platform's own id for the query field inside a SearchView. It is
        // not public, so it is looked up by name.
        window.setCurrentFocus(search.findViewById(search.getResources().getIdentifier("search_src_text", "id", "android")));
        search.setQuery("pflegeset", false);
        // An unsubmitted query only shows a hit count. Submitting it then lists the products
        // found, which is where the table becomes visible.
        assertEquals("Treffer im Katalog: 2", info());
        search.setQuery("pflegeset", true);
        assertEquals("Gefunden: 1 Produkt(e)", info());
        assertEquals(View.VISIBLE, catalog.tableSearch.getVisibility());

        View row = catalog.tableSearch.getAdapter().getView(0, null, catalog.tableSearch);
        catalog.tableSearch.performItemClick(row, 0, 0);
        Intent detail = nextStarted();
        assertEquals("28000", ((ProductRecord) detail.getSerializableExtra("productrecord")).productSku);
        // A search hit opens with a category named "Suche" in place of a real category.
        assertEquals("Suche", ((CategoryRecord) detail.getSerializableExtra("categoryrecord")).categoryNameStr);

        search.setQuery("", false);
        // Clearing the query and closing the search hides the hit list and brings the tree back.
        search.setIconified(true);
        assertEquals(View.GONE, catalog.tableSearch.getVisibility());
        assertEquals(View.VISIBLE, catalog.tableExpandable.getVisibility());
    }

    @Test
    public void productRowFetchesItsPictureOnceAndThenReadsTheFile() {
        catalog.tableExpandable.performItemClick(null, 0, 0);
        File picture = new File(app().getFilesDir(), "lr_20650_mini.png");
        // The file must not exist yet, so the first bind has to fetch the picture.
        assertFalse(picture.exists());
        ImageView first = catalog.expandableAdapter.getChildView(0, 2, true, null, catalog.tableExpandable)
                .findViewById(R.id.LRCatalogProductCell_ImageProduct);
        waitFor(() -> showsPicture(first));
        assertTrue(picture.exists());

        ImageView next = catalog.expandableAdapter.getChildView(0, 2, true, null, catalog.tableExpandable)
                .findViewById(R.id.LRCatalogProductCell_ImageProduct);
        // The second bind finds the stored file and shows the picture without waiting.
        assertTrue("shown from the file at once", showsPicture(next));
    }

    @Test
    public void rowsWithStoredPicturesLeaveNoFileOpen() {
        catalog.tableExpandable.performItemClick(null, 0, 0);
        View header = catalog.expandableAdapter.getGroupView(0, true, null, catalog.tableExpandable);
        View row = catalog.expandableAdapter.getChildView(0, 0, true, null, catalog.tableExpandable);
        // Both a header and a product row are rebound onto their own recycled views while their
        // pictures are already stored.
        assertRebindingLeavesNoFileOpen(() -> {
            catalog.expandableAdapter.getGroupView(0, true, header, catalog.tableExpandable);
            catalog.expandableAdapter.getChildView(0, 0, true, row, catalog.tableExpandable);
        });
    }

    @Test
    public void recycledProductRowShowsOnlyItsOwnPicture() {
        catalog.tableExpandable.performItemClick(null, 0, 0);
        View row = catalog.expandableAdapter.getChildView(0, 0, true, null, catalog.tableExpandable);
        ImageView image = row.findViewById(R.id.LRCatalogProductCell_ImageProduct);
        // The first bind's fetches are allowed to finish before the row is recycled for child 2.
        downloadsDone();
        catalog.expandableAdapter.getChildView(0, 2, true, row, catalog.tableExpandable);
        assertFalse("picture of 20600 on the row of 20650", showsPicture(image));

        // The row is bound back to child 0. Any late fetch for child 2 must leave its drawable
        // alone.
        catalog.expandableAdapter.getChildView(0, 0, true, row, catalog.tableExpandable);
        Drawable stored = image.getDrawable();
        downloadsDone();
        assertSame("late picture of 20650 on the row of 20600", stored, image.getDrawable());
    }

    @Test
    public void headerRowsShowNameDiscountsOrBestsellersAndPicture() {
        String[] ids = new String[app().catalogRecords.size()];
        // One id per category record, counted from "1".
        for (int i = 0; i < ids.length; i++) ids[i] = Integer.toString(i + 1);
        LRCatalogHeaderItemAdapter adapter = new LRCatalogHeaderItemAdapter(catalog, R.layout.lr_catalog_header_cell, ids);

        View aloeVera = adapter.getView(0, null, catalog.tableSearch);
        assertEquals("Aloe Vera", ((TextView) aloeVera.findViewById(R.id.LRCatalogHeaderCell_TextMain)).getText().toString());
        // Each bestseller name is cut to 15 characters plus "..." on its own line: "Aloe Vera
        // Drink" is exactly 15.
        assertEquals("Aloe Vera Drink...\nAloe Vera K\u00f6rpe...\n",
                ((TextView) aloeVera.findViewById(R.id.LRCatalogHeaderCell_TextBestseller)).getText().toString());
        assertEquals("20%\nTOP!\n", ((TextView) aloeVera.findViewById(R.id.LRCatalogHeaderCell_TextPercent)).getText().toString());

        ImageView picture = aloeVera.findViewById(R.id.LRCatalogHeaderCell_ImageProduct);
        waitFor(() -> showsPicture(picture));
        // Header pictures are stored under the category id, here 10 for Aloe Vera.
        assertTrue(new File(app().getFilesDir(), "lr_cat10_mini.png").exists());
    }
}
