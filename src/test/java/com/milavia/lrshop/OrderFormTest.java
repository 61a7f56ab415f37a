/*
 * Drives the order form that the cart tab's pay button opens, with two products put in the cart
 * before each test: 20600 and the set 28000 with its second option chosen. fill types each entry
 * of VALUES into the matching field of FIELDS and then ticks both consent boxes; the tests treat
 * that as the point where the send button appears. Orders go to the test server, whose recorded
 * maps are then checked, and withoutServer runs a block with no server reachable. waitFor polls
 * until the form's background send has finished before any dialog text is read.
 */
package com.milavia.lrshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.milavia.lrshop.Records.ProductRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OrderFormTest extends LRShopTestCase {
    /**
     * FIELDS and VALUES are parallel arrays: entry i of one belongs to entry i of the other. Both
     * loops run to FIELDS.length, so VALUES must be at least as long.
     */
    static final int[] FIELDS = {R.id.LRContactForm_EditName, R.id.LRContactForm_EditFirstName, R.id.LRContactForm_EditStreet,
            R.id.LRContactForm_EditNr, R.id.LRContactForm_EditZIP, R.id.LRContactForm_EditTown, R.id.LRContactForm_EditPhone,
            R.id.LRContactForm_EditBirthday, R.id.LRContactForm_EditEmail};
    static final String[] VALUES = {"Muster", "Max", "Musterweg", "12a", "12345", "Musterstadt", "0123 456789",
            "24.12.1980", "max@example.org"};

    LRTabhostViewController tabhost;

    @Before
    public void fillCart() {
        tabhost = startApp();
        add(product("20600", -1), 1);
        ProductRecord set = product("28000", 0);
        // The set's second option gets index 1 and is marked as already set. The first option
        // keeps the index passed to product, here 0.
        set.productOptionList.get(1).optionSelectedIndex = 1;
        set.productOptionList.get(1).optionsAlreadySet = true;
        add(set, 1);
    }

    /** The order form as the cart's pay button opens it. */
    LRContactFormViewController openForm() throws Exception {
        // In this app the cart is tab 4. The click starts the form's activity, which nextStarted
        // picks up and open builds.
        tab(tabhost, 4).findViewById(R.id.LRShoppingCart_ButtonPay).performClick();
        return open(nextStarted());
    }

    /** Types into a field as a user does: the field gets the focus first. */
    static void type(LRContactFormViewController form, int id, String text) {
        EditText field = form.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    static void fill(LRContactFormViewController form) {
        for (int i = 0; i < FIELDS.length; i++)
            type(form, FIELDS[i], VALUES[i]);
        ((CheckBox) form.findViewById(R.id.LRContactForm_CheckBoxAGB)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.LRContactForm_CheckBoxWiderruf)).setChecked(true);
    }

    static String text(LRContactFormViewController form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void filledFormSendsTheOrderWithTheShippingFeeOfTheCountry() throws Exception {
        LRContactFormViewController form = openForm();
        View send = form.findViewById(R.id.LRContactForm_ButtonEmail);
        // The send button stays hidden until every field is valid and both boxes are ticked.
        assertEquals(View.GONE, send.getVisibility());
        fill(form);
        assertEquals(View.VISIBLE, send.getVisibility());
        // The three lines are cart, shipping and total: 83.82 + 2.95 = 86.77 with the default
        // country.
        assertEquals("83.82 \u20ac\n2.95 \u20ac\n86.77 \u20ac", text(form, R.id.LRContactForm_TextInfoPrice));
        ((CheckBox) form.findViewById(R.id.LRContactForm_CheckAustria)).setChecked(true);
        // Ticking Austria clears Germany, so the two boxes act as a single choice.
        assertFalse(((CheckBox) form.findViewById(R.id.LRContactForm_CheckGermany)).isChecked());
        // A four-digit Austrian ZIP keeps the send button visible. The shipping becomes 8.90, so
        // the total is 83.82 + 8.90 = 92.72.
        type(form, R.id.LRContactForm_EditZIP, "8010");
        type(form, R.id.LRContactForm_EditTown, "Graz");
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals("83.82 \u20ac\n8.90 \u20ac\n92.72 \u20ac", text(form, R.id.LRContactForm_TextInfoPrice));

        send.performClick();
        waitFor(() -> !form.taskRunning);
        assertTrue(dialogText().startsWith("Die Bestellung wurde an den Server \u00fcbertragen"));
        // The last recorded order is the one this click sent.
        Map<String, String> order = server.orders.get(server.orders.size() - 1);
        assertEquals("20600:1|28000C5X51C6X62:1", order.get("query"));
        assertEquals("8010", order.get("plz"));
        // No title field is in FIELDS, so the form itself supplies "Frau".
        assertEquals("Frau", order.get("titel"));
        assertEquals(app().stringDeviceToken, order.get("push"));
        // A successful send clears the AGB box, so both boxes must be ticked again before the
        // second send.
        assertFalse(((CheckBox) form.findViewById(R.id.LRContactForm_CheckBoxAGB)).isChecked());

        ((CheckBox) form.findViewById(R.id.LRContactForm_CheckBoxAGB)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.LRContactForm_CheckBoxWiderruf)).setChecked(true);
        withoutServer(() -> {
            send.performClick();
            waitFor(() -> !form.taskRunning);
        });
        assertEquals("Fehler bei Daten\u00fcbertragung an Server!", dialogText());
    }

    @Test
    public void refusedOrUnsentOrderShowsTheErrorAndTheButtonComesBack() throws Exception {
        // Changing the SKU to 99999 makes the server refuse the order. That refusal brings up the
        // same error dialog as having no server at all.
        ProductRecord gone = product("20650", -1);
        gone.productSku = "99999";
        add(gone, 1);
        LRContactFormViewController form = openForm();
        fill(form);
        form.findViewById(R.id.LRContactForm_ButtonEmail).performClick();
        waitFor(() -> !form.taskRunning);
        assertEquals("Fehler bei Daten\u00fcbertragung an Server!", dialogText());

        withoutServer(() -> {
            form.findViewById(R.id.LRContactForm_ButtonEmail).performClick();
            waitFor(() -> !form.taskRunning);
        });
        assertEquals("Fehler bei Daten\u00fcbertragung an Server!", dialogText());
        // After a failed send, the button is shown again so the user can retry.
        assertEquals(View.VISIBLE, form.findViewById(R.id.LRContactForm_ButtonEmail).getVisibility());
    }

    @Test
    public void fieldPatternsKeepABadZipRedRollBackARejectedKeystrokeAndTypingRefreshesTheSum() throws Exception {
        LRContactFormViewController form = openForm();
        fill(form);
        // Three digits fail the ZIP pattern, so the field turns red and both the send button and
        // the price text are hidden.
        type(form, R.id.LRContactForm_EditZIP, "123");
        EditText zip = form.findViewById(R.id.LRContactForm_EditZIP);
        assertEquals(form.getDrawable(R.drawable.lr_text_round_shape_red).getConstantState(), zip.getBackground().getConstantState());
        assertEquals(View.GONE, form.findViewById(R.id.LRContactForm_ButtonEmail).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.LRContactForm_TextInfoPrice).getVisibility());

        // A letter is not accepted, so the text rolls back to the last valid value.
        zip.setText("123a");
        assertEquals("123", zip.getText().toString());

        zip.setText("12345");
        assertEquals(View.VISIBLE, form.findViewById(R.id.LRContactForm_ButtonEmail).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.LRContactForm_TextInfo).getVisibility());
        // The labels line up with the three price lines checked next.
        assertEquals("Warenkorb:\nVersand:\nGesamt:", text(form, R.id.LRContactForm_TextInfo));
        assertEquals("83.82 \u20ac\n2.95 \u20ac\n86.77 \u20ac", text(form, R.id.LRContactForm_TextInfoPrice));

        // The birthday is malformed, yet the date picker still opens, on day 1, the only day the
        // text supplies.
        type(form, R.id.LRContactForm_EditBirthday, "1..1980");
        form.findViewById(R.id.LRContactForm_EditBirthday).performClick();
        assertEquals(1, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
    }

    @Test
    public void backWhileTheOrderIsSentShowsNoAnswer() throws Exception {
        tab(tabhost, 4).findViewById(R.id.LRShoppingCart_ButtonPay).performClick();
        // The screen is built through an ActivityController so that the test can pause, stop and
        // destroy it while the send is still running.
        ActivityController<LRContactFormViewController> screen = Robolectric.buildActivity(LRContactFormViewController.class, nextStarted()).setup();
        LRContactFormViewController form = screen.get();
        fill(form);
        form.findViewById(R.id.LRContactForm_ButtonEmail).performClick();
        form.findViewById(R.id.LRContactForm_ButtonBack).performClick();
        screen.pause().stop().destroy();
        // taskFinished, not taskRunning, is awaited because the screen is already gone. Afterwards
        // no dialog may have been shown.
        waitFor(form::taskFinished);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void storedFieldsComeBack() throws Exception {
        LRContactFormViewController form = openForm();
        fill(form);
        ((CheckBox) form.findViewById(R.id.LRContactForm_CheckAustria)).setChecked(true);
        // Storing writes the fields, then back closes the form. Opening it again must show every
        // value and the Austria choice.
        form.findViewById(R.id.LRContactForm_ButtonStoreSettings).performClick();
        form.findViewById(R.id.LRContactForm_ButtonBack).performClick();

        LRContactFormViewController again = openForm();
        for (int i = 0; i < FIELDS.length; i++)
            assertEquals(VALUES[i], text(again, FIELDS[i]));
        assertTrue(((CheckBox) again.findViewById(R.id.LRContactForm_CheckAustria)).isChecked());
    }
}
