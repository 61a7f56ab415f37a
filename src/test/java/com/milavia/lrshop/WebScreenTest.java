/*
 * Opens the web screen with four intent extras (title, HTML, URL and raw file name) and checks
 * which source it loads. A file name wins over a URL and HTML. A URL is used when the file name is
 * empty. HTML is loaded as data only when both are empty. The title is shown with the prefix "LR
 * Shop: ".
 */
package com.milavia.lrshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest extends LRShopTestCase {

    static LRWebViewController show(String title, String html, String url, String file) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LRWebViewController.class)
                .putExtra("titleStr", title).putExtra("htmlStr", html).putExtra("urlStr", url).putExtra("fileStr", file);
        return open(intent);
    }

    static WebView web(LRWebViewController screen) {
        // The web screen's WebView uses this id despite its contact-form name.
        return screen.findViewById(R.id.LRContactForm_WebView);
    }

    @Test
    public void showsARawFileAUrlOrHtmlWithItsTitle() throws Exception {
        LRWebViewController file = show("Hilfe", "<b>x</b>", "https://www.shop.example/agb", "hilfe.html");
        assertEquals("LR Shop: Hilfe", file.getTitle().toString());
        assertEquals("file:///android_res/raw/hilfe.html", shadowOf(web(file)).getLastLoadedUrl());

        LRWebViewController url = show("AGB", "", "https://www.shop.example/agb", "");
        assertEquals("https://www.shop.example/agb", shadowOf(web(url)).getLastLoadedUrl());

        LRWebViewController html = show("Info", "<b>Hallo</b>", "", "");
        assertEquals("<b>Hallo</b>", shadowOf(web(html)).getLastLoadData().data);
    }
}
