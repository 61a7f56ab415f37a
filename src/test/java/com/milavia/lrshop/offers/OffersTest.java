/*
 * Robolectric test of the offers tab: the count label, the order of running offers with the
 * highest percent first, the percent on a row, that rebinding a row leaves no picture file open,
 * and that tapping a row opens the detail screen with its product and an "Angebote" category.
 */
package com.milavia.lrshop.offers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.ProductRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class OffersTest extends LRShopTestCase {

    @Test
    public void offersTabListsRunningOffersHighestPercentFirstAndOpensTheDetail() {
        LROffersViewController offers = tab(startApp(), 2);
        // The label starts with a space before the count.
        assertEquals(" 3 Angebote", ((TextView) offers.findViewById(R.id.LROffers_Text_Info)).getText().toString());
        // The expected SKU order puts the highest percent first. GetbyId reads the sorted list by
        // position.
        String[] expected = {"28010", "20600", "28110"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], LROffersViewController.GetbyId(i).productSku);
        View row = offers.offersAdapter.getView(0, null, offers.tableOffers);
        // The first row, 28010, shows the highest percent, 30%.
        assertEquals("30%", ((TextView) row.findViewById(R.id.LROffers_TextPercent)).getText().toString());

        // Rows drawn again with their stored picture leave no file open.
        assertRebindingLeavesNoFileOpen(() -> offers.offersAdapter.getView(0, row, offers.tableOffers));

        // Row 1 is 20600, which the started detail intent must carry.
        offers.tableOffers.performItemClick(offers.offersAdapter.getView(1, null, offers.tableOffers), 1, 0);
        Intent detail = nextStarted();
        assertEquals("20600", ((ProductRecord) detail.getSerializableExtra("productrecord")).productSku);
        assertEquals("Angebote", ((CategoryRecord) detail.getSerializableExtra("categoryrecord")).categoryNameStr);
    }
}
