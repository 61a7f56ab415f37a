package com.milavia.lrshop;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends LRShopTestCase {

    @Test
    public void catalogLoadsFromServerAndShowsCounts() {
        LRTabhostViewController tabhost = startApp();
        LRMainActivity home = (LRMainActivity) tabhost.getCurrentActivity();
        assertEquals(" 9 Produkte in 5 Kategorien", ((TextView) home.findViewById(R.id.LRMainLabelInfo)).getText().toString());
        assertEquals("3", ((TextView) home.findViewById(R.id.LRMain_LabelOffers)).getText().toString());
    }
}
