/*
 * Shows one product of a category in detail: name, SKU, regular and offer price with a computed
 * discount, short description, quantity in the cart and favorite mark, above a strip of four
 * thumbnails from the same category. onCreate takes the product and category records from the
 * intent extras, wires the listeners and draws the first state. onResume starts a 250 ms timer and
 * onPause/onDestroy remove it. Each timer tick runs cyclicPictureDownloader, which retries missing
 * images, advances products in play mode and repeats scrolling while a scroll button is held.
 * scrollPos (the leftmost thumbnail's category index) is shared by the slider, the scroll buttons
 * and the thumbnail clicks. proRec is the shown product and goes back to the caller as the result,
 * while cart and favorites state lives in the application object LRGlobalData.
 */
package com.milavia.lrshop.catalog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.LRMainActivity;
import com.milavia.lrshop.LRWebViewController;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.OptionEntryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDownloadAndStoreImageTask;
import com.milavia.lrshop.impressum.LRImpressumViewController;
import com.milavia.lrshop.settings.LRSettingsViewController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LRProductDetailViewController  extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Big product picture; a click on it toggles between picture plus price and the scrolling
	 * description, or stops play mode if it is running.
	 */
	ImageView productImageView;
	/**
	 * Thumbnail slots left to right; slot i always stands for category product scrollPos + i.
	 */
	ImageView imageProduct1;
	ImageView imageProduct2;
	ImageView imageProduct3;
	ImageView imageProduct4;
	/**
	 * Favorite marker, shown only when the product's SKU is among the stored favorite IDs.
	 */
	ImageView imageFavorites;
	
	TextView  labelPrice;
	TextView  labelSpecialPrice;
	TextView  labelPercent;
	TextView  labelSku;
	TextView  labelName;
	TextView  labelDescription;
	TextView  labelAdditionalInfo;
	
	TextView  labelQuantity;
	LinearLayout layoutPrice; 
	

	/**
	 * Product currently shown. It is replaced by thumbnail clicks, by play mode and by the option
	 * view's result, and it is handed back to the caller on back.
	 */
	ProductRecord      proRec;
	/**
	 * Category whose categoryProducts list feeds the thumbnail strip, the slider range and play
	 * mode; it is not replaced after onCreate.
	 */
	CategoryRecord     catRec;
	
	WebView webView;
	WebView webProductDescription;
	
	Button buttonBack;
	
	Button buttonInfoLarge;
	Button buttonPlus;
	Button buttonMinus;
	Button buttonScrollRight;
	Button buttonScrollLeft;
	Button buttonOptions;
	Button buttonShoppingCart;
	Button buttonQuantity;
	Button buttonFavorites;

	
	ImageButton buttonPlay; 
	
	SeekBar sliderPictures;
	/**
	 * Set from the intent; when true the cart button is hidden and the SKU label also lists the
	 * chosen options.
	 */
	boolean calledFromShoppingCart = false;
	
	/**
	 * The four thumbnail views in left-to-right order; the literal 4 in the scroll bounds below
	 * matches this list's size.
	 */
	ArrayList<ImageView> arrayProductImages; 
	ArrayList<TextView>  arrayProductCnt;	
	
	/**
	 * Seconds per product in play mode: the timer ticks every 250 ms and the switch needs 4 ticks
	 * per unit, so a value of 3 gives 12 ticks, or 3000 ms.
	 */
	int  settingsProductAnimationTime = 1;
	
	/**
	 * Counts timer ticks so the main picture check runs only every 8th tick, about every 2
	 * seconds.
	 */
	int flashCnt = 0; 
	
	private GoogleAnalytics mGaInstance;
	private Tracker         defaultGATracker;
	
	/**
	 * Keeps the play interval in step with the preference. The stored value is a string, so a
	 * non-numeric value makes parseInt throw NumberFormatException; "1" is used when the key is
	 * absent.
	 */
	public void onSharedPreferenceChanged(SharedPreferences  sharedPreferences, 
			String key) 
	{
		
		if (key.equals("setting_ProductAnimationTime")) {
			settingsProductAnimationTime = Integer.parseInt(sharedPreferences.getString(key, "1"));
			LRDbgLog.i("LRINFO", "onSharedPreferenceChanged settingsProductAnimationTime = "+settingsProductAnimationTime);
			
			}	
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the shared instance of the GoogleAnalytics object.
		// This can be used in a number of ways to differentiate reported data.
		mGaInstance = GoogleAnalytics.getInstance(this);

		// The tracker may be null, so onResume checks it before sending a screen view.
		defaultGATracker = LRMainActivity.getDefaultTracker();

		setContentView(R.layout.lr_productdetail_viewcontroller);
		
		buttonPlay         = (ImageButton) findViewById(R.id.LRProductDetail_ImageButtonPlay);

		buttonOptions      = (Button) findViewById(R.id.LRProductDetail_ButtonOptions);
		
		buttonInfoLarge    = (Button) findViewById(R.id.LRProductDetail_ButtonInfoLarge);
		
		buttonScrollRight  = (Button) findViewById(R.id.LRProductDetail_ButtonScrollRight);
		buttonFavorites  = (Button) findViewById(R.id.LRProductDetail_ButtonFavorites);
		
		buttonMinus        = (Button) findViewById(R.id.LRProductDetail_ButtonMinus);
		buttonPlus         = (Button) findViewById(R.id.LRProductDetail_ButtonPlus);
		buttonScrollLeft   = (Button) findViewById(R.id.LRProductDetail_ButtonScrollLeft);
		
		buttonShoppingCart = (Button) findViewById(R.id.LRProductDetail_ButtonShoppingCart);
		// Cart and back buttons start with the gray gradient background; the other buttons get the
		// green one further down.
		buttonShoppingCart.setBackgroundResource(R.drawable.lt_button_default_gray_gradient);
		
		buttonBack 		   = (Button) findViewById(R.id.LRProductDetail_ButtonBack);
		buttonBack.setBackgroundResource(R.drawable.lt_button_default_gray_gradient);
		

		// Click handlers are attached here, while the touch handlers below only track press state
		// or swap backgrounds.
		buttonBack.setOnClickListener(actionGoBack);
		
		buttonPlay.setOnClickListener(actionButtonPlay);

		buttonOptions.setOnClickListener(optionListener);

		buttonInfoLarge.setOnClickListener(changeProductdetail);
		buttonShoppingCart.setOnClickListener(changeShoppingCart);
		
		buttonFavorites.setOnClickListener(actionAddFavorites);

		//connect minus or plus button to a listener
		buttonMinus.setOnClickListener(actionShoppingCartMinus);				
		buttonPlus.setOnClickListener(actionShoppingCartPlus);
		
        buttonScrollLeft.setOnClickListener(actionScrollLeft);  
        buttonScrollLeft.setBackgroundResource(R.drawable.lr_btn_default_holo_light_green);

        // Tracks whether the left button is held: the timer scrolls one step per tick while
        // pressedScrollLeft is true. Returning false lets the click listener still run on release,
        // so a short tap scrolls exactly one step.
        buttonScrollLeft.setOnTouchListener(new OnTouchListener() {
            
       	//Action for left button touch        	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					pressedScrollLeft = true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					pressedScrollLeft = false;
				}
				return false;
			}
		}); 
        
        
        buttonScrollRight.setBackgroundResource(R.drawable.lr_btn_default_holo_light_green);
        buttonScrollRight.setOnClickListener(actionScrollRight);  
        buttonScrollRight.setOnTouchListener(new OnTouchListener() {
            
        	//Action for right button touch        	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Same press tracking for the right button; pressedScrollRight drives repeated
				// scrolling in cyclicPictureDownloader.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					pressedScrollRight = true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					pressedScrollRight = false;
				}
				return false;
			}
		}); 

        buttonOptions.setBackgroundResource(R.drawable.lr_btn_default_holo_light_green);
        buttonPlay.setBackgroundResource(R.drawable.lr_btn_default_holo_light_green);

		//connect minus or plus button to a listener
		buttonMinus.setOnTouchListener(new OnTouchListener() {

			/* Action for minus button touch */
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// v is the minus button itself, so the lookup finds the same view. Green while
				// pressed, grey on release; false is returned so actionShoppingCartMinus still
				// runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
										
					v.findViewById(R.id.LRProductDetail_ButtonMinus).setBackgroundResource(R.drawable.baskets_green_minus);	
										
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					v.findViewById(R.id.LRProductDetail_ButtonMinus).setBackgroundResource(R.drawable.basket_grey_minus);
										
				}

				return false;
			}
		});

		buttonPlus.setOnTouchListener(new OnTouchListener() {

			/* Action for plus button touch */
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Same press feedback for the plus button; returning false keeps
				// actionShoppingCartPlus firing on release.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					v.findViewById(R.id.LRProductDetail_ButtonPlus).setBackgroundResource(R.drawable.baskets_green_plus);	
								
					
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
				
					v.findViewById(R.id.LRProductDetail_ButtonPlus).setBackgroundResource(R.drawable.basket_grey_plus);
				
				}

				return false;
			}
		});

											
		productImageView = (ImageView) findViewById(R.id.LRProductDetail_ImageProduct);
		imageProduct1	 = (ImageView) findViewById(R.id.LRProductDetail_ImageProduct1);
		imageProduct2	 = (ImageView) findViewById(R.id.LRProductDetail_ImageProduct2);
		imageProduct3	 = (ImageView) findViewById(R.id.LRProductDetail_ImageProduct3);
		imageProduct4	 = (ImageView) findViewById(R.id.LRProductDetail_ImageProduct4);
		
		imageFavorites	 = (ImageView) findViewById(R.id.LRProductDetail_ImageFavorites);
		
				
		// The big picture, the description and the info button all share changeProductdetail.
		productImageView.setOnClickListener(changeProductdetail);
		
		imageProduct1.setOnClickListener(actionButtonImage1);
		imageProduct2.setOnClickListener(actionButtonImage2);
		imageProduct3.setOnClickListener(actionButtonImage3);
		imageProduct4.setOnClickListener(actionButtonImage4);
		
		labelPrice         = (TextView) findViewById(R.id.LRProductDetail_TextviewPrice);
		labelSpecialPrice  = (TextView) findViewById(R.id.LRProductDetail_TextviewSpecialPrice);
		labelPercent  	   = (TextView) findViewById(R.id.LRProductDetail_TextviewPercent);
		labelName          = (TextView) findViewById(R.id.LRProductDetail_TextviewName);
		labelSku           = (TextView) findViewById(R.id.LRProductDetail_TextviewSku);
		labelDescription   = (TextView) findViewById(R.id.LRProductDetail_TextviewDescription);
		labelAdditionalInfo   = (TextView) findViewById(R.id.LRProductDetail_TextviewAdditionalInfo);
		
		// The picture view is shown first; changeProductdetailGUI toggles this against the picture
		// and price layout.
		labelDescription.setVisibility(View.GONE);
		
		labelQuantity      = (TextView) findViewById(R.id.LRProductDetail_TextViewNr);
		
		labelQuantity.setTextColor(getResources().getColor(R.color.LR_COLOR_RED));

		labelQuantity.setBackgroundResource(R.drawable.lr_text_round_shape_white);
		
		// Tapping the quantity badge leaves for the cart, just like the cart button.
		labelQuantity.setOnClickListener(changeShoppingCart);
		
		labelDescription.setOnClickListener(changeProductdetail);
		// The movement method lets a long description scroll inside its TextView, and disabling
		// fading keeps the scrollbar visible as a hint.
		labelDescription.setMovementMethod(new ScrollingMovementMethod());
		labelDescription.setScrollbarFadingEnabled(false);
				
		labelAdditionalInfo.setOnClickListener(showShipping);
				
		layoutPrice       = (LinearLayout) findViewById(R.id.LRProductDetail_LayoutPrice);

		sliderPictures = (SeekBar) findViewById(R.id.LRProductDetail_Slider_Product);

		// The extras must hold "productrecord" and "categoryrecord"; getExtras() returns null on
		// an intent without extras, and the calls below would then throw.
		Intent intent = getIntent();

		//get product record from intent
		proRec = (ProductRecord) intent.getExtras().getSerializable("productrecord");
		catRec = (CategoryRecord) intent.getExtras().getSerializable("categoryrecord");
		calledFromShoppingCart = intent.getExtras().getBoolean("calledFromShoppingCart", false);
		
		// scrollPos and showPos start at the first product; scrollPosOld uses -1 for no previous
		// position.
		scrollPos    = 0;
		scrollPosOld = -1;
		showPos      = 0;
		
		pressedScrollRight = false;
		// Neither scroll button counts as held at start. The slider max set next is size - 4, the
		// largest scrollPos that still fills all four slots: 15 products give max 11, showing
		// indices 11 to 14.
		pressedScrollLeft  = false;
		
		//get the number of product in the category
		sliderPictures.setMax(catRec.categoryProducts.size()-4);

		//init the slider to the first product
		sliderPictures.setProgress(0);
	
		//default play mode is not active
		playOn      = false;
		// Ticks counted toward the next automatic product switch; reset on every switch and on
		// resume.
		animateCnt  = 0;
		
		//generate the arraylist of images which will be updated by the scroll mechanism
		arrayProductImages = new ArrayList<ImageView>();
				
		arrayProductImages.add(imageProduct1);
		arrayProductImages.add(imageProduct2);
		arrayProductImages.add(imageProduct3);
		arrayProductImages.add(imageProduct4);
		
		// When opened from the cart, the cart button would only lead back there, so it is hidden.
		if (calledFromShoppingCart == true) {
			
			buttonShoppingCart.setVisibility(View.INVISIBLE);
			
		}
	
		 // The thumbnails are drawn before the button visibility and product views. timerHandler
		 // is created here, before onResume first uses it.
		 updateProductList();  // update the product list displayed in the horizontal scroll view
	
		 scrollbuttonShowHide();  
		
		 updateGUI();  // update UI interface according to data from product
		 		
		 //create a new handler for the timer 
		 timerHandler = new Handler();

		 //set the listener for the slider of the horiz. view
		 sliderPictures.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

         	@Override
             public void onProgressChanged(SeekBar seekBar, int progress,
                     boolean fromUser) {
         		
         		// A one-step slider move reuses the shifting incremental redraw, which makes the
         		// step. fromUser is ignored, so setProgress calls made by the scroll methods also
         		// land here; by then scrollPos already equals progress and none of the branches act.
         		if (scrollPos+1 == progress)
         		{
         		  scrollIncrement(false);
         		  // showPos follows the slider so play mode continues from the new leftmost
         		  // thumbnail.
         		  showPos = scrollPos;
         		  
         		}
         		else
         		{	
             		if (scrollPos-1 == progress)
             		{
             		  scrollDecrement(false);
             		  showPos = scrollPos;
             		}
             		else
             		{	
						// Any larger jump redraws all four thumbnails from the new position and
						// refreshes the button visibility.
						if (scrollPos != progress) {

							scrollPos = progress;
							showPos = scrollPos;
							scrollbuttonShowHide();
							 
							updateProductList();
 
						}
         			}	 
         		}	
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

	} // onCreate


	/**
	 * Override onStart
	 */
	public void onStart()
	{
		super.onStart();
		
	}


	/**
	 * Override onResume
	 */
	public void onResume()
	{
		super.onResume();

		// Sends one screen view per resume, named after the shown product; it is skipped when no
		// tracker is available.
		if (defaultGATracker != null) {

			String screenName = "LR Product: "+proRec.productNameStr;
			defaultGATracker.setScreenName(screenName);
			defaultGATracker.send(new HitBuilders.ScreenViewBuilder().build());
			
		}

		setTitle("LR Shop: Produktansicht");
		
		// When this activity is hosted inside a parent activity, the parent's title is set too,
		// because that is the one on display.
		if (getParent() != null) {
			
			getParent().setTitle("LR Shop: Produktansicht");
			
		}   
		
		
		// The application context must be an LRGlobalData, or this cast throws ClassCastException.
		LRGlobalData appAreaGlobalData = (LRGlobalData) getApplicationContext();
		
		// Resetting makes play mode wait a full interval after returning to the screen.
		animateCnt  = 0; //used by timer to stop picture switching 
		
		// The interval is re-read from global data on every resume, so a change made in the
		// settings screen applies here.
		settingsProductAnimationTime = appAreaGlobalData.setting_ProductAnimationTime; 
		
		// Starts the tick loop. onPause removes it, so each resume leaves exactly one pending
		// callback and the loop runs only while visible.
		timerHandler.postDelayed(timerRunnable, UPDATE_RATE);

	}

	/**
	 * Override onPause
	 */
	@Override 
	protected void onPause() { 

		super.onPause();
		
		timerHandler.removeCallbacks(timerRunnable);

	}

	/**
	 * Override onDestroy
	 */
	public void onDestroy()
	{
		super.onDestroy();

		timerHandler.removeCallbacks(timerRunnable);

	}
	
	
	/**
	 * Override onBackPressed
	 */
	public void onBackPressed() {

	
		// Returns the possibly changed proRec (quantity, options, or another product picked in the
		// strip) with RESULT_OK, the same as the on-screen back button.
		Intent intent = getIntent();

		//store product record in intent
		intent.putExtra("productrecord", proRec);
		
        setResult(RESULT_OK, intent);
		
        finish();


	}

	/**
	 * Override onCreateOptionsMenu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.lr_main_menu, menu);

		return true;
	} // onCreateOptionsMenu


	/**
	 * Action for top menu key 
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// Both menu entries open their screens on top of this one; unknown items go to the
		// superclass.
		case R.id.HKMenu_Impressum:

			startActivity(new Intent(this.getBaseContext(), 
					LRImpressumViewController.class));

			return true;

		case R.id.HKMenu_Settings:
		
			startActivity(new Intent(this.getBaseContext(), LRSettingsViewController.class));
			
			return true;

		default:
		
			return super.onOptionsItemSelected(item);
			
		} //switch

	} // onOptionsItemSelected


	
	/**
	 * Redraws every product-dependent view from proRec and the global cart and favorites data. It
	 * runs at start, after the option view returns, on thumbnail clicks, on each play step and on
	 * image retries, so it must also undo styling left by the previous product.
	 */
	void updateGUI()
	{
		LRGlobalData appAreaGlobalData = (LRGlobalData) getApplicationContext();

		// get the quantity of the product which is already used in the shopping cart
		int productQuantity = appAreaGlobalData.getNrOfSKUsInShoppingChart(proRec);

		if (productQuantity == 0) {
			
			productQuantity = 0;
			
		}

		// update the quantity of the product in the product record
		proRec.productQuantity = productQuantity;

		// White text on green identifies the name bar; colors come from resources.
		labelName.setText(proRec.productNameStr);
		labelName.setTextColor(getResources().getColor(R.color.LR_COLOR_WHITE));
		labelName.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_GREEN));
		
		String skuStr = "Artikel: "+proRec.productSku;
		
		//add the option info, if we have selected options in the option view
		if ((calledFromShoppingCart == true)&&(proRec.hasAllOptionsSelected()&&proRec.productOptionList.size() > 0)) {

			// The option text is added only when opened from the cart with all options chosen and
			// at least one option present. Each option adds the chosen value's name, or "?" when
			// its index is negative or it is not marked set: values "M" and "Blau" give "
			// Option(en): M Blau ".
			String optionStr = " Option(en): ";

			for (OptionEntryRecord optEntRec : proRec.productOptionList) {

				if ((optEntRec.optionSelectedIndex >= 0)&&(optEntRec.optionsAlreadySet == true)) {

					optionStr += optEntRec.optionValueList.get(optEntRec.optionSelectedIndex).optionNameStr+" ";

				} else {

					optionStr += "? ";  
					
				} //else

			} //for

			skuStr += optionStr;  
			
		} //if

		labelSku.setText(skuStr);

		// An empty short description shows "?"; otherwise the text is wrapped in an HTML body so
		// Html.fromHtml renders its markup.
		String descriptionStr = "?";

		if (proRec.productShortDescrStr.length() > 0){
			
			descriptionStr = String.format(Locale.getDefault(), 
					                       "<HTMl><BODY> %s</BODY></HTML>", 
					                       proRec.productShortDescrStr);
			
		} 

		labelDescription.setText(Html.fromHtml(descriptionStr));		

		// update the price labels of the product
		labelPrice.setText("Aktueller Preis");
		// Clearing the strike-through flag removes a strike-through left from a previous product
		// that had an offer.
		labelPrice.setTextColor(getResources().getColor(R.color.LR_COLOR_GREEN));
		labelPrice.setPaintFlags(labelPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);	
		
		// Two decimals in the device locale, and Html.fromHtml turns the entity into the euro
		// sign: 12.5 shows as "12,50 €" in a German locale and "12.50 €" in an English one.
		String priceStr = String.format(Locale.getDefault(), "%.2f &euro;", proRec.productPrice);

		labelSpecialPrice.setText(Html.fromHtml(priceStr));
		labelSpecialPrice.setTextColor(getResources().getColor(R.color.LR_COLOR_GREEN));
		
		labelPercent.setVisibility(View.INVISIBLE);

		if (proRec.hasSpecialPrice()) {

			// The offer layout is used only when the special price is really lower. The regular
			// price then moves to the grey struck-through label, and the discount is (price -
			// special) / price * 100 rounded to whole percent: 20.00 and 15.00 give "25%".
			if (proRec.productPrice > proRec.productSpecialPrice) {
		
				labelPrice.setTextColor(getResources().getColor(R.color.LR_COLOR_LIGHT_GRAY));	
				labelPrice.setText(Html.fromHtml(priceStr));
				labelPrice.setPaintFlags(labelPrice.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
				
				String specialPriseStr = String.format(Locale.getDefault(), "Angebot\n%.2f &euro;", 
						                              proRec.productSpecialPrice);
				
				labelSpecialPrice.setText(Html.fromHtml(specialPriseStr));
				labelPercent.setVisibility(View.VISIBLE);
				labelPercent.setTextColor(getResources().getColor(R.color.LR_COLOR_WHITE));
				
				String percentStr = String.format(Locale.getDefault(), "%.0f%%", 
                                ((proRec.productPrice-proRec.productSpecialPrice)/proRec.productPrice)*100);
				
				labelPercent.setText(percentStr);

			} //if (proRec.productPrice > proRec.productSpecialPrice)

		}

		labelSpecialPrice.setTextColor(getResources().getColor(R.color.LR_COLOR_GREEN));

		labelQuantity.setTextColor(getResources().getColor(R.color.LR_COLOR_RED));
		updateQuantity();

		// Uses the cached mini image if one exists. Otherwise the logo is shown as a placeholder
		// and a download task is started; mainPictureLoaded = false makes the timer call updateGUI
		// every 8 ticks until the image can be read.
		Drawable tmpImage = loadImageFromUserDefaults(proRec.productSku);

		if (tmpImage != null) {

			productImageView.setImageDrawable(tmpImage);
			productImageView.setTag("lr_" + proRec.productSku + LRGlobalData.IMAGE_FILE_EXTENTION);

			mainPictureLoaded = true;

		} else {

			productImageView.setImageResource(R.drawable.logo_lr);			

			if (proRec.productPicURLStr.length() > 0) {

				new LRDownloadAndStoreImageTask(productImageView, 
						proRec.productSku, getApplicationContext()).execute(proRec.productPicURLStr);

			}

			mainPictureLoaded = false;
			
		}
			
		
		// -1 means the SKU is not among the stored favorites.
		if (appAreaGlobalData.getIsInStoredFavoritesIDs(proRec.productSku) == -1) {
			
			imageFavorites.setVisibility(View.GONE);
		
		} else {
			
			imageFavorites.setVisibility(View.VISIBLE);
			
		}

		// The options button only appears for products that have options; INVISIBLE keeps its
		// space in the layout.
		if (proRec.productOptionList.size() == 0) {
			
			buttonOptions.setVisibility(View.INVISIBLE);
			
		} else {
			
			buttonOptions.setVisibility(View.VISIBLE);
			
		}
		
		
		labelAdditionalInfo.setTextColor(Color.LTGRAY);
		
		// The info text comes from the record; a tap on this label opens the shipping page.
		String infoStr = proRec.getAdditionalInfoString();
			
		labelAdditionalInfo.setText(infoStr);
		

	} //updateGUI


	
	/**
	 * Update the product images in the horizontal scrool view
	 */
	void updateProductList() {

		// Redraws all four slots from scrollPos, using the cached image or the logo. A slot past
		// the end of the list is not touched and keeps whatever it showed before.
		for (int index = 0; index < arrayProductImages.size(); index++)	{

			if (scrollPos + index < catRec.categoryProducts.size()) {

				ProductRecord productRecord = catRec.categoryProducts.get(scrollPos + index);

				ImageView imageView =  arrayProductImages.get(index);
				
				Drawable tmpImage = loadImageFromUserDefaults(productRecord.productSku);

				if (tmpImage != null) 
				{
					imageView.setImageDrawable(tmpImage);
					imageView.setTag("lr_" + productRecord.productSku + LRGlobalData.IMAGE_FILE_EXTENTION);
				}
				else
				{
					imageView.setImageResource(R.drawable.logo_lr);
				}

			}


		} //for

	} //updateProductList

	
	/**
	 * Update the product images in the horizontal scrool view
	 */
	void updateProductListIncrement(boolean updateSlider) {

		// Each slot takes its right neighbour's drawable, so only the new rightmost slot is read
		// from file. This must run after scrollPos was incremented: with 10 products and scrollPos
		// now 6, slot 3 loads index 9, and scrollIncrement's bound keeps scrollPos + 3 inside the
		// list.
		for (int index = 0; index < arrayProductImages.size()-1; index++)	{

		   //shift the images into the direction of left
		   arrayProductImages.get(index).setImageDrawable(arrayProductImages.get(index+1).getDrawable());	    
			
		} //for

		
		//add a new product at the rightmost position
		int index = arrayProductImages.size()-1;
		
		//get a reference for the new product from the catagory record
		ProductRecord productRecord = catRec.categoryProducts.get(scrollPos + index);
		
		// and use the new product to add an image at the rightmost position
		ImageView imageView =  arrayProductImages.get(index);
		
		Drawable tmpImage = loadImageFromUserDefaults(productRecord.productSku);

		if (tmpImage != null) 
		{
			imageView.setImageDrawable(tmpImage);
			imageView.setTag("lr_" + productRecord.productSku + LRGlobalData.IMAGE_FILE_EXTENTION);
		}
		else
		{
			imageView.setImageResource(R.drawable.logo_lr);
		}
		
		// The slider passes false when it triggered the scroll itself, so it is not set to the
		// value it already has.
		if (updateSlider == true){
			sliderPictures.setProgress(scrollPos);
		}

	} //updateProductListIncrement

	
	/**
	 * Update the product images in the horizontal scrool view after decrement
	 */
	void updateProductListDecrement(boolean updateSlider) {

		// Walks from the right end (slot 3 takes 2, then 2 takes 1, then 1 takes 0), so every
		// drawable is copied before it is overwritten; slot 0 is then loaded for the new
		// scrollPos.
		for (int index = 0; index < arrayProductImages.size()-1; index++)	{

		   //shift the images into the direction of right
		   arrayProductImages.get(arrayProductImages.size()-index-1).
		       setImageDrawable(arrayProductImages.get(arrayProductImages.size()-index-2).
		    		   getDrawable());	    
			
		} //for

		
		//add a new product at the leftmost position
		
		//get a reference for the new product from the catagory record
		ProductRecord productRecord = catRec.categoryProducts.get(scrollPos);
		
		// and use the new product to add an image at the leftmost position
		ImageView imageView =  arrayProductImages.get(0);
		
		Drawable tmpImage = loadImageFromUserDefaults(productRecord.productSku);

		if (tmpImage != null) 
		{
			imageView.setImageDrawable(tmpImage);
			imageView.setTag("lr_" + productRecord.productSku + LRGlobalData.IMAGE_FILE_EXTENTION);
		}
		else
		{
			imageView.setImageResource(R.drawable.logo_lr);
		}
		
		if (updateSlider == true){
			sliderPictures.setProgress(scrollPos);
		}

	} //updateProductListDecrement
	

	/**
	 * Show and Hide buttons for scroll left and scroll right, if the full list of 
	 * products has been scrolled.
	 */
	void scrollbuttonShowHide() {
		
		// Left is hidden at the first position or when all products fit in four slots. Right is
		// hidden once the last product is visible: with 10 products and scrollPos 6, 6 + 4 >= 10
		// hides it.
		if ((scrollPos == 0)||(catRec.categoryProducts.size() <= 4)){
			
			buttonScrollLeft.setVisibility(View.INVISIBLE);
		
		} else {
			
			buttonScrollLeft.setVisibility(View.VISIBLE);
			
		}
		
		if ((catRec.categoryProducts.size() <= 4)||(scrollPos+4 >= catRec.categoryProducts.size())){
			
			buttonScrollRight.setVisibility(View.INVISIBLE);
			
		} else {
			
			buttonScrollRight.setVisibility(View.VISIBLE);
			
		}
		
		
		// The slider only appears for 12 or more products, while play mode needs more than four.
		if (catRec.categoryProducts.size() < 12) {
			
			sliderPictures.setVisibility(View.INVISIBLE);
						
		} else {
		
			sliderPictures.setVisibility(View.VISIBLE);
			
		}

		if (catRec.categoryProducts.size() <= 4) {
			
			buttonPlay.setVisibility(View.INVISIBLE);
			
		} else {
		
			buttonPlay.setVisibility(View.VISIBLE);
			
		}
		
	} //scrollbuttonShowHide
	

	/**
	 * Increment the horizontal scroll position for the product selection. 
	 * Also calls update
	 */
	void scrollIncrement(boolean updateSlider) {

		// Keeps scrollPos within 0 to size - 4. At the end nothing scrolls, but the button
		// visibility is still refreshed.
		if ((catRec.categoryProducts.size() > 4) && 
			 (scrollPos < catRec.categoryProducts.size()-4)) {

			scrollPos ++;
			updateProductListIncrement(updateSlider);
			

		} 
		
		scrollbuttonShowHide();
		
	} //scrollIncrement
		

	/**
	 * Decrement the horizontal scroll position for the product selection.
	 * Also calls update.
	 */
	void scrollDecrement(boolean updateSlider) {
		
		// Stops at 0; the leftmost slot is then reloaded for the new scrollPos by
		// updateProductListDecrement.
		if (scrollPos > 0) {

			scrollPos --;
			updateProductListDecrement(updateSlider);
			
			
		} 	
	
		scrollbuttonShowHide();
		
	} //scrollDecrement
	
	

	/**
	 * Switch the details view from big picture to product description.
	 */
	void changeProductdetailGUI()
	{

		// GONE description means the picture view is on, so this swaps the picture and price block
		// with the description, and back on the next call.
		if (labelDescription.getVisibility() == View.GONE) {
			
			//show the product description
			
			productImageView.setVisibility(View.GONE);
			layoutPrice.setVisibility(View.GONE);
			labelDescription.setVisibility(View.VISIBLE);
			
		} else {

			//show the big product picture
			
			productImageView.setVisibility(View.VISIBLE);
			layoutPrice.setVisibility(View.VISIBLE);
			labelDescription.setVisibility(View.GONE);
			
		}  
		
	} //changeProductdetailGUI


	
	/**
	 * Start or stop the 'animation' of the product screen. Starts a loop switching through
	 * the various products of the selected category. Changes the picture of 'run' button.
	 */
	void actionButtonPlayGUI(){
		
		// Only flips the mode and its icon; the timer does the product switching while playOn is
		// true.
		playOn = !playOn;
		
		if (playOn) {

			//playOn
			buttonPlay.setImageBitmap(BitmapFactory.decodeResource( 
		  			 getResources(), R.drawable.stop_button_large));
		  			
		} else {

			//stopOn
			buttonPlay.setImageBitmap(BitmapFactory.decodeResource( 
		  			 getResources(), R.drawable.play_button_large));
		  		
		}	
		
	} //actionButtonPlayGUI


	/**
	 * Update the label showing the quantity of the product in the shopping cart.
	 */
	void updateQuantity() {
		
		// Shows the quantity the caller last stored in proRec, which always comes from the cart
		// count.
		labelQuantity.setText(""+proRec.productQuantity);
		
	} //updateQuantity
		

	
	/**
	 * Change to shopping cart view. Store an enabler in the global data area, which
	 * helps to switch view in the main tab view.
	 */
	void changeToShoppingCart(){
	
		// Sets the changeToShoppingCart flag in global data and finishes without setting a result,
		// unlike changeBack.
		LRGlobalData appAreaGlobalData = (LRGlobalData) getApplicationContext();
				
		appAreaGlobalData.changeToShoppingCart = true;
		
		finish();

		
	}

	
	/**
	 * Go back to status at the beginning.
	 */
	void changeBack(){
	
		// Same result handling as the system back key: proRec goes back with RESULT_OK.
		Intent intent = getIntent();

		//store product record in intent
		intent.putExtra("productrecord", proRec);

		setResult(RESULT_OK, intent);

		finish();

		
	}

	
	/**
	 * switch to option view for the displayed product
	 */
	void changeToOptionView() {

		// Request code 1 is matched in onActivityResult; the option view receives proRec as an
		// extra and returns its record under the same key.
		Intent i = new Intent(this, LROptionViewController.class);

		i.putExtra("productrecord", proRec);

		startActivityForResult(i,1);

		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	
	}
	
	/**
	 * Override method for collection the return values from an activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only a RESULT_OK from the option view replaces proRec and redraws; a cancel keeps the
		// current product unchanged.
		if (requestCode == 1) {   //from option controller
			
			if(resultCode == RESULT_OK) {      

		
				//get product record from intent
				proRec = (ProductRecord) intent.getSerializableExtra("productrecord");

				updateGUI();
								

			}
		} //if

	} //onActivityResult
	

	
	/**
	 * Runs once per 250 ms tick in four steps: a periodic main picture retry, play mode advance,
	 * repeat scrolling for a held button, then a retry of missing thumbnail files for the visible
	 * window.
	 */
	void cyclicPictureDownloader()
	{
		// Every 8 ticks (about 2 s), the whole view is redrawn while the main picture has not yet
		// been read from cache, which picks up a finished download.
		if (flashCnt >= 8) {

			flashCnt = 0;

			if (mainPictureLoaded == false) {

				updateGUI();  // update UI interface according to data from product

			}	

		}	

		flashCnt++;


		//switch automatically to the next product
		if (playOn) {

			animateCnt++;

			// With settingsProductAnimationTime 2, a switch happens after 8 ticks, i.e. 2 seconds.
			if (animateCnt >= 4*settingsProductAnimationTime) {

				// Play mode forces the picture view before showing the next product.
				productImageView.setVisibility(View.VISIBLE);
				labelDescription.setVisibility(View.GONE);
				
				animateCnt = 0;
				
				// The strip scrolls one step, but only until the last four are visible.
				scrollIncrement(true);
				
								
				// showPos stops at the last product, so at the end play keeps redrawing that
				// product.
				if (showPos < (catRec.categoryProducts.size()-1))
				{
					showPos++;
					
				}
				
				proRec = catRec.categoryProducts.get(showPos);
			
							
				updateGUI();

			}

		}
		
		
		// Right has priority if both flags are set. Holding a button scrolls one step per tick,
		// four products per second.
		if(pressedScrollRight == true){
			
			scrollIncrement(true);
			
		} else {
		
			if (pressedScrollLeft == true){
			
			scrollDecrement(true);
			
			}
		}
		
		
		// Each product's productLoadCnt lives on the shared record, so a product is checked at
		// most 20 times in total, even across scrolling.
		for (int index = 0; index < arrayProductImages.size(); index++)	{
			
			ImageView imageView = null;

			if (scrollPos + index < catRec.categoryProducts.size()) {

				ProductRecord productRecord = catRec.categoryProducts.get(scrollPos + index);

				if (index < arrayProductImages.size())
				{	
					imageView =  arrayProductImages.get(index);
				}				

				if (productRecord.productLoadCnt < 20){

					productRecord.productLoadCnt++;

					// Work is done only while the cached file is missing: the slot gets the
					// placeholder and a new download task is started for it.
					if (fileAvaiableInUserDefaults(productRecord.productSku) == false){

						Drawable tmpImage = loadImageFromUserDefaults(productRecord.productSku);

						if (tmpImage != null) 
						{
							if (imageView != null) {imageView.setImageDrawable(tmpImage);}
						}
						else
						{
							if (imageView != null) {imageView.setImageResource(R.drawable.logo_lr);}

							if (productRecord.productPicURLStr.length() > 0) {

								// The task receives the slot view that matches index, so the
								// finished image lands in the right thumbnail.
								if (index == 0) {
									new LRDownloadAndStoreImageTask(arrayProductImages.get(0), 
											                        productRecord.productSku, 
																	getApplicationContext()).execute(
																			productRecord.productPicURLStr);
								}
							
								if (index == 1) {
									new LRDownloadAndStoreImageTask(arrayProductImages.get(1), 
											                        productRecord.productSku, 
											                        getApplicationContext()).execute(
											                        		productRecord.productPicURLStr);
								}
								
								if (index == 2) {
									new LRDownloadAndStoreImageTask(arrayProductImages.get(2), 
											                        productRecord.productSku, 
											                        getApplicationContext()).execute(
											                        		productRecord.productPicURLStr);
								}
								
								if (index == 3) {
									new LRDownloadAndStoreImageTask(arrayProductImages.get(3), 
											                        productRecord.productSku, 
											                        getApplicationContext()).execute(
											                        		productRecord.productPicURLStr);
								}


							}

						}
					}	
				}	

			}	

		}
		
		scrollPosOld = scrollPos;
		
	}
	
	
	/**
	 * Tick period in milliseconds, used both for the first post in onResume and for each repost.
	 */
	final int UPDATE_RATE = 250;
	int       timerCnt = 0;
	Handler timerHandler;

	/**
	 * The runnable reposts itself after each run, so the loop only ends when onPause or onDestroy
	 * removes it from timerHandler.
	 */
	private final Runnable timerRunnable = new Runnable() {
		public void run() {

			cyclicPictureDownloader();

			timerCnt++;

			//perform every 250 milliseconds
			timerHandler.postDelayed(this, UPDATE_RATE);
		}
	};


	/**
	 * Reads "lr_" + SKU + "_mini.png" from the app's internal files and decodes it. It returns
	 * null when the file does not exist, which callers treat as show the logo placeholder.
	 */
	Drawable loadImageFromUserDefaults( String skuStr)
	{
		Drawable tmpImage = null;
		String filenameStr = "lr_"+skuStr+LRGlobalData.IMAGE_FILE_EXTENTION;

		try {
			FileInputStream stream = openFileInput(filenameStr);
			tmpImage = Drawable.createFromStream(stream, "Test");
			stream.close();
		} catch (IOException e) {
			LRDbgLog.e("LRINFO", "loadImageFromUserDefaults Loading : "+filenameStr+" "+e.toString() );
		} 

		return tmpImage;

	} //loadImageFromUserDefaults
	
	
	/**
	 * Checks the same file name as loadImageFromUserDefaults, without opening or decoding the
	 * file.
	 */
	boolean fileAvaiableInUserDefaults(String skuStr) {

		String filenameStr = "lr_"+skuStr+LRGlobalData.IMAGE_FILE_EXTENTION;
		File   file = getFileStreamPath(filenameStr);
	
		if(file.exists() == false) {
			
			return false;
			
		}	
		
		return true;
	
	}
	

	/**
	 * Ranges from 0 to size - 4 and is the category index of thumbnail slot 0.
	 */
	int        scrollPos;  // the position of the scroll view. One will be scrolled horizontally therefore
	int        scrollPosOld;
	/**
	 * Category index of the product shown in play mode; it follows the slider and is capped at
	 * size - 1.
	 */
	int        showPos;
	/**
	 * False while the big picture is only the placeholder; cyclicPictureDownloader retries
	 * updateGUI until it becomes true.
	 */
	boolean    mainPictureLoaded;
	
	/**
	 * Set and cleared by the scroll buttons' touch listeners, and read on every timer tick.
	 */
	boolean    pressedScrollRight;
	boolean    pressedScrollLeft;
	
	boolean    playOn;     
	int        animateCnt; // counter displaying the next image when timer for switching products is performed.
	

	
	    /*------------------------------------------------------------------------------------------------------*
	    *    E v e n t   L i s t e n e r                                                                        *
	    *-------------------------------------------------------------------------------------------------------*/


	//click on any image shows/hides the description
	View.OnClickListener changeProductdetail = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {		

		
		// While playing, a tap only stops play mode; the picture and description toggle happens on
		// the next tap.
		if (playOn == true ) {
			
			actionButtonPlayGUI();
			
		} else {
		
			changeProductdetailGUI();
			
		}		
		
	}}; //changeProductdetail
	
	
	/**
	 * Left scroll button in the horizontal view.
	 */
	View.OnClickListener actionTouchDownScrollLeft = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {
			
			pressedScrollLeft = true;	
			
	}}; //actionTouchDownScrollLeft
	

	/**
	 * Left scroll button in the horizontal view. Action handled via touch
	 */
	View.OnClickListener actionScrollLeft = 
			new View.OnClickListener() {		    	    	
		// On release the hold flag is cleared first, so the timer stops repeating, then one last
		// step is scrolled.
		@Override
		public void onClick(View v) {
			
			pressedScrollLeft = false;	
			
			scrollDecrement(true);
			
	}}; //actionScrollLeft
	
	
	/**
	 * Right scroll button in the horizontal view.
	 */
	View.OnClickListener actionTouchDownScrollRight = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {
			
			pressedScrollRight = true;
				
	}}; //actionTouchDownScrollRight
	

	/**
	 * Right scroll button in the horizontal view. Action handled via touch
	 */
	View.OnClickListener actionScrollRight = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {
			
			// Mirror of the left button: it clears the hold and scrolls one step right.
			pressedScrollRight = false;
			
			scrollIncrement(true);
			
	}}; //actionScrollRight
	
	
	
	View.OnClickListener actionButtonImage1  = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {		
			
		//show details for the first product, if we have 1
		if (catRec.categoryProducts.size()>= 1) {
		
			// Makes the tapped thumbnail's product the shown one. The view returns to the picture,
			// play mode stops and all product views are redrawn.
			proRec = catRec.categoryProducts.get(scrollPos+0);

			
			if (labelDescription.getVisibility() != View.GONE){

				changeProductdetailGUI();
				
			}
			
			if (playOn == true) {
				
				actionButtonPlayGUI();
				
			}	
			
			updateGUI();
			
		}}}; //actionButtonImage1


	View.OnClickListener actionButtonImage2  = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {		
			
		if (catRec.categoryProducts.size()>= 2) {
											
			// Second slot maps to category index scrollPos + 1, with the same picture reset, play
			// stop and redraw as slot one.
			proRec = catRec.categoryProducts.get(scrollPos+1);

			if (labelDescription.getVisibility() != View.GONE){

				changeProductdetailGUI();

			}

			if (playOn == true) {

				actionButtonPlayGUI();

			}	

			updateGUI();

		}}}; //actionButtonImage2


	View.OnClickListener actionButtonImage3  = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {		
			
		if (catRec.categoryProducts.size()>= 3) {
					
			// Third slot maps to scrollPos + 2.
			proRec = catRec.categoryProducts.get(scrollPos+2);

			if (labelDescription.getVisibility() != View.GONE){

				changeProductdetailGUI();

			}

			if (playOn == true) {

				actionButtonPlayGUI();

			}	

			updateGUI();

		}}}; //actionButtonImage3


	View.OnClickListener actionButtonImage4  = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {		
			
		if (catRec.categoryProducts.size()>= 4) {
					
			// Fourth slot maps to scrollPos + 3.
			proRec = catRec.categoryProducts.get(scrollPos+3);

			if (labelDescription.getVisibility() != View.GONE){

				changeProductdetailGUI();

			}

			if (playOn == true) {

				actionButtonPlayGUI();

			}	

			updateGUI();

		}}}; //actionButtonImage4
	
	
	View.OnClickListener actionButtonPlay  = 
			new View.OnClickListener() {		    	    	
		@Override
		public void onClick(View v) {		
			
		// Same toggle as a tap on the picture while playing; the icon shows stop while playing.
		actionButtonPlayGUI();
		
		}}; //actionButtonPlay
		
		
		
		//click on the plus button adds the product to the shopping cart or shows the option view
		View.OnClickListener actionShoppingCartPlus  = 
				new View.OnClickListener() {		    	    	
			@Override
			public void onClick(View v) {		
				
				// With all options chosen, the item is added to the cart and the count is read
				// back from the cart, so the badge shows the cart's own number.
				if (proRec.hasAllOptionsSelected() == true) {

					LRGlobalData appAreaGlobalData = (LRGlobalData) getApplicationContext();

					appAreaGlobalData.incrementShoppingCart(proRec, true, true);

					int nrOfItemsInShoppingChart = appAreaGlobalData.getNrOfSKUsInShoppingChart(proRec);

					proRec.productQuantity = nrOfItemsInShoppingChart; 

					updateQuantity();

				}	

				//in case of for one item, no options selected, show the option view
				if ((proRec.productOptionList.size() > 0)&&(proRec.hasAllOptionsSelected()==false)){

					// For a product with unchosen options, the option view opens instead, but only
					// while its quantity is at most 1.
					if (proRec.productQuantity <= 1) {

						changeToOptionView();

					}

				}	

			}}; //actionShoppingCartPlus
			
			
			//click on the minus button reduces the nr of items in the shopping cart
			View.OnClickListener actionShoppingCartMinus  = 
					new View.OnClickListener() {		    	    	
				@Override
				public void onClick(View v) {		
					
				// Takes one item off the cart and reads the count back, so the badge matches the
				// cart even when it was already zero.
				LRGlobalData appAreaGlobalData = (LRGlobalData) getApplicationContext();
				
				appAreaGlobalData.decrementShoppingCart(proRec, true);
				
				int nrOfItemsInShoppingChart = appAreaGlobalData.getNrOfSKUsInShoppingChart(proRec);

				proRec.productQuantity = nrOfItemsInShoppingChart; 
				
				updateQuantity();
								
				}}; //actionShoppingCartMinus
				
				

				View.OnClickListener actionAddFavorites = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
												
						LRGlobalData appAreaGlobalData = (LRGlobalData) getApplicationContext();
						
						// Toggles the product in the favorites. Removing uses INVISIBLE, which
						// keeps the space until the next updateGUI sets GONE. favoritesChanged is
						// set in global data either way.
						if (appAreaGlobalData.getIsInStoredFavoritesIDs(proRec.productSku) == -1){
						
							imageFavorites.setVisibility(View.VISIBLE);
							appAreaGlobalData.addToFavorites(proRec, true);
							
						} else {
							
							imageFavorites.setVisibility(View.INVISIBLE);
							appAreaGlobalData.removeFromFavorites(proRec.productSku, true);
							
						}

						appAreaGlobalData.favoritesChanged = true;			
												
					
					}
				};


				View.OnClickListener optionListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
									
						// Same path as the plus button for products without a full option choice:
						// it opens the option view with request code 1.
						changeToOptionView();
					
					}
					
				};
				
				View.OnClickListener changeShoppingCart  = 
						new View.OnClickListener() {		    	    	
					@Override
					public void onClick(View v) {		
					
						// Shared by the cart button and the quantity badge.
						changeToShoppingCart();
										
					}}; //changeShoppingCart
				
				
				View.OnClickListener actionGoBack  = 
						new View.OnClickListener() {		    	    	
					@Override
					public void onClick(View v) {		
					
						// The on-screen back button returns the same result as the system back
						// key.
						changeBack();
										
					}}; //actionGoBack
				
				
				//click on the know more button starts a web view showing information about the
				//shipping costs
				View.OnClickListener showShipping = 
						new View.OnClickListener() {

					public void onClick(View argView) {

						// Opens the shared web view screen with a title and the shipping page URL;
						// the html and file extras are left empty.
						Intent intent = new Intent(LRProductDetailViewController.this, 
								LRWebViewController.class);

						intent.putExtra("titleStr", "Versand");
						intent.putExtra("htmlStr", "");
						intent.putExtra("urlStr", "https://www.store.example/liefer-und-versandkosten");
						intent.putExtra("fileStr", "");
						
						startActivity(intent);

						overridePendingTransition(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);
												
					}
				};


}
