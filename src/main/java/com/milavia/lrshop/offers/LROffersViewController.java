/*
 * Shows the shared list of offer products and opens a detail screen for the one the user taps.
 * onResume copies the offers list from the application object into a static field, which the row
 * adapter reads through GetbyId. A static selectedRow lets the adapter highlight the last tapped
 * row. On every resume the adapter is rebuilt and reattached while the list's scroll state is
 * saved and restored, and a pending request to switch to the shopping cart tab is carried out.
 * Tapping a row records the selection, redraws the rows and starts the detail activity with the
 * product and the whole offers list.
 */
package com.milavia.lrshop.offers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milavia.lrshop.LRContactFormViewController;
import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.LRMainActivity;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.catalog.LRProductDetailViewController;
import com.milavia.lrshop.favorites.LRFavoritesViewController;
import com.milavia.lrshop.helper.LRTableBackgroundBuilder;
import com.milavia.lrshop.impressum.LRImpressumViewController;
import com.milavia.lrshop.settings.LRSettingsViewController;

import java.util.ArrayList;

public class LROffersViewController extends Activity 
{
	
    ListView tableOffers;
    TextView infoTxt;
    public LROffersItemAdapter offersAdapter = null;
 
    
    // ########## Arrays       
    static ArrayList<ProductRecord> arrayOffers;

    // ########## empty record       
    static ProductRecord emptyRecord = new ProductRecord();

    // Keep track of the last selected row
    static int selectedRow = -1;
    /**
     * The row view painted blue on the last click, kept so that a later click on a different row
     * can repaint it white.
     */
    private View currentSelectedView;

 	private GoogleAnalytics mGaInstance;
 	private Tracker defaultGATracker;
    

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);  
		mGaInstance = GoogleAnalytics.getInstance(this);
		// The tracker may be null; onResume checks it before sending hits.
		defaultGATracker = LRMainActivity.getDefaultTracker();

		this.setContentView(R.layout.lr_offers_viewcontroller);

		// #################################
		// ListView
    	tableOffers = (ListView)findViewById(R.id.LROffers_List);
		tableOffers.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ClickShow(view, position);
			}
		});
		
		// The start screen image is decoded and passed through LRTableBackgroundBuilder to form
		// the list's background.
		Bitmap bkg = BitmapFactory.decodeResource(this.getResources(), R.drawable.lr_startscreen1024);
		LRTableBackgroundBuilder tableBackground = new LRTableBackgroundBuilder();
		tableOffers.setBackgroundDrawable(tableBackground.createDrawable(this, bkg));	    

		infoTxt = (TextView) findViewById(R.id.LROffers_Text_Info);
		infoTxt.setBackgroundColor(this.getResources().getColor(R.color.LR_COLOR_DARK_GRAY));
		infoTxt.setText("Start ...");
	
	}
	
	
    @Override
    public void onStart() 
    {
      super.onStart();
    }

  
    @Override
    public void onDestroy() 
    {
        super.onDestroy();

    }
	

    @Override
    public void onResume() 
    {
        super.onResume();

        // ###  Add For Google Analytics Tracking   ###
        if(defaultGATracker != null)
        {
          	// A screen view hit is sent on every resume, not only on creation, so each return to
          	// this screen is counted.
          	defaultGATracker.setScreenName("LR Offerss");
            defaultGATracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
      
        
        setTitle("LR Shop: Angebote");
		// When the activity runs embedded in a parent, such as a tab host, the parent's title is
		// set too.
		if(this.getParent() != null)
			this.getParent().setTitle("LR Shop: Angebote");

        
        // switch to the shopping cart tab if requested
        checkChangeToShoppingCart();
        
        // Setting a new adapter resets scrolling, so the ListView state is saved before and
        // restored after; the list is taken again on each resume, as a catalog reload makes a new one.
        arrayOffers = ((LRGlobalData)this.getApplicationContext()).arrayOffers;
        Parcelable listState = tableOffers.onSaveInstanceState();
        buildAdapter();
        updateListView();
        tableOffers.onRestoreInstanceState(listState);
        
    }
  
    
    @Override
    public void onPause() 
    {
      super.onPause();
    }
	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lr_main_menu, menu);
        return true;
    }

        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
	        // Handled items return true; any other item goes to the default handling.
	        case R.id.HKMenu_Settings:
	        {	
	            Intent intent = new Intent(getBaseContext(), LRSettingsViewController.class);
	            startActivity(intent);
	        	
	        	return true;
	        }
	        case R.id.HKMenu_Impressum:
	        {
				Intent intent = new Intent(getBaseContext(), LRImpressumViewController.class);
				startActivity(intent);

	        	return true;
	        }
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    
   void checkChangeToShoppingCart() 
   {
       LRGlobalData global = ((LRGlobalData)this.getApplicationContext());
        // The flag is a one-shot request set elsewhere; it is cleared before switching so that
        // later resumes stay on this tab, and tab 4 is the cart.
        if(global.changeToShoppingCart == true)
        {
        	global.changeToShoppingCart = false;
        	global.tabhostController.setTab(4);	    	/* Changes to shopping cart */
        }
  }
    
    
    
	  Button.OnClickListener HomeListener = new Button.OnClickListener() 
	   {
	     @Override
	     public void onClick(View v) 
	     {	 
	    	// Closes this activity and returns to the previous screen.
	    	finish();
	     }
	   };
	   

		  Button.OnClickListener SettingsListener = new Button.OnClickListener() 
		   {
		     @Override
		     public void onClick(View v) 
		     {	 
		    	Intent intent = new Intent(getBaseContext(), LRSettingsViewController.class);
				startActivity(intent);
		     }
		   };

	  
		  Button.OnClickListener EmailListener = new Button.OnClickListener() 
		   {
		     @Override
		     public void onClick(View v) 
		     {	 
		    	Intent intent = new Intent(getBaseContext(), LRContactFormViewController.class);
				intent.putExtra("subjectStr", "Allgemeine Kontaktanfrage");
				intent.putExtra("receiverStr", "service@shop.example"); 
				startActivity(intent);
		     }
		   };
			  

		  Button.OnClickListener FavoritesListener = new Button.OnClickListener() 
		   {
		     @Override
		     public void onClick(View v) 
		     {	 
		    	Intent intent = new Intent(getBaseContext(), LRFavoritesViewController.class);
				startActivity(intent);
		     }
		   };
		   
		   
		  Button.OnClickListener CompassListener = new Button.OnClickListener() 
		   {
		     @Override
		     public void onClick(View v) 
		     {	 
		     }
		   };

	     
	    Button.OnClickListener ReloadListener = new Button.OnClickListener()
	    {
		     @Override
		     public void onClick(View v) 
		     {	 
		     }
	    };
	   
	   
       	
       	/**
       	 *  click show details 
       	 */
       	void ClickShow(View view, int selRow)
        {
            Log.i("onItemClick", "selected: " + selRow);
        	// Only a different previous row is repainted white; tapping the same row again keeps
        	// it blue.
        	if(currentSelectedView != null && currentSelectedView != view)
        	{
        	     currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_WHITE));
        	}

        	selectedRow = selRow;
        	currentSelectedView = view;
        	currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_BLUE));
           	// invalidateViews makes the list re-run getView for the visible rows, so each row's
           	// background is rebuilt against the new selectedRow.
           	tableOffers.invalidateViews();
           	
           	Intent intent = new Intent(this, LRProductDetailViewController.class);
    		// selRow is the list position, which equals the index into arrayOffers because
    		// buildAdapter numbers the rows in list order.
    		intent.putExtra("productrecord", arrayOffers.get(selectedRow));
    	 	
    		// The detail screen receives a category named "Angebote" holding all offers, so it
    		// gets the full offers list along with the chosen product.
    		CategoryRecord categoryRecord = new CategoryRecord();
    		categoryRecord.categoryNameStr = "Angebote";
    		categoryRecord.categoryProducts = arrayOffers;
    			
			intent.putExtra("categoryrecord", categoryRecord);
			
		    startActivity(intent);
		    // Replaces the default transition: the new screen slides in from the left while the
		    // current one slides out to the right.
		    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
  
        
       	/**
       	 *  build adapter
       	 */
       	public void buildAdapter()
        {
  
      		// Builds one 1-based id per offer, so three offers give {"1","2","3"} and the adapter
      		// subtracts 1 to get indexes 0..2; an empty list gives an empty adapter.
      		String[] Ids = new String[arrayOffers.size()];
     		for(int i=0;i < Ids.length; i++)
     			Ids[i] = Integer.toString(i+1);
   		
            offersAdapter = new LROffersItemAdapter(this, R.layout.lr_offers_cell, Ids);
        }
       	
            
       	/**
       	 *  update ListView
       	 */
        void updateListView()
        {
            Log.i("HKTargetDateViewController", "updateListView");

            tableOffers.setAdapter(offersAdapter);
            // Shows the count with a leading space, for example " 3 Angebote".
            infoTxt.setText(" " + arrayOffers.size() + " Angebote");
        }

        /**
         *  get product record by Id
         */
        public static ProductRecord GetbyId(int id)
        {
        	int cnt = arrayOffers.size();
        	// Ids at or beyond the list size log an error and return the shared empty record.
        	if(id < cnt)
        	{
        		return arrayOffers.get(id);
        	}
        	else
        	{
        		Log.e("LRShoppingCartViewController", "GetbyId id out of range " + id);
        		return emptyRecord;
        	}
        }
        
        
        public static int GetSelectedRow()
        {
        	// Stays -1 until a row is tapped; because it is static, the value is kept across
        	// instances of this activity for as long as the process lives.
        	return selectedRow;
        }
        
}
