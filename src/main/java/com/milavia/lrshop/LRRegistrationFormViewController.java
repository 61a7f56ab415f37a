/*
 * Shows a five-field registration form (title, name, first name, email, phone) and sends its
 * contents with the country code to a registration URL. The flag, labels, hints, description and
 * dialog texts depend on the country code read from LRGlobalData, and the fields are prefilled
 * from stored settings. Four lists are matched by position: arrayEditFields, arrayLabelFields,
 * arraydataBaseName and arrayDescriptionFields. Every text change re-validates the fields, and the
 * send button is shown only while none is empty. Sending runs an LRTransferDataToServerTask whose
 * ready callback calls dataDidLoad, which shows a success or error dialog and, on success, saves
 * the field texts for the next visit.
 */
package com.milavia.lrshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDialogBuilder;
import com.milavia.lrshop.helper.LRTransferDataToServerTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

    /**
     * Registers itself as the TextWatcher of every edit field, so each keystroke goes through
     * onTextChanged and re-validates the form.
     */
    public class LRRegistrationFormViewController extends Activity  implements  View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher {

    EditText	editTitle;
    EditText 	editFirstName;
    EditText 	editName;
    EditText	editEmail;
    EditText 	editPhone;
    
    TextView    labelTitle;
    TextView    labelFirstName;
    TextView	labelName;
    TextView	labelEmail;
    TextView	labelPhone;
	TextView	textDescription;
	
    Button 		buttonEmail;

    /**
     * Position in arrayEditFields of the field last touched; it starts at 0, so onTextChanged
     * reads the first field until a touch changes it.
     */
    int			  selectedTextIndex = 0;
    /**
     * Text of the selected field, refreshed on touch and on every text change.
     */
    public String textDataOld; 

    String     	countryIDStr;
    ImageView 	imageFlag;
    LinearLayout layoutBuy;
    ProgressBar progBar;

    /**
     * Query parameter names in the order buildURLWithContactData emits them; it has one more entry
     * than arrayEditFields, and that last entry takes the country code.
     */
    ArrayList<String> arraydataBaseName;
    ArrayList<String> arrayDescriptionFields;
    ArrayList<String> arrayEditDescription;
    /**
     * Starts as an empty list, so for an unknown country code the label loop in onCreate runs zero
     * times.
     */
    ArrayList<String> arrayLabelText = new ArrayList<String>();
    
    ArrayList<EditText>	arrayEditFields;
    ArrayList<TextView>	arrayLabelFields;
    
    String titleStr;
    String alertBoxTextStr;
    String alertBoxErrorTextStr;
    String alertBoxButtonOKStr;

    /**
     * The running or last finished request; a new one is created for each send.
     */
    LRTransferDataToServerTask taskLRRegistration = null;
    /**
     * Last server response; it starts empty, and each new task is constructed with the previous
     * answer.
     */
    String answerStr = "";
    /**
     * Set right after execute and cleared in the ready callback, so a second send is ignored while
     * a request is pending.
     */
    boolean taskRunning = false;

    private GoogleAnalytics     mGaInstance;
    private Tracker             defaultGATracker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance
        mGaInstance = GoogleAnalytics.getInstance(this);
        // The tracker may be null; onResume checks for that before sending a screen view.
        defaultGATracker = LRMainActivity.getDefaultTracker();

        setContentView(R.layout.lr_registrationform_viewcontroller);
    	
		editTitle =  (EditText)findViewById(R.id.LRRegistrationForm_EditTitle);
		editFirstName =  (EditText)findViewById(R.id.LRRegistrationForm_EditFirstName);
		editName =  (EditText)findViewById(R.id.LRRegistrationForm_EditName);
		editEmail =  (EditText)findViewById(R.id.LRRegistrationForm_EditEmail);
		editPhone =  (EditText)findViewById(R.id.LRRegistrationForm_EditPhone);
		
		labelTitle = (TextView)findViewById(R.id.LRRegistrationForm_TextTitle);
		labelFirstName = (TextView)findViewById(R.id.LRRegistrationForm_TextFirstName);
		labelName = (TextView)findViewById(R.id.LRRegistrationForm_TextName);
		labelEmail = (TextView)findViewById(R.id.LRRegistrationForm_TextEMail);
		labelPhone = (TextView)findViewById(R.id.LRRegistrationForm_TextPhone);
		
		buttonEmail = (Button)findViewById(R.id.LRRegistrationForm_ButtonSend);
        buttonEmail.setBackgroundResource(R.drawable.lr_button_red_green);

        textDescription = (TextView)findViewById(R.id.LRRegistrationForm_TextInfo);
        textDescription.setGravity(Gravity.CENTER);
        // Lets a description longer than the view scroll inside the TextView.
        textDescription.setMovementMethod(new ScrollingMovementMethod());
        textDescription.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_TEXT_BACKGROUND));
		
        layoutBuy = (LinearLayout) findViewById(R.id.LRRegistrationForm_LayoutBuy);

        progBar = (ProgressBar)findViewById(R.id.LRRegistrationForm_ProgressBar);
        // Hides the progress bar and shows the send button; showHideButton at the end of onCreate
        // may hide the button again.
        stopAnimator();

        imageFlag = (ImageView) findViewById(R.id.LRRegistrationForm_ImageFlag);
        
		buttonEmail.setOnClickListener(sendRegistration);		

		arrayEditFields = new ArrayList<EditText>(); 
		arrayEditFields.add(editTitle);
		arrayEditFields.add(editName);
		arrayEditFields.add(editFirstName);
		arrayEditFields.add(editEmail);
		arrayEditFields.add(editPhone);

		arrayLabelFields = new ArrayList<TextView>(); 
		arrayLabelFields.add(labelTitle);
		arrayLabelFields.add(labelName);
		arrayLabelFields.add(labelFirstName);
		arrayLabelFields.add(labelEmail);
		arrayLabelFields.add(labelPhone);
		
		arraydataBaseName = new ArrayList<String>();
		arraydataBaseName.add("title");
		arraydataBaseName.add("firstname");
		arraydataBaseName.add("name");
		arraydataBaseName.add("email");
		arraydataBaseName.add("tele");
		arraydataBaseName.add("countrycode");

        arrayDescriptionFields = new ArrayList<String>();
        arrayDescriptionFields.add("Anrede");
        arrayDescriptionFields.add("Vorname");
        arrayDescriptionFields.add("Name");
        arrayDescriptionFields.add("Email");
        arrayDescriptionFields.add("Tel.");
                
        // Each field becomes single-line, wrap_content with 5-pixel margins, and gets this
        // activity as its TextWatcher.
        for(EditText editText : arrayEditFields){
        	editText.setSingleLine(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            editText.setLayoutParams(params);
            editText.addTextChangedListener(this);
            
            // A touch records which field is being edited, by its position in arrayEditFields, and
            // that field's current text.
            editText.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    textDataOld = ((EditText)v).getText().toString(); 
                    int i = 0;
                    for (EditText editText : arrayEditFields) {
                        if(v == editText){
                            selectedTextIndex = i;
                            break;
                        }
                        i++;
                    }
                    
                    // Returning false leaves the touch unconsumed, so the EditText still gets
                    // focus and places the cursor.
                    return false;
                }
            });
        }
        
        titleStr = "Registrierung";
        alertBoxButtonOKStr = "OK";
        alertBoxTextStr = "Ihre Anfrage wurde verschickt!";
        alertBoxErrorTextStr = "Registrierung nicht erfolgreich!";
        
		String sendButtonString = "Unterlagen anfordern";
		String textString = "Auch in xxx k&ouml;nnen Sie LR Produkte......";
		                 
		// The cast requires the application object to be an LRGlobalData; otherwise it throws
		// ClassCastException.
		countryIDStr = ((LRGlobalData) getApplicationContext()).strCountry;   

        // Flag, labels, hints, description, button text and dialog texts are chosen by country
        // code. For any other code, or none, the German defaults set above remain for titleStr,
        // the dialog texts, the button text and the description, and the labels keep the layout's
        // texts.
        if("RU".equals(countryIDStr))
        {
			imageFlag.setImageResource(R.drawable.flag_russia);

        	arrayLabelText = new ArrayList<String>();
            arrayLabelText.add("Anrede/ название:");
            arrayLabelText.add("Vorname/ имя:");
            arrayLabelText.add("Name/ название:");
            arrayLabelText.add("Email/ E-mail:");
            arrayLabelText.add("Tel./ номер телефона:");
        	
            arrayEditDescription = new ArrayList<String>();
        	arrayEditDescription.add("название");
        	arrayEditDescription.add("Первая отца паспорт имя");
        	arrayEditDescription.add("название");
            arrayEditDescription.add("E-mail");
            arrayEditDescription.add("номер телефона");
            
        	textString = "<B>LR продукции в России</B><BR>Кроме того, в России можно купить LR продукции."
			+"Для этого вам необходимо зарегистрироваться в России в ЛР."
			+"Пожалуйста, заполните эту форму. Мы пошлемэлектронной почте информацию в реестр."
        	+"<BR>"
        	+"<B>LR Produkte in Russland</B><BR>Auch in Russland k&ouml;nnen Sie LR Produkte kaufen."
        	+"Daf&uuml;r m&uuml;ssen Sie sich in Russland bei LR registrieren. "
        	+"Bitte f&uuml;llen Sie dieses Formular aus. Wir senden Ihnen per Email die Informationen zur Registrierung.";
        	
        	sendButtonString = "Отправить Регистрация";

            titleStr = "регистрация RU";
            alertBoxButtonOKStr = "хорошо (OK)";
            alertBoxTextStr = "Ваше сообщение было отправлено! <BR>(Ihre Anfrage wurde verschickt!)";
            alertBoxErrorTextStr = "Регистрация не удалась! <BR>(Registrierung nicht erfolgreich)";
        }
        else if("PL".equals(countryIDStr))
        {
        	imageFlag.setImageResource(R.drawable.flag_poland);

        	arrayLabelText = new ArrayList<String>();
            arrayLabelText.add("Anrede/ Tytuł:");
            arrayLabelText.add("Vorname/ Imię:");
            arrayLabelText.add("Name/ Nazwa:");
            arrayLabelText.add("Email/ E-mail:");
            arrayLabelText.add("Tel./ numer telefonu:");
        	
            arrayEditDescription = new ArrayList<String>();
        	arrayEditDescription.add("Tytuł");
        	arrayEditDescription.add("Imię");
        	arrayEditDescription.add("Nazwa");
            arrayEditDescription.add("E-mail");
            arrayEditDescription.add("Numer telefonu");

            textString = "<B>LR produkty w Polsce</B><BR>W Polsce mo\u017Cna kupi\u0107 produkty LR. "
        		+"W tym celu nale\u017Cy zarejestrowa\u0107 si\u0119 w Polsce w LR. "
        		+"Prosz\u0119 wype\u0142ni\u0107 ten formularz. "
        		+"Wy\u015Blemy do Ciebie e-mail z informacjami rejestracji."
        		+"<BR>"
        		+"<B>LR Produkte in Polen</B><BR>Auch in Polen k\u00f6nnen Sie LR Produkte kaufen. Daf\u00fcr m\u00fcssen Sie sich in "
        		+"Polen bei LR registrieren. Bitte f\u00fcllen Sie dieses Formular aus. "
        		+"Wir senden Ihnen per Email die Informationen zur Registrierung.";

        	sendButtonString = "Wy\u015Blij Rejestracja";

            titleStr = "регистрация PL";
            alertBoxButtonOKStr = "Dobrze (OK)";
            alertBoxTextStr = "Twoje zapytanie zostało wysłane! <BR>(Ihre Anfrage wurde verschickt!)";
            alertBoxErrorTextStr = "Rejestracja nie jest skuteczne! <BR>(Registrierung nicht erfolgreich)";
        }
        else if("CZ".equals(countryIDStr))
        {
			imageFlag.setImageResource(R.drawable.flag_czech_republic);

        	arrayLabelText = new ArrayList<String>();
            arrayLabelText.add("Anrede/ název:");
            arrayLabelText.add("Vorname/ křestní jméno:");
            arrayLabelText.add("Name/ název:");
            arrayLabelText.add("Email/ E-mail:");
            arrayLabelText.add("Tel./ telefonní číslo:");
        	
            arrayEditDescription = new ArrayList<String>();
        	arrayEditDescription.add("název");
        	arrayEditDescription.add("křestní jméno");
        	arrayEditDescription.add("název");
            arrayEditDescription.add("E-mail");
            arrayEditDescription.add("telefonní číslo");
        	
        	textString = "<B>LR produkty v Česk\u00e9 republice</B><BR>V Česk\u00e9 republice si můžete koupit LR výrobky."
        		+"Za tímto účelem je třeba se zaregistrovat v Česk\u00e9 republice na LR."
        		+"Vyplňte prosím tento formulář. Pošleme vám e-mail s registračními informacemi."
        		+"<BR>"
        		+"<B>LR Produkte in der Tschechischen Republik</B><BR>"
        		+"Auch in der Tschechischen Republik k&ouml;nnen Sie LR Produkte kaufen.Daf\u00fcr m\u00fcssen Sie sich in "
        		+"der Tschechischen Republik bei LR registrieren. Bitte f\u00fcllen Sie dieses Formular aus. "
        		+"Wir senden Ihnen per Email die Informationen zur Registrierung.";

        	sendButtonString = "Odeslat Registrace";
        	
            titleStr = "Registrace CZ";
            alertBoxButtonOKStr = "OK (OK)";
            alertBoxTextStr = "Váš požadavek byl odeslán! <BR>(Ihre Anfrage wurde verschickt!)";
            alertBoxErrorTextStr = "Registrace není úspěšná! <BR>(Registrierung nicht erfolgreich)";
        }
        
        // labels
        int i = 0;
        // For any country code other than RU, PL or CZ, arrayEditDescription is never assigned and
        // stays null, which is harmless only because arrayLabelText is then empty.
        for (String string : arrayLabelText) {
			// Labels are filled by position, so entry i of arrayLabelText goes to
			// arrayLabelFields.get(i), and entry i of arrayEditDescription is the hint of
			// arrayEditFields.get(i). Html.fromHtml lets the texts carry markup and entities.
			arrayLabelFields.get(i).setText(Html.fromHtml(string));
			arrayEditFields.get(i).setHint(arrayEditDescription.get(i));
			i++;
		}
		// Html.fromHtml turns the <B>/<BR> tags and entities such as "&ouml;" into styled text.
		textDescription.setText(Html.fromHtml(textString));
		buttonEmail.setText(sendButtonString);
	
		// Must run after the text watchers are attached: each setText fires onTextChanged, which
		// re-validates and sets button visibility.
		loadAllSettings();
        
        // Sets the button's initial state from the prefilled texts; if any stored value is empty,
        // the button starts hidden.
        showHideButton();
		
}

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
    	super.onResume();

        // Screen-view hits are sent only when the shared tracker exists.
        if (defaultGATracker != null) {
            defaultGATracker.setScreenName("LR Registration Form");
            defaultGATracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        this.setTitle("LR Shop: Registrierung");
    	// When this activity runs embedded in a parent activity, the parent's title is set too,
    	// since the parent's title is the one on screen.
    	if(this.getParent() != null){
    		this.getParent().setTitle("LR Shop: Registrierung");
    	}
    }

    @Override
	protected void onPause() {
		super.onPause();
		
	}    	   	

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    
	// Marks empty fields red; with startPos != 0 it stops at the first empty field
	boolean verifyFieldsValid(int startPos){
		EditText editTemp;
		boolean inputValid = true;
		// Walks from startPos to the last field, turning empty fields red and filled ones white.
		// With startPos 0, every field is recolored before returning. For example, with only email
		// empty, index 3 turns red, the other four turn white, and the result is false. With a
		// nonzero startPos, the walk returns false at the first empty field and leaves the later
		// fields uncolored.
		for(int i=startPos; i<arrayEditFields.size(); i++){
			editTemp = arrayEditFields.get(i);
			if(editTemp.getText().toString().length() == 0){
				inputValid = false;
				editTemp.setBackgroundResource(R.drawable.lr_text_round_shape_red);
				if(startPos != 0){
					return inputValid;
				}
			}
			else{
				editTemp.setBackgroundResource(R.drawable.lr_text_round_shape_white);
			}
		}
		return inputValid;
	}
	
	/**
	 * A hidden button uses GONE rather than INVISIBLE, so it also gives up its layout space.
	 */
	void showHideButton(){
		if(verifyFieldsValid(0)){
			buttonEmail.setVisibility(View.VISIBLE);
		}
		else{
			buttonEmail.setVisibility(View.GONE);
		}
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	
    	// Returning false leaves every key event to default handling.
    	return false;
   }

    @Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

		// Returning false lets the keyboard action run its default behavior.
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
        // Reads the field at selectedTextIndex, which is not necessarily the field whose text just
        // changed.
        textDataOld = arrayEditFields.get(selectedTextIndex).getText().toString();
        verifyFieldsValid(0);
		// The result of verifyFieldsValid(0) decides visibility the same way showHideButton does;
		// the call also recolors all five fields.
		if(verifyFieldsValid(0)){
			buttonEmail.setVisibility(View.VISIBLE);
		}
		else{
			buttonEmail.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	
	}
	
    void loadAllSettings(){
		for(int i=0; i<arrayEditFields.size(); i++){
			// The storage key is "contactForm" plus the entry at the same position in
			// arrayDescriptionFields; for example, i = 3 gives "contactFormEmail".
			String descriptionString = String.format("contactForm%s", arrayDescriptionFields.get(i));
			String defaultsString = ((LRGlobalData) getApplicationContext()).defaultsRead(descriptionString);

			EditText tempEdit = arrayEditFields.get(i);
			tempEdit.setText(defaultsString);
		}
	}
    
    void storeAllSettings(){
    	String string;
    	String subStr;
		for(int i=0; i<arrayEditFields.size(); i++){
			// Uses the same keys as loadAllSettings, so texts saved here are what the next
			// onCreate prefills.
			string = String.format("contactForm%s", arrayDescriptionFields.get(i));
			EditText tempEdit = arrayEditFields.get(i);
			// The field text is passed together with its contactForm key, once for each of the
			// five fields.
			subStr = tempEdit.getText().toString();
			((LRGlobalData) getApplicationContext()).defaultsWrite(subStr, string);
		}
	}

    View.OnClickListener StoreSettingsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// Saves the current field texts under their contactForm keys.
        	storeAllSettings();
        }
    };
    
    View.OnClickListener sendRegistration = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// Hides the send button before the request starts, so it cannot be tapped again until
        	// stopAnimator shows it.
        	startAnimator();

        	transferRegistrationDataToServer();
        }
    };
    
    void transferRegistrationDataToServer (){
        // A send during a pending request does nothing here, although startAnimator has already
        // run for it.
        if (!taskRunning)		{
    		String urlResult = buildURLWithContactData();
        	LRDbgLog.i("LRINFO", "transferRegistrationDataToServer");
    		
    		taskLRRegistration = new LRTransferDataToServerTask(answerStr);

    	    taskLRRegistration.setReadyListener(new LRTransferDataToServerTask.ReadyListener() {
    	        @Override
    			public void somethingHappened(String answerString) {
    	        	answerStr = answerString;
    	        	dataDidLoad();
    	            taskRunning = false;
    	        }
    	    });
    	    // The URL is the task's only execute argument; taskRunning is set after execute is
    	    // called.
    	    taskLRRegistration.execute(urlResult);
            taskRunning = true;
        }        
    }

	String buildURLWithContactData() {
		String subStr;
		String urlResultStr = "";
		String tempString;
		EditText tempEdit;
		
		int i = 0;
		String urlBaseStr = LRGlobalData.URL_REGISTRATION;
		
		// Builds one "&name=value" pair per entry of arraydataBaseName, so the result has six
		// pairs; for i below 5, the value is the text of arrayEditFields.get(i).
		for(i=0; i<arraydataBaseName.size(); i++){
			tempString = arraydataBaseName.get(i);
			// the last parameter is the country code, all others come from the edit fields
			if(i == arraydataBaseName.size()-1){
				// The country code is appended unencoded; if it is null, String.format writes the
				// text "null".
				subStr = countryIDStr;
			}
			else{
				tempEdit = arrayEditFields.get(i);
				subStr = tempEdit.getText().toString();
				try {
					// Spaces become "+" and non-ASCII letters become percent-encoded UTF-8 bytes;
					// for example, "Dr. Müller" becomes "Dr.+M%C3%BCller". UTF-8 is always
					// supported, so the catch branch, which would keep the raw text, is not
					// reached in practice.
					subStr = URLEncoder.encode(subStr, "UTF-8");
				} catch (UnsupportedEncodingException e) {

				}
			}
			
			urlResultStr = urlResultStr + String.format(Locale.getDefault(),"&%s=%s", tempString, subStr);
		}
		
		// The pairs are appended directly after URL_REGISTRATION, with each pair, including the
		// first, starting with "&".
		urlResultStr = urlBaseStr + urlResultStr;

		return urlResultStr;		
	}

    void startAnimator() {
        // The progress bar fades in from fully transparent to opaque over 400 ms.
        AlphaAnimation anim = new AlphaAnimation(0.0f,1.0f);
        anim.setDuration(400);
        progBar.startAnimation(anim);
        // Draws the progress bar above its sibling views in the layout.
        progBar.bringToFront();
        progBar.setVisibility(View.VISIBLE);
        buttonEmail.setVisibility(View.GONE);
    }

    void stopAnimator() {
        // If findViewById returned null for the progress bar, nothing changes here, including the
        // send button's visibility.
        if(progBar != null) {
            progBar.clearAnimation();
            progBar.setVisibility(View.GONE);
            buttonEmail.setVisibility(View.VISIBLE);
        }
    }
    
    void dataDidLoad ()
    {
        // Shows the send button again whether or not the request succeeded.
        stopAnimator ();
    	LRDbgLog.i("LRINFO", "dataDidLoad " + answerStr);

        // The error text is the default, and it is replaced only when the answer shows success.
        String textString = alertBoxErrorTextStr;
        AlertDialog.Builder builder = new AlertDialog.Builder(LRRegistrationFormViewController.this);

        // Ergebnis anpassen
        if(answerStr.contains("wird geschrieben"))
        {
        	// Success means the answer contains "wird geschrieben"; only then are the field texts
        	// saved for the next visit.
        	textString = alertBoxTextStr;
            storeAllSettings();
        }
        
        // Html.fromHtml lets the OK label use entities or markup like the other dialog texts, and
        // the null listener means a tap just closes the dialog.
        builder.setPositiveButton(Html.fromHtml(alertBoxButtonOKStr), null);
        builder.setNegativeButton("", null);
        LRDialogBuilder lrDialogBuilder = new LRDialogBuilder();
        // Passes the country-specific title and the chosen result text on to LRDialogBuilder with
        // the builder.
        lrDialogBuilder.setLRDialogGUI(this, builder, titleStr, textString);
    
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// Receives the dialog only after show(), once it has been created and displayed.
		lrDialogBuilder.setLRDialogButtonGUI(this, dialog);
    }
	
}
