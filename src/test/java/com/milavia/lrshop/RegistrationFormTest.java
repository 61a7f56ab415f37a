/*
 * Tests the registration form as the country dialog opens it for a caller in Poland, so its texts
 * are Polish. Before each test, COUNTRIES maps the loopback address to "PL" while the app starts.
 * The positive button of the dialog that appears is then pressed, and the form that this starts is
 * opened. fill sets five fields in a fixed order: title, name, first name, email and phone. The
 * send result is read from the test server's recorded registrations and from the dialog text.
 */
package com.milavia.lrshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFormTest extends LRShopTestCase {
    LRRegistrationFormViewController form;

    /** The form as the country dialog opens it for a caller in Poland. */
    @Before
    public void openFromCountryDialog() throws Exception {
        // The mapping is needed only during start-up. It is cleared in finally so that later tests
        // see no country even if the start fails.
        COUNTRIES.put("127.0.0.1", "PL");
        try {
            startApp();
        } finally {
            COUNTRIES.clear();
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the click's posted work so that the form's start intent exists before
        // nextStarted is called.
        idle();
        form = open(nextStarted());
    }

    /**
     * values needs at least five entries, in the order of ids.
     */
    void fill(String... values) {
        int[] ids = {R.id.LRRegistrationForm_EditTitle, R.id.LRRegistrationForm_EditName, R.id.LRRegistrationForm_EditFirstName,
                R.id.LRRegistrationForm_EditEmail, R.id.LRRegistrationForm_EditPhone};
        for (int i = 0; i < ids.length; i++)
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }

    @Test
    public void filledFormIsSentAndTheAnswerDecidesTheDialog() {
        View send = form.findViewById(R.id.LRRegistrationForm_ButtonSend);
        assertEquals(View.GONE, send.getVisibility());
        // The send button becomes visible only once all five fields are filled.
        fill("Frau", "Anna", "Nowak", "anna@example.org", "+48 123 456");
        assertEquals(View.VISIBLE, send.getVisibility());

        send.performClick();
        waitFor(() -> !form.taskRunning);
        // The Polish success text shows that the answer, not just the click, decides which dialog
        // is shown.
        assertTrue(dialogText().startsWith("Twoje zapytanie"));
        Map<String, String> request = server.registrations.get(server.registrations.size() - 1);
        assertEquals("PL", request.get("countrycode"));
        assertEquals("anna@example.org", request.get("email"));
        assertEquals("Anna", request.get("firstname"));

        // The values stored on success fill the same fields of the order form.
        LRContactFormViewController order = Robolectric.buildActivity(LRContactFormViewController.class).setup().get();
        assertEquals("Nowak", ((EditText) order.findViewById(R.id.LRContactForm_EditName)).getText().toString());
        assertEquals("Anna", ((EditText) order.findViewById(R.id.LRContactForm_EditFirstName)).getText().toString());
    }

    @Test
    public void theFormRestoredInAFreshProcessShowsTheGermanTexts() {
        // With no country set, as in a fresh process, the restored form falls back to its German
        // texts.
        app().strCountry = null;
        LRRegistrationFormViewController restored = Robolectric.buildActivity(LRRegistrationFormViewController.class).setup().get();
        assertEquals("Unterlagen anfordern", ((TextView) restored.findViewById(R.id.LRRegistrationForm_ButtonSend)).getText().toString());
    }

    @Test
    public void emptyFieldHidesTheButtonAndNoServerShowsTheError() throws Exception {
        fill("Frau", "Anna", "Nowak", "anna@example.org", "+48 123 456");
        EditText phone = form.findViewById(R.id.LRRegistrationForm_EditPhone);
        // An empty phone hides the send button and turns the field red.
        phone.setText("");
        assertEquals(View.GONE, form.findViewById(R.id.LRRegistrationForm_ButtonSend).getVisibility());
        assertEquals(form.getDrawable(R.drawable.lr_text_round_shape_red).getConstantState(),
                phone.getBackground().getConstantState());

        phone.setText("+48 123 456");
        withoutServer(() -> {
            form.findViewById(R.id.LRRegistrationForm_ButtonSend).performClick();
            waitFor(() -> !form.taskRunning);
        });
        // With no server, the Polish error text is shown and the button comes back for a retry.
        assertTrue(dialogText().startsWith("Rejestracja nie jest skuteczne"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.LRRegistrationForm_ButtonSend).getVisibility());
    }
}
