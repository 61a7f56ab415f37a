/*
 * Shows the user's favorite products followed by stored push messages as one list, rebuilt from
 * the application-wide LRGlobalData into the static arrays arrayFavoritesAndPush and arraySKUIds,
 * which are kept index-aligned. Public static accessors expose the current rows, the selected row
 * and the current fade alpha to other classes. While the screen is visible, a 100 ms Handler loop
 * pulses the alpha of each row's percent label and rebuilds the list whenever gd.favoritesChanged
 * is raised elsewhere. The lower button toggles between show mode, where a tap opens the product
 * detail, and edit mode, where a tap asks to delete the row; leaving edit mode writes messages and
 * favorites to user defaults.
 */
package com.milavia.lrshop.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.LRMainActivity;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.catalog.LRProductDetailViewController;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDialogBuilder;
import com.milavia.lrshop.helper.LRTableBackgroundBuilder;
import com.milavia.lrshop.impressum.LRImpressumViewController;
import com.milavia.lrshop.settings.LRSettingsViewController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class LRFavoritesViewController extends Activity
{
	/**
	 * Recreated by buildItemAdapter after every rebuild or deletion, then attached to the list by
	 * updateListView.
	 */
	public LRFavoritesItemAdapter eventAdapter = null;
	
	ListView tableFavorites;
	TextView labelSection;
	Button processButton;
	/**
	 * Static so GetSelectedRow can be read from outside; -1 means no row is selected and is
	 * restored after a deletion.
	 */
	static int selectedRow = -1;
	
	/**
	 * Decides which click handler actionChangeFavorites installs on the list.
	 */
	boolean isEditing = false;
	
	/**
	 * Favorites first, then one pseudo record per push message; index i here matches index i in
	 * arraySKUIds after resortFavorites.
	 */
	public static ArrayList<ProductRecord> arrayFavoritesAndPush = new ArrayList<ProductRecord>();
	public static ArrayList<String> arraySKUIds = new ArrayList<String>();
	/**
	 * Returned by GetbyId for out-of-range ids, so callers always get a non-null record.
	 */
	static ProductRecord emptyRecord = new ProductRecord();		// Empty item
	int nrPushMessages = 0;
	
	// --- Google Analytics ---
    private GoogleAnalytics mGaInstance;
    private Tracker defaultGATracker;
    // --
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.lr_favorites_viewcontroller);     
	    
        mGaInstance = GoogleAnalytics.getInstance(this);
        defaultGATracker = LRMainActivity.getDefaultTracker();
        
	    processButton = (Button)findViewById(R.id.LRFavorites_ButtonDelete);
	    processButton.setBackgroundResource(R.drawable.lt_button_default_gray_gradient);
	    processButton.setOnClickListener(actionChangeFavorites);
	    processButton.setText(STR_BUTTON_NORMAL);

	    labelSection = (TextView)findViewById(R.id.LRFavorites_TextSection);
	    labelSection.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_DARK_GRAY));
	    
	    tableFavorites = (ListView)findViewById(R.id.LRFavorites_ListView);
		// Show mode is the initial mode; edit mode later swaps this listener for one calling
		// ClickDelete.
		tableFavorites.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				ClickShow(view, position);
			}
		});
		
	    Bitmap tableBg = BitmapFactory.decodeResource(getResources(), R.drawable.lr_startscreen1024);
	    LRTableBackgroundBuilder lb = new LRTableBackgroundBuilder();
	    Drawable tableBackground = lb.createDrawable(this,tableBg);
	    tableFavorites.setBackgroundDrawable(tableBackground);

		nrPushMessages = 0;
	    // Builds the list before timerHandler exists; this is fine because rebuildFavorites never
	    // touches the timer.
	    rebuildFavorites();

		// Created here and started in onResume, so onCreate must run before the first postDelayed.
		timerHandler = new Handler();
	}

	@Override
	public void onStart()
	{
	    super.onStart();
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
	      case R.id.HKMenu_Impressum:
	    		// Show Impressum
			    startActivity(new Intent(this.getBaseContext(), LRImpressumViewController.class));
	          return true;
	      case R.id.HKMenu_Settings:
    		// Show Settings
		    startActivity(new Intent(this.getBaseContext(), LRSettingsViewController.class));
	          return true;
	      default:
	          return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		
		LRDbgLog.i("LRINFO", "HKFavoritesViewController onRestart()");

		LRGlobalData gd = (LRGlobalData)this.getApplicationContext();
	    // The flag is consumed here so the same change is not rebuilt again in onResume or by the
	    // timer.
	    if(gd.favoritesChanged)
	    {
			gd.favoritesChanged = false;
			rebuildFavorites();
	    }		
	}	
	
	@Override
	public void onResume() 
	{
	    super.onResume();

		if(defaultGATracker != null)
		{
			defaultGATracker.setScreenName("LR Shop Favoriten");
	        defaultGATracker.send(new HitBuilders.ScreenViewBuilder().build());				
		}
    	setTitle("LR Shop: Favoriten");
    	if (getParent() != null) { getParent().setTitle("LR Shop: Favoriten"); } 

	    
	    // May switch the tab host away from this screen before any list work is done.
	    checkChangeToShoppingCart();
	    
  	    LRGlobalData gd = (LRGlobalData)this.getApplicationContext();
	    
	    // The flag is consumed here, so the rebuild must run even for a list that is still empty.
	    if(gd.favoritesChanged)
	    {
			gd.favoritesChanged = false;
			rebuildFavorites();
	    }		

	    tableFavorites.invalidateViews();
	    
		// Starts the fading and polling loop; each run reposts itself until onPause removes it.
		timerHandler.postDelayed(timerRunnable, UPDATE_RATE);
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    // Stops the loop so it never touches views while the screen is not visible.
	    timerHandler.removeCallbacks(timerRunnable);
	}
	
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    timerHandler.removeCallbacks(timerRunnable);
	}

	
	// --------------------------------------------------------------------------------------------------------------

	final String STR_BUTTON_NORMAL = "Eintrag entfernen ..."; 
	final String STR_BUTTON_READY = "Fertig";

	/**
	 * Toggles edit mode; reattaching the adapter resets the scroll, so the first visible position
	 * is read first and reapplied afterwards.
	 */
	OnClickListener actionChangeFavorites = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			LRDbgLog.i("LRINFO", "actionChangeFavorites Reload data ...");
			int topPosition = tableFavorites.getFirstVisiblePosition();
			updateListView();
			tableFavorites.setSelection(topPosition);

			isEditing = !isEditing;
			
			// --- Enter Edit mode ---
			
			if(isEditing)
			{
			    processButton.setText(STR_BUTTON_READY);
			    processButton.setTextColor(getResources().getColor(R.color.LR_COLOR_RED));
			    
				tableFavorites.setOnItemClickListener(new OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
					{
						ClickDelete(view, position);
					}
				});

				showInfoDialog();
			}
			
			// --- Exit Edit mode ---
			else
			{
			    processButton.setText(STR_BUTTON_NORMAL);
			    processButton.setTextColor(getResources().getColor(R.color.LR_COLOR_BLACK));

	    		LRGlobalData gd = (LRGlobalData)getApplicationContext();
		      	// Changes made by ClickDelete reach persistent storage only here, when edit mode
		      	// is left.
		      	gd.storeMessagesInUserDefaults();
			    gd.storeFavoritesInUserDefaults();
			    
				tableFavorites.setOnItemClickListener(new OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
					{
						ClickShow(view, position);
					}
				});
			}
		}
	};
	
	// --------------------------------------------------------------------------------------------------------------

	int timerCnt = 0;							// Prescaler
	/**
	 * With 100 ms per tick, one full fade cycle of cyclicFadingPercent2 lasts about one second.
	 */
	final int UPDATE_RATE = 100;				// Timer update rate in ms
	Handler timerHandler;

	int flashCntOffer = 0;						// Counter for fading screens

	/**
	 * Each tick fades the labels, checks for changed favorites, counts up timerCnt and schedules
	 * the next tick.
	 */
	private final Runnable timerRunnable = new Runnable() 
	{
	    public void run() 
	    {
			cyclicFadingPercent2();

			updateLoadingInfo();
			
			timerCnt++;    
			timerHandler.postDelayed(timerRunnable, UPDATE_RATE);
	    }
	};

	// --------------------------------------------------------------------------------------------------------------

	void rebuildFavorites()
	{
		buildFavoritesFromGlobalData();
		updateLeftButton();
		
		if(arrayFavoritesAndPush.size() > 0)
			resortFavorites();
		buildItemAdapter();
		updateListView();
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	void checkChangeToShoppingCart()
	{
  	    LRGlobalData gd = (LRGlobalData)this.getApplicationContext();
	    
	    // One-shot request: the flag is cleared and the tab host switches to tab index 4.
	    if(gd.changeToShoppingCart)
	    {
			gd.changeToShoppingCart = false;
			gd.tabhostController.setTab(4);				    	
	    }
	}

	/**
	 * Polled on every timer tick, so a change made elsewhere shows up here within about 100 ms.
	 */
	void updateLoadingInfo()
	{
  	    LRGlobalData gd = (LRGlobalData)this.getApplicationContext();
	    
	    if(gd.favoritesChanged)
	    {
			gd.favoritesChanged = false;
		    rebuildFavorites();
	    }
	}
	
	/**
	 * Relaunches this activity with its own intent, with the transition animations turned off on
	 * both finish and start.
	 */
	public void restartFirstActivity()
	{
	    Intent i = getIntent();
	    overridePendingTransition(0, 0);
	    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();
	    overridePendingTransition(0, 0);
	    startActivity(i);
	}
	
	// --------------------------------------------------------------------------------------------------------------

	public static ProductRecord GetbyId(int id)
	{
		if(id < arrayFavoritesAndPush.size()) return(arrayFavoritesAndPush.get(id)); else 
		{
			Log.e("LRFavoritesViewController", "GetbyId id out of range " + id);
			return(emptyRecord);
		}
	}
	
	public static int GetSelectedRow()
	{
		return(selectedRow);
	}
	
	void updateListView()
	{
		Log.i("HKFavoritesViewController", "updateListView");		
		labelSection.setText(titleForHeaderInSection(0));
		tableFavorites.setAdapter(eventAdapter);
	}
	
	void updateLeftButton()
	{
		if(arrayFavoritesAndPush.size() > 0)
		{
			processButton.setVisibility(View.VISIBLE);			
		} else processButton.setVisibility(View.GONE);			
	}
	
	/**
	 * Section 0 splits the row count into products and messages; for example, 5 rows with 2 push
	 * messages gives 3 products and 2 messages.
	 */
	String titleForHeaderInSection(int sec)
	{
	    String buildStr = "";
	  	LRGlobalData gd = (LRGlobalData)this.getApplicationContext();
	    int size;
	    
	    if(sec == 0) 
	    {
		    size = arrayFavoritesAndPush.size();
		    if(size == 0) buildStr = String.format(Locale.getDefault(), "Bitte wählen Sie Ihre Favoriten!"); else
		    {
			    int nrMessages = gd.arrayPushMessages.size();
			    int nrFav = size - nrMessages;
			    buildStr = String.format(Locale.getDefault(), "Meine Favoriten: %d Produkt(e), %d Nachricht(en)", nrFav, nrMessages);
		    }
	    } else
	    {
		    size = arrayFavoritesAndPush.size();
		    buildStr = String.format(Locale.getDefault(), "LR Shop Nachrichten: %d",size);		    
	    }
	    
	    return(buildStr);
	}

	// --------------------------------------------------------------------------------------------------------------

	void resortFavorites()
	{
		// Uses ProductRecord's natural ordering; arraySKUIds is then rebuilt in the same order so
		// both lists stay aligned by index.
		Collections.sort(arrayFavoritesAndPush);
		arraySKUIds.clear();

		for(ProductRecord pr:arrayFavoritesAndPush) arraySKUIds.add(pr.productSku);		// Change Ids accordingly
	}

	/**
	 * The adapter only gets row labels "1" to "n"; for 3 rows it gets "1", "2", "3", one string
	 * per row of arrayFavoritesAndPush.
	 */
	void buildItemAdapter()
	{
		int nrEntries = arrayFavoritesAndPush.size();
	    String[] treffer = new String[nrEntries];

	    for (int i=0; i < treffer.length; i++) 
	    {
	      treffer[i] = Integer.toString( i + 1 );
	    }

		eventAdapter = new LRFavoritesItemAdapter( this, R.layout.lr_offers_cell, treffer );
	}
	
	private View currentSelectedView;
	
	/**
	 * Highlights the tapped row in blue and resets the previously tapped view to white before any
	 * navigation.
	 */
	void ClickShow(View view, int row)
	{
		Log.i("onItemClick", "selected: " + row);

		if(currentSelectedView != null) if(currentSelectedView != view) currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_WHITE)); 
		currentSelectedView = view;
		currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_BLUE));

		selectedRow = row;
		tableFavorites.invalidateViews();
		
		// Open the product detail view if the row is a favorite product (not a push message)
  	    LRGlobalData gd = (LRGlobalData)this.getApplicationContext();
		
		// Only rows below the number of loaded favorites count as products; push message rows are
		// highlighted but open nothing.
		if(selectedRow < gd.arrayFavorites.size())
		{
		    Intent productShowIntent = new Intent(this, LRProductDetailViewController.class);
		    productShowIntent.putExtra("productrecord", arrayFavoritesAndPush.get(selectedRow));
		 
		    // create a category view attachment 
		    CategoryRecord cr = new CategoryRecord();
		    cr.categoryNameStr = "Favoriten";
		    ArrayList<ProductRecord> favoriteProducts = new ArrayList<ProductRecord>();
		    // The first arrayFavorites.size() rows are passed as a "Favoriten" category
		    // along with the chosen product.
		    for(int i=0; i < gd.arrayFavorites.size(); i++)
		    {
		    	favoriteProducts.add(arrayFavoritesAndPush.get(i));
		    }
		    cr.categoryProducts = favoriteProducts;
		    	
		    productShowIntent.putExtra("categoryrecord", cr);
		 
		    startActivity(productShowIntent);
      		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}	
	
	/**
	 * Marks the row red and asks for confirmation; nothing is removed until Ok is pressed, and
	 * Abbruch leaves the lists unchanged.
	 */
	void ClickDelete(View view, final int row)
	{
		if(currentSelectedView != null) 
			if(currentSelectedView != view)
			{
				// The previous row gets back its alternating color, which is taken from the parity
				// of selectedRow.
				if((selectedRow % 2) == 0) currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_WHITE)); 
				else currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_LIGHT_GRAY));			
			}
				
		currentSelectedView = view;
		currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_RED));

		selectedRow = row;
		
		// --- Ask for deletion ------------------------------------------

      	AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setNegativeButton("Abbruch", null);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialogBox, int id) 
			{
				LRGlobalData gd = (LRGlobalData)getApplicationContext();	

				// Determine if push message or favorite -> remove them

				ProductRecord pr = arrayFavoritesAndPush.get(row);

				LRDbgLog.i("LRINFO", "ClickDelete Remove position : " + row);				

				// Rows below the favorite count are products and are removed from the global
				// favorites by SKU; later rows are push messages, indexed from the end of the
				// favorites, so with 3 favorites row 4 removes message 1.
				if(row < gd.arrayFavorites.size())
				{
					int storedId = gd.getIsInStoredFavoritesIDs(pr.productSku);

					if(storedId != -1) 
					{
						gd.removeFromFavorites(pr.productSku, true);
						
						Log.i("ClickDelete", "Remove id from favorites: " + pr.productSku);
					}
				} else
				{
					int msg = row - gd.arrayFavorites.size();
					gd.arrayPushMessages.remove(msg);	// Remove here from push messages					
					
					LRDbgLog.i("LRINFO", "ClickDelete Remove push message nr: " + msg);
				}

				// Both local arrays lose the same index, which keeps them aligned without a full
				// rebuild.
				arrayFavoritesAndPush.remove(row);
				arraySKUIds.remove(row);

				tableFavorites.invalidateViews();
				selectedRow = -1;
				currentSelectedView = null;

				// The position is saved before the new adapter resets the scroll and is restored
				// after it.
				int saveTopPos = tableFavorites.getFirstVisiblePosition();

				buildItemAdapter();
				updateListView();
				
				tableFavorites.setSelection(saveTopPos);
			}
		});  

		LRDialogBuilder db = new LRDialogBuilder();
		db.setLRDialogGUI(this, builder, "Eintrag bearbeiten:", "Wollen Sie diesen Eintrag löschen?");
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		db.setLRDialogButtonGUI(this, alertDialog);
	}

	//--- Helper functions ---

	boolean getIsInFavorites(String checkId)
	{
		boolean found  = false;
		
		for(int i=0; i < arrayFavoritesAndPush.size(); i++)
		{
			if(arrayFavoritesAndPush.get(i).productSku.equals(checkId)) { found = true; break; };
		}
		
		return(found);
	}
	
	/**
	 * Starts from fresh arrays and adds each global favorite SKU once; a repeated SKU is skipped
	 * because getIsInStoredFavorites finds it in the new arraySKUIds.
	 */
	boolean buildFavoritesFromGlobalData()
	{
		LRGlobalData gd = (LRGlobalData)this.getApplicationContext();

		arraySKUIds = new ArrayList<String>();
		arrayFavoritesAndPush = new ArrayList<ProductRecord>();
		
		for(int i=0; i<gd.arrayFavoritesSKUIds.size(); i++)
		{
			String id = gd.arrayFavoritesSKUIds.get(i);		
			int favoritePos = getIsInStoredFavorites(id);
			
			if(favoritePos == -1)
			{
				arraySKUIds.add(id);
				
				// A product record is added only when gd.arrayFavorites has an entry at the same
				// index as the SKU.
				if(i < gd.arrayFavorites.size())
				{
					ProductRecord pr = gd.arrayFavorites.get(i);
					arrayFavoritesAndPush.add(pr);				
				}
				
				LRDbgLog.i("LRINFO", "buildFavoritesFromGlobalData Added to favorites event ID: " + id);				
			}	
		}
		
		// Create push messages and build it here ..
		
		for(int i=0; i < gd.arrayPushMessages.size(); i++)
		{
			// Each push message becomes a pseudo record whose SKU is "PseudoSKU" plus its 1-based
			// position and whose short description holds the message text.
			ProductRecord pr = new ProductRecord();
			pr.productSku = "PseudoSKU" + (i+1);
			pr.productShortDescrStr = gd.arrayPushMessages.get(i);
			arrayFavoritesAndPush.add(pr);
			
			LRDbgLog.i("LRINFO", "buildFavoritesFromGlobalData Added push id: " + pr.productSku);				
		}
		
		return(false);
	}

	/**
	 * Returns the first index of id in arraySKUIds, or -1 when it is absent.
	 */
	int getIsInStoredFavorites(String id)
	{
		int pos = -1;

		for(int i=0; i<arraySKUIds.size(); i++)
		{
			if(arraySKUIds.get(i).equals(id))
			{
				pos = i;
				break;
			}
		}
		
		return(pos);
	}
	
	// ---- Info alert ------------------------

	void showInfoDialog()
	{
      	AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialogBox, int id) 
			{
			}
		});  

		LRDialogBuilder db = new LRDialogBuilder();
		db.setLRDialogGUI(this, builder, "Eintrag löschen:", "Tippen Sie auf den Eintag den Sie löschen möchten und bestätigen dann die Löschung.");
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		db.setLRDialogButtonGUI(this, alertDialog);
	}

	// ---- Percent fading -----------------------------------------------------------------------------------------------------
		
	static int alphaFading = 0x00;										// Base opacity
	
	/**
	 * Read from outside to get the current pulse opacity, from 0 to 255.
	 */
	public static int getFadingValue()
	{
		return(alphaFading);
	}
	
    /**
     * Alpha rises by 35 over counts 0 to 4 (77 to 217), jumps to 255 at count 5 and falls to 115
     * at count 9; at count 10 the counter resets and alpha keeps 115 for that tick, so the cycle
     * repeats every ten ticks starting again at count 1.
     */
    void cyclicFadingPercent2()
    {
    	if(flashCntOffer < 5)
    	{
    		alphaFading = 77+flashCntOffer*35;
    	} else if(flashCntOffer < 10)
    	{
    		alphaFading = 178-(flashCntOffer-5)*35+77;
    	} else flashCntOffer = 0;
    	
    	flashCntOffer++;

        // Only the list's current child views are visited, at most 30; getChildAt returns null
        // past the last child and the loop stops there.
        for(int i=0; i < 30; i++) 
        {
            View v = tableFavorites.getChildAt(i);
            if(v == null) break;
            
    	    final TextView tv = (TextView)v.findViewById(R.id.LROffers_TextPercent);
    	    
    	    if(tv != null) 
    	    {
        		// Only the label's background alpha changes; the text keeps its opacity.
        		tv.getBackground().setAlpha(alphaFading);
        		tv.postInvalidate();
            }
        }
    }
    
}
