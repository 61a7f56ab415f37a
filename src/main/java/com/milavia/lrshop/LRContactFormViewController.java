/*
 * Drives the order screen: the customer enters address data, accepts the terms and privacy
 * checkboxes, and sends the shopping cart held in the shared application object to the shop
 * server. Every edit field sits at the same index in five parallel lists: the field, its
 * full-match pattern, its allowed-character pattern, its label and its server parameter name.
 * Keystrokes are filtered against the character patterns, and each checkbox change calls
 * showHideButton. showHideButton revalidates the fields, recomputes the cart total and rebuilds
 * both the HTML summary and the order URL. The send button assembles the mail body from these,
 * then starts an async transfer whose answer is shown in a dialog.
 */
package com.milavia.lrshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milavia.lrshop.Records.OptionEntryRecord;
import com.milavia.lrshop.Records.OptionValueRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDialogBuilder;
import com.milavia.lrshop.helper.LRTransferDataToServerTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the key, editor-action, text-watcher and date-set interfaces itself. Only the
 * TextWatcher callbacks do real work, and it is registered on every edit field.
 */
public class LRContactFormViewController extends Activity implements View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher, DatePickerDialog.OnDateSetListener {

    /**
     * Application object shared across screens; it holds the cart, persisted defaults, the
     * Germany/Austria setting and device identifiers.
     */
    LRGlobalData GlobalData;

    public EditText editTitle;
    public EditText editName;
    public EditText editFirstName;
    public EditText editStreet;
    public EditText editHouseNr;
    public EditText editZIP;
    public EditText editTown;
    public EditText editPhoneNr;
    public EditText editBirtday;
    public EditText editEmail;
    public Spinner spinnerTitle;
    Button buttonEmail;
    Button buttonBack;
    Button buttonAGB;
    Button buttonWiderruf;
    Button buttonStoreSettings;

    CheckBox switchAcceptAGB;
    CheckBox switchWiderruf;
    CheckBox switchGermany;
    CheckBox switchAustria;

    TextView labelInfo;
    TextView labelInfoPrice;
    LinearLayout layoutBuy;

    ProgressBar progBar;

    /**
     * Replaced by the shared cart list in onCreate and again in every showHideButton call, so it
     * always refers to the global cart rather than a copy.
     */
    public ArrayList<ProductRecord> arrayShoppingCart = new ArrayList<>();

    /**
     * Order defines the index used by all the parallel lists: 0 title, 1 name, 2 first name, 3
     * street, 4 house number, 5 ZIP, 6 town, 7 phone, 8 birthday, 9 email.
     */
    ArrayList<EditText> arrayEditFields;
    ArrayList<String> arrayDescriptionFields;
    ArrayList<String> arraydataBaseName;
    /**
     * Last text of the active field that passed the allowed-character check; onTextChanged
     * restores it when a keystroke is rejected.
     */
    public String textDataOld;
    /**
     * Index of the field being edited, set by the touch and focus listeners; onTextChanged only
     * checks this field.
     */
    int selectedTextIndex = 0;
    /**
     * Full-match patterns used to decide whether a field is complete; arrayRegExValidCharacter
     * holds looser patterns with minimum length 0, so partly typed input still passes the
     * per-keystroke check.
     */
    ArrayList<Pattern> arrayRegEx;
    ArrayList<Pattern> arrayRegExValidCharacter;

    /**
     * Both strings are rebuilt together in showHideButton from the current cart; the send action
     * and buildURLWithContactData read these cached values instead of rebuilding them.
     */
    String shoppingCardHTML;
    String shoppingCardURL;

    /**
     * Contains HTML entities, so it is always shown through Html.fromHtml.
     */
    final String strInfoDefault = "Bitte f&uuml;llen Sie alle Felder aus und best&auml;tigen die AGBs und Datenschutzerkl\u00E4rung."
                                + "Wir k&ouml;nnen Ihre Bestellung sonst nicht bearbeiten. Vielen Dank!";

    final String receiverStr    = "Bestellung an LR-Shop senden<info@webshop.example>";
    final String subjectStr     = "LR App Shop Bestellung";
    /**
     * Cart total without shipping; buildShoppingCartHTML adds to it, so it must be reset to zero
     * before each rebuild.
     */
    float  totalSum             = 0.0F;
    
    /**
     * The running transfer; taskRunning guards against starting a second one before the ready
     * listener clears the flag.
     */
    LRTransferDataToServerTask  taskLRShoppingCart=null;
    String answerStr            = "";
    boolean taskRunning = false;

    String alertBoxButtonOKStr;
    String alertBoxErrorTextStr;
    String alertBoxTextStr;
    String titleStr;

    private Tracker defaultGATracker;
    private GoogleAnalytics mGaInstance;

    //+--------------------------------------------------------------------------------------
    //|
    //|     Life Cycle behaviour
    //|
    //+--------------------------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Analytics, global data and views are set up before the field lists, and loadAllSettings
        // runs after them, because loading fills the fields through the lists.
        super.onCreate(savedInstanceState);

        // initialize the GA and tracker instance
        mGaInstance = GoogleAnalytics.getInstance(this);

        defaultGATracker = LRMainActivity.getDefaultTracker();

        GlobalData = (LRGlobalData)getApplicationContext();

        // Points at the global cart, which buildShoppingCartHTML and buildShoppingCartURLNew
        // iterate.
        arrayShoppingCart = GlobalData.arrayShoppingCart;

        setContentView(R.layout.lr_contactform_viewcontroller);

        editTitle     = (EditText) findViewById( R.id.LRContactForm_EditTitle );
        spinnerTitle  = (Spinner) findViewById( R.id.LRContactForm_SpinnerTitle );
        editFirstName  = (EditText) findViewById( R.id.LRContactForm_EditFirstName );
        editName  = (EditText) findViewById( R.id.LRContactForm_EditName );
        editStreet = (EditText) findViewById( R.id.LRContactForm_EditStreet );
        editHouseNr = (EditText) findViewById( R.id.LRContactForm_EditNr );
        editZIP = (EditText) findViewById( R.id.LRContactForm_EditZIP );
        editTown = (EditText) findViewById( R.id.LRContactForm_EditTown );
        editPhoneNr = (EditText) findViewById( R.id.LRContactForm_EditPhone );
        editBirtday = (EditText) findViewById( R.id.LRContactForm_EditBirthday );
        editEmail = (EditText) findViewById( R.id.LRContactForm_EditEmail );

        // The birthday field opens a date picker on click instead of relying on typing; the picker
        // writes the d.m.yyyy form expected by the birthday pattern.
        editBirtday.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectDate();
            }
        });

        buttonEmail =  (Button) findViewById( R.id.LRContactForm_ButtonEmail );
        buttonEmail.setBackgroundResource( R.drawable.lr_button_red_green );

        buttonStoreSettings = (Button) findViewById( R.id.LRContactForm_ButtonStoreSettings );
        buttonStoreSettings.setBackgroundResource( R.drawable.lt_button_default_gray_gradient );
        buttonStoreSettings.setOnClickListener(StoreSettingsListener);

        buttonWiderruf = (Button) findViewById( R.id.LRContactForm_ButtonWiderruf );
        buttonWiderruf.setBackgroundResource( R.drawable.lt_button_default_gray_gradient );
        buttonWiderruf.setOnClickListener(showDSE);
        buttonWiderruf.setText("Datenschutz...");

        buttonAGB =  (Button) findViewById( R.id.LRContactForm_ButtonAGB );
        buttonAGB.setBackgroundResource( R.drawable.lt_button_default_gray_gradient );
        buttonAGB.setOnClickListener(showAGB);
        buttonAGB.setText("AGB...");

        switchAcceptAGB = (CheckBox) findViewById( R.id.LRContactForm_CheckBoxAGB );
        switchAcceptAGB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Both consent checkboxes rerun the full validation, because verifyFieldsValid
            // requires them to be checked before the send button appears.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { showHideButton(); }});

        switchWiderruf = (CheckBox) findViewById( R.id.LRContactForm_CheckBoxWiderruf );
        switchWiderruf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { showHideButton(); }});
        switchWiderruf.setText("Datenschutz");

        switchGermany = (CheckBox) findViewById( R.id.LRContactForm_CheckGermany );
        switchGermany.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Germany and Austria are kept mutually exclusive by the change handlers; the choice
            // also sets the shipping fee.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { changedGermany(); }});

        switchAustria = (CheckBox) findViewById( R.id.LRContactForm_CheckAustria );
        switchAustria.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { changedAustria(); }});


        labelInfo = (TextView) findViewById( R.id.LRContactForm_TextInfo );
        labelInfo.setGravity(Gravity.CENTER);
        labelInfo.setText(Html.fromHtml(strInfoDefault));

        labelInfoPrice = (TextView) findViewById( R.id.LRContactForm_TextInfoPrice );
        layoutBuy      = (LinearLayout) findViewById( R.id.LRContactForm_LayoutBuy );

        buttonBack     = (Button) findViewById( R.id.LRContactForm_ButtonBack );
        buttonBack.setBackgroundResource( R.drawable.lt_button_default_gray_gradient );
        buttonBack.setOnClickListener(actionGoBack);

        progBar = (ProgressBar) findViewById(R.id.LRContactForm_ProgressBar);
        // Hides the progress bar and shows the send button at start; showHideButton at the end of
        // onCreate decides the button's final visibility.
        stopAnimator();

        buttonEmail.setOnClickListener(sendEmail);

        arrayEditFields = new ArrayList<EditText>();
        arrayEditFields.add(editTitle);
        arrayEditFields.add(editName);
        arrayEditFields.add(editFirstName);
        arrayEditFields.add(editStreet);
        arrayEditFields.add(editHouseNr);
        arrayEditFields.add(editZIP);
        arrayEditFields.add(editTown);
        arrayEditFields.add(editPhoneNr);
        arrayEditFields.add(editBirtday);
        arrayEditFields.add(editEmail);


        // Each pair added below must keep the index of its field in arrayEditFields, because
        // lookups use that index into both lists.
        arrayRegEx = new ArrayList<Pattern>();
        arrayRegExValidCharacter = new ArrayList<Pattern>();

        // Title: letters, space and German umlauts, 1 to 20 characters.
        arrayRegEx.add(Pattern.compile("[a-z, ,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{1,20}"));
        arrayRegExValidCharacter.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{0,20}"));

        arrayRegEx.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{1,40}"));
        arrayRegExValidCharacter.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{0,40}"));

        arrayRegEx.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{1,40}"));
        arrayRegExValidCharacter.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{0,40}"));

        arrayRegEx.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{1,40}"));
        arrayRegExValidCharacter.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{0,40}"));

        // House number: digits and lowercase letters, up to 5, so "12a" passes.
        arrayRegEx.add(Pattern.compile("[0-9,a-z]{1,5}"));
        arrayRegExValidCharacter.add(Pattern.compile("[0-9,a-z]{0,5}"));

        // ZIP: 4 or 5 digits for the final check (Austria or Germany), while typing allows 0 to 5
        // digits; "123" may be typed but leaves the field red.
        arrayRegEx.add(Pattern.compile("[0-9]{4,5}"));
        arrayRegExValidCharacter.add(Pattern.compile("[0-9]{0,5}"));

        arrayRegEx.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{1,40}"));
        arrayRegExValidCharacter.add(Pattern.compile("[a-z, ,A-Z,A-Z,ä,ü,ö,Ä,Ü,Ö,ß]{0,40}"));

        // Phone: digits, plus, minus, space and slash, 5 to 20 characters when complete.
        arrayRegEx.add(Pattern.compile("[0-9\\+\\-\\ \\/]{5,20}"));
        arrayRegExValidCharacter.add(Pattern.compile("[0-9\\+\\-\\ \\/]{0,20}"));

        // Birthday: digits and dots only, matching the d.m.yyyy text set by the date picker, e.g.
        // "24.12.1980".
        arrayRegEx.add(Pattern.compile("[0-9\\.]{1,10}"));
        arrayRegExValidCharacter.add(Pattern.compile("[0-9\\.]{0,10}"));

        // Email needs a local part, an @, a host label and at least one dotted label; the typing
        // pattern only limits characters, so "a@b" can be typed but stays invalid until ".de"
        // follows.
        arrayRegEx.add(Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"));
        arrayRegExValidCharacter.add(Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\@]{0,256}"));


        // Labels serve as mail table captions and as suffixes of the persisted keys, e.g.
        // "contactFormPLZ".
        arrayDescriptionFields = new ArrayList<String>();
        arrayDescriptionFields.add("Anrede");
        arrayDescriptionFields.add("Name");
        arrayDescriptionFields.add("Vorname");
        arrayDescriptionFields.add("Strasse");
        arrayDescriptionFields.add("Hausnr.");
        arrayDescriptionFields.add("PLZ");
        arrayDescriptionFields.add("Stadt");
        arrayDescriptionFields.add("Telefon");
        arrayDescriptionFields.add("Geburtstag");
        arrayDescriptionFields.add("Email");

        // Parameter names appended to the order URL by buildURLWithContactData, paired with the
        // field at the same index.
        arraydataBaseName = new ArrayList<String>();
        arraydataBaseName.add("titel");
        arraydataBaseName.add("nname");
        arraydataBaseName.add("vname");
        arraydataBaseName.add("str");
        arraydataBaseName.add("nr");
        arraydataBaseName.add("plz");
        arraydataBaseName.add("ort");
        arraydataBaseName.add("tel");
        arraydataBaseName.add("geb");
        arraydataBaseName.add("mail");


        for (EditText editField : arrayEditFields)
        {
            editField.setSingleLine(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 5, 5, 5);
            editField.setLayoutParams(lp);

            // The activity itself is the text watcher for all fields; it tells them apart only
            // through selectedTextIndex.
            editField.addTextChangedListener(this);

            editField.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Records the text and index before editing starts, so the first rejected
                    // keystroke can roll back to a valid value; returning false lets the field
                    // handle the touch as usual.
                    textDataOld = ((EditText) v).getText().toString();
                    for (int i = 0; i < arrayEditFields.size(); i++) {
                        if (v == arrayEditFields.get(i)) {
                            selectedTextIndex = i;
                            LRDbgLog.i("LRINFO", "setOnFocusChangeListener - Edit :" + selectedTextIndex);
                            break;
                        }
                    }
                    return false;
                }
            });

            editField.setOnFocusChangeListener( new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus changes from keyboard navigation update the same state as touches,
                    // keeping selectedTextIndex on the field that receives input.
                    textDataOld = ((EditText) v).getText().toString();
                    for (int i = 0; i < arrayEditFields.size(); i++) {
                        if (v == arrayEditFields.get(i)) {
                            selectedTextIndex = i;
                            LRDbgLog.i("LRINFO", "setOnFocusChangeListener Edit :" + selectedTextIndex);
                            break;
                        }
                    }
                }
            });
        }

        titleStr         = "LR Bestellung:";
        alertBoxErrorTextStr = "Fehler bei Daten&uuml;bertragung an Server!";
        alertBoxTextStr      = "Die Bestellung wurde an den Server &uuml;bertragen. Sie erhalten eine Email als Best&auml;tigung.<BR>Vielen Dank!";
        alertBoxButtonOKStr  = "OK";


        // Fills the fields from stored defaults and sets the country checkboxes; this must follow
        // the listener setup above, since those listeners react to the loaded values.
        loadAllSettings();


        // Spinner Drop down elements
        final ArrayList<String> categories = new ArrayList<String>();
        categories.add("Frau");
        categories.add("Herr");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);

        // attaching data adapter to spinner
        spinnerTitle.setAdapter(dataAdapter);

        // The hidden title field holds the value; the spinner starts on "Herr" only if the stored
        // title is exactly that, otherwise on "Frau".
        if (editTitle.getText().toString().equals("Herr")) {
            spinnerTitle.setSelection(1);
        } else {
            spinnerTitle.setSelection(0);
        }

        // Selecting an entry copies its text into editTitle, so validation, persistence and the
        // order URL all read the title from the edit field.
        titleOnItemSelectedListener tos = new titleOnItemSelectedListener(editTitle, categories);

        spinnerTitle.setOnItemSelectedListener(tos);
        spinnerTitle.setPrompt("Anrede:");

        // Set Start Info

        showHideButton();
    }

    @Override
    public void onStart() 
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set screen name.

        if (defaultGATracker != null)
        {
            // A screen view is sent only when a default tracker exists.
            defaultGATracker.setScreenName("LR Contact Form");

            // Send a screen view.
            defaultGATracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        setTitle("LR Shop: Bestellung");

        // When the screen runs inside a parent activity, the parent's title is updated too.
        if (this.getParent() != null)
            this.getParent().setTitle("LR Shop: Bestellung");
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
    }

    @Override public void onDestroy() 
    {
        super.onDestroy();
        // A transfer still running when the screen closes hands its answer to no dialog.
        if (taskLRShoppingCart != null)
            taskLRShoppingCart.cancel(false);
    }
    //+--------------------------------------------------------------------------------------
    //|
    //|     Gestures
    //|
    //+--------------------------------------------------------------------------------------
    public class titleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        EditText textToSet;
        ArrayList<String> values;

        public titleOnItemSelectedListener(EditText editText, ArrayList<String> values) {
            this.textToSet = editText;
            this.values = values;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            textToSet.setText(values.get(pos));
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Opens a date picker preset from the birthday text, or from today when the field is empty.
     * "24.12.1980" splits on dots into day 24, month 12 - 1 = 11 (the picker counts months from
     * zero) and year 1980. Missing parts keep the defaults of 1 January 2000.
     */
    void selectDate() {

        int year = 2000;
        int month = 0;
        int day = 1;

        if (editBirtday.getText().length() == 0) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            String strObj = editBirtday.getText().toString();
            String[] splitData = strObj.split("\\.");

            try {
                if (splitData.length > 0)
                    day = Integer.valueOf(splitData[0]);

                if (splitData.length > 1)
                    month = Integer.valueOf(splitData[1]) - 1;

                if (splitData.length > 2)
                    year = Integer.valueOf(splitData[2]);
            } catch (NumberFormatException e) {
                // An empty part (".5", "1..2") or a number too long ends the parsing; the parts
                // from there on keep their defaults.
            }
        }

        // Create a new instance of DatePickerDialog
        final DatePickerDialog.OnDateSetListener pickerListener =   new DatePickerDialog.OnDateSetListener() {

            // called when a date has been set in the dialog
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                // Adds one back to the zero-based month, so picking 24 December 1980 writes
                // "24.12.1980".
                editBirtday.setText( String.valueOf(selectedDay) + "." + String.valueOf(selectedMonth+1) + "." + String.valueOf(selectedYear) );
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this, pickerListener, year, month,day);

        dialog.setTitle("Bitte Geburtsdatum eingeben:");

        dialog.show();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Returning false leaves key events unconsumed.
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        return false;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }


    //+--------------------------------------------------------------------------------------
    //|
    //|     Actions
    //|
    //+--------------------------------------------------------------------------------------
    boolean verifyFieldsValid(int errorFrom)
    {
        boolean fieldsValid = true;

        for (int i=errorFrom; i<arrayEditFields.size(); i++)
        {
            EditText actField = arrayEditFields.get(i);

            Pattern regEx = arrayRegEx.get(i);

            String inputStr = actField.getText().toString();

            Matcher matcher = regEx.matcher(inputStr);

            // The length test makes an empty field invalid even when a pattern could match it.
            if (matcher.matches() && inputStr.length() != 0) {
                actField.setBackgroundResource(R.drawable.lr_text_round_shape_white);
            } else {

                actField.setBackgroundResource(R.drawable.lr_text_round_shape_red);

                if (errorFrom == 0) {
                    fieldsValid = false;
                } else {
                    fieldsValid = false;
                    break;
                }
            }
        }

        if (switchWiderruf.isChecked() == false || switchAcceptAGB.isChecked() == false) {
            fieldsValid = false;
        }

        return fieldsValid;
    }

    /**
     * Sets Austria to the opposite of Germany. If that changes Austria, changedAustria runs and
     * sets Germany to its current value, which changes nothing, so exactly one country stays
     * checked.
     */
    void changedGermany() {
        switchAustria.setChecked(!switchGermany.isChecked());

        showHideButton();

        // The global flag is written after the exchange, so it reflects the final state of the
        // Germany box.
        GlobalData.setting_Germany = switchGermany.isChecked();
    }

    void changedAustria() {
        switchGermany.setChecked(!switchAustria.isChecked());

        showHideButton();

        GlobalData.setting_Germany = switchGermany.isChecked();
    }

    /**
     * Central refresh run on every checkbox change and at startup. It shows the send button only
     * when verifyFieldsValid(0) passes, rebuilds the total and both cart strings, and shows either
     * the price summary or the default hint.
     */
    void showHideButton()
    {
        boolean allFieldsValid = verifyFieldsValid(0);

        if (allFieldsValid) {
            buttonEmail.setVisibility(View.VISIBLE);
        } else {
            buttonEmail.setVisibility(View.GONE);
        }

        labelInfo.setVisibility(View.VISIBLE);

        arrayShoppingCart = GlobalData.arrayShoppingCart;
        // Resets the total before buildShoppingCartHTML adds to it; without this, each refresh
        // would add the cart again.
        totalSum = 0.0F;
        shoppingCardHTML = buildShoppingCartHTML();
        // Built from the same cart as the HTML, so the summary and the order URL always describe
        // the same items.
        shoppingCardURL = buildShoppingCartURLNew();

        String strLabelText = "Warenkorb:<BR>Versand:<BR>Gesamt:";
        String strPriceText = "";

        // Shipping fee is 2.95 by default and 8.90 for Austria; the same rule is repeated in
        // buildShoppingCartHTML and must be changed in both places.
        float fee = 2.95F;
        if (switchAustria.isChecked()) {
            fee = 8.9F;
        }

        if (allFieldsValid) {
            // With a cart of 20.00 and Austria this shows 20.00, 8.90 and 28.90 euros on three
            // lines; the English locale forces a decimal point.
            strPriceText = String.format(Locale.ENGLISH, "%.2f &euro;<BR>%.2f &euro;<BR>%.2f &euro;", totalSum, fee, totalSum + fee);
            labelInfo.setGravity(Gravity.RIGHT);
            labelInfoPrice.setGravity(Gravity.RIGHT);

            labelInfo.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_GREEN));
            labelInfoPrice.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_GREEN));
            layoutBuy.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_GREEN));
            labelInfoPrice.setVisibility(View.VISIBLE);
        } else {
            strLabelText = strInfoDefault;
            labelInfo.setGravity(Gravity.CENTER);

            labelInfo.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_TEXT_BACKGROUND));
            labelInfoPrice.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_TEXT_BACKGROUND));
            layoutBuy.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_WHITE));
            labelInfoPrice.setVisibility(View.GONE);
        }

        labelInfo.setText(Html.fromHtml(strLabelText));
        labelInfoPrice.setText(Html.fromHtml(strPriceText));
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Filters each keystroke in the active field. If the new text fails the allowed-character
     * pattern, the last accepted text is restored and the cursor moves to the change position; the
     * restored text then passes the check when the watcher runs again. Typing "a" into the ZIP
     * "1234" turns it back into "1234".
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        Pattern regEx = arrayRegExValidCharacter.get(selectedTextIndex);

        String inputStr = arrayEditFields.get(selectedTextIndex).getText().toString();

        Matcher matcher = regEx.matcher(inputStr);

        if( matcher.matches() ) {
            textDataOld = inputStr;
        } else {
            arrayEditFields.get(selectedTextIndex).setText(textDataOld);
            // Places the cursor at the change position after restoring; this assumes the start
            // offset still fits the shorter restored text.
            arrayEditFields.get(selectedTextIndex).setSelection(start);
        }

        // Field colors, button visibility and the summary, as after a checkbox change.
        showHideButton();
    }

    /**
     * Reads each field's value from the defaults under "contactForm" plus its label, e.g.
     * "contactFormName". The country choice defaults to Germany. A stored "1" keeps Germany, any
     * other non-empty value selects Austria, and an empty value keeps the default.
     */
    void loadAllSettings() {

        for (int i=0; i<arrayEditFields.size(); i++) {

            String keyReadDefaults  = String.format("contactForm%s", arrayDescriptionFields.get(i));
            String readDefaults     = GlobalData.defaultsRead(keyReadDefaults);

            arrayEditFields.get(i).setText( readDefaults );
        }

        GlobalData.setting_Germany = true;

        String keyGermany = "contactFormGermany";
        String isGermanOrAustria =  GlobalData.defaultsRead(keyGermany);

        if (isGermanOrAustria.length() > 0) {
            GlobalData.setting_Germany = (isGermanOrAustria.equals("1"));
        }

        // Setting both boxes triggers their change handlers, which rerun validation and reapply
        // the exclusivity rule.
        switchGermany.setChecked( GlobalData.setting_Germany );
        switchAustria.setChecked( !GlobalData.setting_Germany );

    }

    /**
     * Saves every field under the same keys loadAllSettings reads, plus "1" or "0" for the
     * country; defaultsWrite takes the value first and the key second.
     */
    void storeAllSettings() {

        for (int i=0; i<arrayEditFields.size(); i++) {

            String keyReadDefaults  = String.format("contactForm%s", arrayDescriptionFields.get(i));
            String writeDefaults    = arrayEditFields.get(i).getText().toString();

            GlobalData.defaultsWrite(writeDefaults, keyReadDefaults);
        }

        if (switchGermany.isChecked())
            GlobalData.defaultsWrite("1", "contactFormGermany");
        else
            GlobalData.defaultsWrite("0", "contactFormGermany");
    }

    /**
     * Starts the order upload unless one is already running. The ready listener stores the server
     * answer, shows the result dialog and then clears the running flag, so a new transfer can
     * start only after the dialog is shown.
     */
    void transferShoppingCartDataToServer()
    {
        // start the transfer
        if (taskRunning == false ) {

            String URLStr = buildURLWithContactData();

            LRDbgLog.i("LRINFO", "transferShoppingCartDataToServer");

            taskLRShoppingCart = new LRTransferDataToServerTask(answerStr);

            taskLRShoppingCart.setReadyListener(new LRTransferDataToServerTask.ReadyListener() {

                @Override
                public void somethingHappened(String aNS ) {

                    answerStr = aNS;

                    dataDidLoad();

                    taskRunning = false;
                }
            });

            taskLRShoppingCart.execute(URLStr);

            // Set right after execute; the listener clears it when the answer arrives.
            taskRunning = true;
        }
    }

    /**
     * Appends "&name=value" for each field to the cached cart URL, with values URL-encoded as
     * UTF-8; e.g. ZIP 12345 adds "&plz=12345". It relies on shoppingCardURL having been built by
     * showHideButton; an encoding failure leaves that value empty.
     */
    String buildURLWithContactData()
    {
        String actStr = shoppingCardURL;
        String urlStr = "";

        for (int i=0; i<arraydataBaseName.size(); i++) {

            String keyDatabase  = arraydataBaseName.get(i);
            String theStr       = arrayEditFields.get(i).getText().toString();
            String strEncoded   = "";

            try
            {
                strEncoded = URLEncoder.encode(theStr, "UTF-8");
            }
            catch(UnsupportedEncodingException ex)
            {

            }

            String tmpStr = String.format(Locale.ENGLISH, "&%s=%s", keyDatabase, strEncoded );

            urlStr = urlStr + tmpStr;
        }

        actStr = actStr + urlStr;

        return (actStr);
    }

    /**
     * Fades in the progress bar and hides the send button while the order is being sent, blocking
     * repeated taps.
     */
    void startAnimator() {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        progBar.startAnimation(animation);
        progBar.bringToFront();
        progBar.setVisibility(View.VISIBLE);
        buttonEmail.setVisibility(View.GONE);
    }

    /**
     * Reverses startAnimator; the null check allows a call before the progress bar is looked up.
     */
    void stopAnimator() {
        if (progBar != null) {
            progBar.clearAnimation();
            progBar.setVisibility(View.GONE);
            buttonEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a transfer exists and AsyncTask reports it as finished; false before any
     * transfer was started.
     */
    boolean taskFinished()
    {
        boolean taskFinished = false;

        if (taskLRShoppingCart != null) {
            if (taskLRShoppingCart.getStatus() == AsyncTask.Status.FINISHED) {
                taskFinished = true;
            }
        }

        return (taskFinished);
    }

    /**
     * Shows the transfer result. An answer containing "QueryString" counts as success: the consent
     * boxes are cleared, so the send button stays hidden until the customer confirms again. Any
     * other answer shows the error text.
     */
    void dataDidLoad()
    {
        stopAnimator();

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String strText;

        if (answerStr.contains("QueryString")) {
            strText = alertBoxTextStr;
            switchWiderruf.setChecked(false);
            switchAcceptAGB.setChecked(false);
            // Refreshes totals and the button state after the boxes are cleared.
            showHideButton();
        }
        else
            strText = alertBoxErrorTextStr;

        alert.setPositiveButton(Html.fromHtml(alertBoxButtonOKStr), null);
        alert.setNegativeButton("", null);

        LRDialogBuilder lrDialogBuilder = new LRDialogBuilder();

        // The dialog's look is applied in two steps: the builder is prepared before create, and
        // the buttons are styled after show.
        lrDialogBuilder.setLRDialogGUI(this, alert, titleStr, strText);

        AlertDialog dialog = alert.create();
        dialog.show();

        lrDialogBuilder.setLRDialogButtonGUI(this, dialog);
    }

    /**
     * Builds an HTML table with one row per cart item that has a positive quantity, followed by
     * shipping and grand-total rows. It adds each line price to totalSum as a side effect, so
     * callers reset totalSum first. An item priced 4.50 with quantity 2 adds a row with 9.00 and
     * raises totalSum by 9.00.
     */
    String buildShoppingCartHTML()
    {
        String cardStr = "<TABLE border=\"1\">\n";

        cardStr = cardStr + "<TR align=\"right\"><TD>Artikel & Nr.</TD><TD>Option</TD><TD>Menge</TD><TD>Preis/EUR</TD></TR>\n";

        for (ProductRecord item : arrayShoppingCart)
        {
            float pPrice = item.productPrice;

            // A special price, when present, replaces the normal price for both the row and the
            // total.
            if (item.hasSpecialPrice())
                pPrice = item.productSpecialPrice;

            float cPrice = pPrice * item.productQuantity;

            totalSum += cPrice;

            String cardOptions = "";

            if (item.productOptionList.size() > 0) {

                for (OptionEntryRecord pOption: item.productOptionList) {
                    // Shows the chosen value of each option, picked by the option's selected index
                    // into its value list.
                    OptionValueRecord optVal = pOption.optionValueList.get(pOption.optionSelectedIndex);
                    cardOptions = cardOptions + String.format(Locale.ENGLISH, "(%s: %s)<BR>", pOption.optionTitleStr, optVal.optionNameStr);
                }
            }

            String tmpCardStr = String.format(Locale.ENGLISH, "<TR align=\"right\"><TD>%s<BR>(%s)</TD><TD>%s</TD><TD>%d</TD> <TD>%.2f</TD></TR>\n",
                    item.productNameStr, item.productSku, cardOptions, item.productQuantity, cPrice);

            // Zero-quantity items get no row, but their line price of zero still goes into the
            // sum.
            if (item.productQuantity > 0) {
                cardStr = cardStr + tmpCardStr;
            }
        }

        float fee = 2.95F;
        if (switchAustria.isChecked()) {
            fee = 8.9F;
        }

        cardStr = cardStr + String.format(Locale.ENGLISH, "<TR align=\"right\"><TD></TD><TD></TD><TD><B>Versand:</B></TD><TD>%.2f</TD></TR>\n", fee);
        cardStr = cardStr + String.format(Locale.ENGLISH, "<TR align=right><TD></TD><TD></TD><TD><B>Summe:</B></TD><TD><B>%.2f</B></TD></TR>\n", totalSum + fee);

        cardStr = cardStr + "</TABLE>\n\n";

        LRDbgLog.i("LRINFO", "buildShoppingCartHTML :" + cardStr);

        return ( cardStr );
    }

    /**
     * Builds the order URL from the device identifiers plus a query listing every cart item. Each
     * entry is the URL-encoded SKU, then "C<optionId>X<optionTypeId>" for each chosen option, then
     * an encoded colon and the quantity. Entries are separated by an encoded pipe. SKU "1234" with
     * option 7 of type 2 and quantity 3, followed by SKU "88" quantity 1, gives
     * "1234C7X2%3A3%7C88%3A1".
     */
    String buildShoppingCartURLNew()
    {
        String retStrURL = "";
        String strUID = GlobalData.stringUID;
        String strDeviceToken = GlobalData.stringDeviceToken;

        retStrURL = String.format(Locale.ENGLISH, LRGlobalData.URL_ORDER,
                                                    strUID, strDeviceToken);


        int index = 0;
        for (ProductRecord item : arrayShoppingCart)
        {
            String cartOption = "";
            String encoded_URLStr = "";

            try {
                encoded_URLStr = URLEncoder.encode(item.productSku, "UTF-8");
                cartOption = encoded_URLStr;
            }
            catch(UnsupportedEncodingException ex)
            {

            }

            String tmpCard;

            // Items without options become "SKU%3Aquantity".
            if (item.productOptionList.size() == 0) {
                tmpCard = String.format(Locale.ENGLISH, "%s%%3A%d", cartOption, item.productQuantity);
            } else {

                for (OptionEntryRecord pOption: item.productOptionList) {
                    OptionValueRecord optVal = pOption.optionValueList.get(pOption.optionSelectedIndex);
                    cartOption = cartOption + String.format(Locale.ENGLISH, "C%dX%d", optVal.optionId, optVal.optionTypeId);
                }

                tmpCard = cartOption + String.format(Locale.ENGLISH, "%%3A%d", item.productQuantity);
            }

            retStrURL = retStrURL + tmpCard;

            // The separator is added after every entry except the last, so the query never ends
            // with "%7C".
            if (index < (arrayShoppingCart.size() - 1)) {
                retStrURL = retStrURL + "%7C";
            }

            index++;
        }

        return ( retStrURL );
    }

    //+--------------------------------------------------------------------------
    //|
    //|         Interface elements
    //|
    //+--------------------------------------------------------------------------
    View.OnClickListener StoreSettingsListener = new View.OnClickListener() {
        public void onClick(View v) {
            storeAllSettings();
        }
    };

    /**
     * Sends the order. It shows the progress bar, builds an HTML mail body from field labels and
     * values plus the cached cart table, and prepares a mail intent. It then starts the server
     * transfer, whose answer restores the button in dataDidLoad.
     */
    View.OnClickListener sendEmail = new View.OnClickListener() {
        public void onClick(View v) {

            startAnimator();

            final Intent mailDraftIntent = new Intent(Intent.ACTION_SENDTO);

            String emailBodyStr = "<table border=\"1\"   cellpadding=\"1\" cellspacing=\"1\"  >";

            // Rows follow the field order, each pairing a label with the field's current text.
            for (int i=0; i<arrayEditFields.size(); i++) {
                EditText tmpText = arrayEditFields.get(i);
                String tmpStr = String.format("<tr><td>%s:</td><td>%s</td></tr>", arrayDescriptionFields.get(i), tmpText.getText().toString());
                emailBodyStr += tmpStr;
            }

            emailBodyStr += "</table>\n";

            // Inserts the contact table and the cart HTML cached by showHideButton.
            String strBodySend = String.format(Locale.ENGLISH, "<HTML><font color=#FF0000>Bitte senden Sie diese Bestellung ab!</FONT><BR><BR>Guten Tag,<BR>" +
                    "<BR>anbei meine Bestellung von:<BR><BR>%s<BR><BR>%s<BR>Ihre Bestellung wird innerhalb von 1...2 Werktagen bearbeitet.<BR>" +
                    "Die Ware wird bei erfolgreicher Kundenanlage per Rechnung versandt.<BR>" +
                    "<BR>F&uuml;r R&uuml;ckfragen nutzen Sie folgenden Kontakt: <BR><BR>Webshop.example<BR>info@webshop.example<BR>Musterstrasse 1<BR>12345 Musterstadt" +
                    "<BR><BR><BR>" , emailBodyStr, shoppingCardHTML );

            strBodySend = strBodySend + "</HTML>";

            mailDraftIntent.setData(Uri.fromParts("mailto", receiverStr, null));
            mailDraftIntent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
            mailDraftIntent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(strBodySend));

            mailDraftIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            transferShoppingCartDataToServer();
        }
    };

    /**
     * Opens the privacy page in the app's web view; the empty extras leave only the URL to load.
     */
    View.OnClickListener showDSE = new View.OnClickListener() {
        public void onClick(View v) {

            Intent aboutData = new Intent(LRContactFormViewController.this, LRWebViewController.class);

            aboutData.putExtra("titleStr", "Datenschutz");
            aboutData.putExtra("htmlStr", "");
            aboutData.putExtra("urlStr", "https://www.webshop.example/datenschutzbestimmungen");
            aboutData.putExtra("fileStr", "");

            startActivity(aboutData);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    };

    View.OnClickListener showAGB = new View.OnClickListener() {
        public void onClick(View v) {

            Intent aboutData = new Intent(LRContactFormViewController.this, LRWebViewController.class);

            aboutData.putExtra("titleStr", "AGB");
            aboutData.putExtra("htmlStr", "");
            aboutData.putExtra("urlStr", "https://www.webshop.example/agb");
            aboutData.putExtra("fileStr", "");

            startActivity(aboutData);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    };

    /**
     * Closes this screen and returns to the previous one.
     */
    View.OnClickListener actionGoBack = new View.OnClickListener() {
        public void onClick(View v) {

            LRContactFormViewController.this.finish();
        }
    };
}
