/*
 * Robolectric test of the impressum screen, opened from the menu. It checks the row count, the
 * app-info row, the whole phone and fax numbers in the contact row's links, and that the AGB
 * button starts the web screen with its title and URL.
 */
package com.milavia.lrshop.impressum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.milavia.lrshop.LRShopTestCase;
import com.milavia.lrshop.LRWebViewController;
import com.milavia.lrshop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressumTest extends LRShopTestCase {

    @Test
    public void sevenRowsWithVersionAndButtonsToTheWebScreen() throws Exception {
        LRImpressumViewController impressum = openFromMenu(R.id.HKMenu_Impressum);

        // There are seven rows, and the last one, index 6, holds the app info.
        assertEquals(7, impressum.contentAdapter.getCount());
        View info = impressum.contentAdapter.getView(6, null, impressum.tableDetails);
        assertEquals("App-Info:\nName: LR Shop\nVersion: 1.0\nBuild: 1",
                ((TextView) info.findViewById(R.id.HKImpressumCell_TextTitle)).getText().toString());
        // The phone and fax links of the first row carry the whole number.
        WebView contact = impressum.contentAdapter.getView(0, null, impressum.tableDetails).findViewById(R.id.HKImpressumCell_TextDescription);
        // The contact text is shown in a WebView, so the HTML it last loaded is parsed to find its
        // link spans.
        Spanned page = Html.fromHtml(shadowOf(contact).getLastLoadData().data);
        URLSpan[] links = page.getSpans(0, page.length(), URLSpan.class);
        // The number keeps its slash and spaces in the tel: link, so the whole number is dialled.
        assertEquals("tel:0123/ 456 789 00", links[0].getURL());
        assertEquals("tel:0123/ 456 789 99", links[1].getURL());

        View agb = impressum.contentAdapter.getView(4, null, impressum.tableDetails)
                .findViewById(R.id.RMSettingsTextButtonCell_Button);
        // The button is tapped by a down and an up event at the same time and point (1,1), sent
        // through its touch handling.
        long now = SystemClock.uptimeMillis();
        agb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        agb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent web = nextStarted();
        assertEquals(LRWebViewController.class.getName(), web.getComponent().getClassName());
        assertEquals("AGB", web.getStringExtra("titleStr"));
        // The URL shown is the shop's AGB page.
        assertEquals("https://www.shop.example/agb", web.getStringExtra("urlStr"));
    }
}
