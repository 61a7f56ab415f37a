package com.milavia.lrshop;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.OptionEntryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.Records.SKUPriceRecord;
import com.milavia.lrshop.Records.ShoppingCartStorageRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRTransferDataToServerTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;


/**
 * Application-wide state for the shop app: favorites, shopping cart, push message ids and
 * settings, each kept in a small private file named after the setting key.
 */
public class LRGlobalData extends Application {
	/** Flag allows read the catalog allways from server (accu once) */
	public final static boolean ALLWAYS_LOAD_FROM_SERVER = false;
	
	/** Flag add products with options to offers array */
	public final static boolean ADD_PRODUCT_WITH_OPTION_TO_OFFERS = false;
	
	/** Flag show the shopping cart debug info */
	public final static boolean SHOPPING_CART_SHOW_DEBUG = false;
	
	/** Flag on start show the version as toast message */
	public final static boolean ON_START_SHOW_VERSION_TOAST = false;

	public final static int MAX_NR_OF_CATEGORIES = 200;
	
	/** List of registered push messages */
	public ArrayList<String> arrayPushMessages;
	
	// Variables for storing the favorites
	// ************************************
	/** New favorites added ? */
	public boolean favoritesChanged;
	
	/** List of ids of the favorites */
	public ArrayList<String> arrayFavoritesSKUIds;
	
	/** List of downloaded favorites */
	public ArrayList<ProductRecord> arrayFavorites;

	/** List of downloaded offer products */
	public ArrayList<ProductRecord> arrayOffers;

	/** List of downloaded shopping basket products incl. quantity, incl. selected options */
	public ArrayList<ProductRecord> arrayShoppingCart;
	
	/** List of ids of the shopping cart articles */
	public ArrayList<ShoppingCartStorageRecord> arrayShoppingCartSKUIds;

	public boolean shoppingcartChanged;
	public boolean loadingCatalogDone;
	public boolean changeToShoppingCart;
	
	/** Array containing catalog category records */
	public ArrayList<CategoryRecord> catalogRecords;

	/** Array containing a products SKU and price list */
	public ArrayList<SKUPriceRecord> arraySKUAndPrice;
	
	/** Flag play sound or not for new messages */
	public boolean setting_PlaySoundForNewMessage;

	/** Time a product should be animated */
	public int setting_ProductAnimationTime =2;
	
	/** Allow sending informations for tracking? */
	public boolean setting_AllowTracking;

	/** Customer are inside of Germany (true) or international? */
	public boolean setting_Germany;

	/** Global tabhost controller object */
	public LRTabhostViewController tabhostController = null;

	/** Index of the expanded category group, -1 if none */
	public int expandGroup;
	
	/** Flag to reload the data */
	public boolean reloadData;
	
	public String stringDeviceToken;
	public String stringUID;
	public String stringAnswerFromServer="";
	public String strCountry;

	// *************** Content ****************
	// 1.) Initiation of global data at start of application
	// 2.) Management of push messages
	// 3.) Management of favorites tasks
	// 4.) Writing and reading of user defaults
	// 5.) Management of shopping cart tasks
	// 6.) Utilities functions
	// 7.) Installation implementation
	// 8.) URLs of the app
	// *************** Content ****************
	
	// #**************** 1.) Initiation of global data at start of application ************
	// ************************************************************************************
	
	/** URL to product web page */
	public static final String URL_PRODUCT_WEBPAGE = "https://www.store-portal.example/%s";
	/** URL to app in googleplay */
	public static final String URL_APP_GOOGLEPLAY = "https://play.google.com/store/apps/details?id=com.milavia.lrshop";
	/** URL to terms and conditions */
	public static final String URL_TERMS_AND_CONDITIONS = "https://www.store-portal.example/agb";
	/** URL to cancellation terms */
	public static final String URL_CANCELLATION_TERMS = "https://www.store-portal.example/widerrufsrecht";
	/** URL to shipping costs */
	public static final String URL_SHIPPING_COSTS = "https://www.store-portal.example/liefer-und-versandkosten";
	/** URL to data settings information */
	public static final String URL_DSE = "https://www.store-portal.example/datenschutzbestimmungen";
	/** URL to developer website */
	public static final String URL_MILAVIA = "https://www.developer-site.example";

	/** Base address of the shop's server; the system property lrshop.server points the app at another one */
	public static final String URL_SERVER = System.getProperty("lrshop.server", "https://www.store-portal.example");

	/** URL to transfer the favorites to the server */
	public static final String URL_FAVORITES = URL_SERVER + "/lr_app_favoriten.php?key=YOUR_API_KEY";
	/** URL to request order to server */
	public static final String URL_ORDER = URL_SERVER + "/app_bestellung_import.php?key=YOUR_API_KEY&id=%s&push=%s&query=";
	
	/** URL to registration process */
	public static final String URL_REGISTRATION = URL_SERVER + "/antrag_ausland/lr_app_registration?key=YOUR_API_KEY";
	
	/** URL to catalog information which country the handy is in */
	public static final String URL_GET_COUNTRY = URL_SERVER + "/land_ermitteln.php?key=YOUR_API_KEY";
	
	/** File extension of product images */
	public final static String IMAGE_FILE_EXTENTION = "_mini.png";
	
	/** URL to read the app catalog file */
	public  static final String URL_CATALOG_FILE = URL_SERVER + "/lrkatalog_zwei.xml";

	/** For debug purposes fake geolocation the user is in */
	public final static String FAKE_USER_LOCATION="";
			
	
	/**
	 * Must run before any list is used, because every collection here stays null until this sets
	 * it. It also resets all flags and settings, so call loadSettings after this, not before.
	 */
	public void Init(){
		stringDeviceToken  = "empty";
		stringUID  = "empty";
		
		Installation installation = new Installation();
		// The id comes from a file under the app's files directory, so it stays the same across
		// launches. It stays "empty" only if the file holds no text.
		String prefsUUID = installation.id(getApplicationContext());
		if (prefsUUID != null && (prefsUUID.length() > 0)) {
			stringUID = prefsUUID;
		}

		LRDbgLog.i("LRINFO", "HKGlobalData.Init UUID = '" + stringUID + "'");

		arrayPushMessages = new ArrayList<String>();
		favoritesChanged = true;
		arrayFavoritesSKUIds = new ArrayList<String>();
		arrayFavorites = new ArrayList<ProductRecord>();
		arrayOffers = new ArrayList<ProductRecord>();
		arrayShoppingCart= new ArrayList<ProductRecord>();
		arrayShoppingCartSKUIds = new ArrayList<ShoppingCartStorageRecord>();
		shoppingcartChanged = false;
		loadingCatalogDone = false;
		changeToShoppingCart = false;
		catalogRecords = new ArrayList<CategoryRecord>();
		arraySKUAndPrice = new ArrayList<SKUPriceRecord>();
		
		setting_PlaySoundForNewMessage = false;
		setting_ProductAnimationTime =2;
		setting_AllowTracking = true;
		setting_Germany = true;
		tabhostController = null;
		expandGroup = -1;
		reloadData = false;
		strCountry = "";

	}
	
	
	
	
	
	// #**************** 4.) Writting and reading of user defaults ************************
	// ***********************************************************************************

	 
	public void defaultsWrite(String myValue, String mySetting)
	{
		try 
		{
			// Each setting key maps to its own file, e.g. key "setting_LRFavorites" gives
			// "lrshop_settings_setting_LRFavorites.txt". A write replaces the whole file.
			String filename =  "lrshop_settings_" + mySetting + ".txt";
			OutputStreamWriter outputW = new OutputStreamWriter(this.openFileOutput(filename, Context.MODE_PRIVATE));
			String stringWrite = "" + myValue;
			outputW.write(stringWrite);
			outputW.flush();
			outputW.close();
			
			LRDbgLog.i("LRINFO","defaultsWrite " + filename + "='"+stringWrite+"' Bytes " + stringWrite.length());
   	   	}  
   		catch (Throwable t) 
   		{
   			// Any failure is only logged, so the caller cannot tell whether the value was stored.
   			LRDbgLog.e("LRINFO","defaultsWrite Exception: " + t.toString());
   		}
	}
	
	
	/**
	 * Returns the stored text, or "" when the file is missing or cannot be read. Callers treat ""
	 * as "not set".
	 */
	public String defaultsRead(String mySetting)
	{
		String strRS = "";
		
		try 
		{
			String filename =  "lrshop_settings_" + mySetting + ".txt";
			InputStream inptS = this.openFileInput(filename);
			// The buffer is sized to the whole file.
			byte buffer[] = new byte[inptS.available()];
	
			DataInputStream dataIS = new DataInputStream(inptS);
											
			int i = 0;
			// Reads one byte at a time while available() reports data, which is enough for small
			// local files.
			while (dataIS.available() > 0)
			{
				buffer[i] = (byte) dataIS.read();
				i++;
			}
			// Only the i bytes read are text, so an empty file gives "".
			strRS = new String(buffer, 0, i, "UTF-8");
		
			dataIS.close();
			inptS.close();
		
			LRDbgLog.i("LRINFO", "defaultsRead " + filename + "='"+strRS+"' Bytes " + strRS.length());
		}
		catch (Throwable t) 
		{
			LRDbgLog.e("LRINFO", "defaultsRead Exception: " + t.toString());
		}
		
		return strRS;
	}
	
	
	/**
	 * Overrides the defaults set by Init only for keys that have a stored value. A stored value
	 * other than "1" counts as false.
	 */
	public void loadSettings()
	{
		LRDbgLog.i("LRINFO", "loadSettings Load settings for LR Shop App");
		
		String strValue = defaultsRead("setting_PlaySoundForNewMessage");
		if(strValue.length()>0)
		setting_PlaySoundForNewMessage = strValue.equals("1");
		
		strValue = defaultsRead("setting_ProductAnimationTime");
		// parseInt throws on a non-numeric file, and this method does not catch it.
		if(strValue.length()>0)
		setting_ProductAnimationTime = Integer.parseInt(strValue);

		strValue = defaultsRead("setting_AllowTracking");
		if(strValue.length()>0)
		setting_AllowTracking = strValue.equals("1");

		// This tests only the tracking value read last. When that key is missing, all three
		// current values are written back, which creates the files on first start.
		if(strValue.length() == 0)
		{
			// Not available write the default value
			storeSettings();
		}

	}
	
	public void storeSettings()
	{
		LRDbgLog.i("LRINFO", "storeSettings Store settings for LR Shop App");
		
		if(setting_PlaySoundForNewMessage)
		defaultsWrite("1", "setting_PlaySoundForNewMessage"); 
		else
		defaultsWrite("0", "setting_PlaySoundForNewMessage");
		
		if(setting_AllowTracking)
		defaultsWrite("1", "setting_AllowTracking");
		else
		defaultsWrite("0", "setting_AllowTracking");
		
		defaultsWrite(String.valueOf(setting_ProductAnimationTime), "setting_ProductAnimationTime");
	}
	
	
	// #**************** 2.) Management of push messages **********************************
	// ***********************************************************************************

	public void storeMessagesInUserDefaults() 
	{
		String strPushMessages = "";
		int indexCount = 0;
		
		for (indexCount=0;indexCount<arrayPushMessages.size();indexCount++)
		{
			strPushMessages = strPushMessages + arrayPushMessages.get(indexCount) + "\n"; 
		} // for 
		defaultsWrite(strPushMessages, "setting_LRMessages");
	}
	
	public boolean loadMessagesFromUserDefaults()
	{
		
		String strPushIDs  = defaultsRead("setting_LRMessages");
		LRDbgLog.i("LRINFO", "loadMessagesFromUserDefaults Messages " + strPushIDs);
		
		arrayPushMessages = new ArrayList<String>();
		
		// Split all push message ids and fill into array
		if (strPushIDs.length() > 0)
		{
			// split drops trailing empty strings, so the final "\n" adds no blank entry.
			String[] arrayPushIDs = strPushIDs.split("\n");
			String strPushID="";
			for (int cnt=0; cnt<arrayPushIDs.length; cnt++)
			{
				strPushID = arrayPushIDs[cnt];
				arrayPushMessages.add(strPushID);
			}
		} // if
		
		// Returns true only if at least one id was restored. The previous list is always replaced,
		// even when nothing is stored.
		return (arrayPushMessages.size()>0)?true:false;
	}
	
	
	// #**************** 3.) Management of favorites tasks ********************************
	// ***********************************************************************************
	
	public void storeFavoritesInUserDefaults() 
	{
		// Format is "sku;sku;", for example "A1;B2;". A SKU that contains ';' would be split on
		// reload.
		String strFavsSKUs = "";

		for(String strSKUId : arrayFavoritesSKUIds)
			strFavsSKUs = strFavsSKUs + strSKUId + ";";
		
		defaultsWrite(strFavsSKUs, "setting_LRFavorites");
	}
	
	
	
	/**
	 * Rebuilds only the id list. arrayFavorites, the product records, is not touched here.
	 */
	boolean loadFavoritesFromUserDefaults()
	{
		int cnt;
		
		String strFavsSKUs  = defaultsRead("setting_LRFavorites");
		LRDbgLog.i("LRINFO", "loadFavoritesFromUserDefaults IDs: " + strFavsSKUs);
		
		arrayFavoritesSKUIds = new ArrayList<String>();
		
		// Split all favorite SKU ids and fill into array
		if (strFavsSKUs.length() > 0)
		{
			String[] arrayFavsSKUIds = strFavsSKUs.split(";");
			String strSKUId="";
			for (cnt=0; cnt<arrayFavsSKUIds.length; cnt++)
			{
				strSKUId = arrayFavsSKUIds[cnt];
				arrayFavoritesSKUIds.add(strSKUId);
			}
		} // if
		
		return (arrayFavoritesSKUIds.size()>0)?true:false;
	}
	
	



	/**
	 * Adds a copy of the record, not the record itself, so later changes to myData do not reach
	 * the favorites. A SKU already in arrayFavorites is skipped without any change.
	 */
	public void addToFavorites(ProductRecord myData, boolean boolStoreFavorites) 
	{
		boolean addEvent = true;
		String strFavoriteSKU = myData.productSku;
		
		
		// Loop to determine if Event is already in the list
		Iterator<ProductRecord> it = arrayFavorites.iterator();
		while (it.hasNext()) 
		{
			ProductRecord fC = it.next();
            // This is an exact, case-sensitive match, while getIsInStoredFavorites ignores case.
            if (fC.productSku.equals(strFavoriteSKU) == true)
            {
            	addEvent = false;
            }
		}
		
		if (addEvent == true)
		{
			// Something new in the list
			ProductRecord event = createEmptyEvent();  
			event.copyData(myData);
			
			LRDbgLog.i("LRINFO", "addToFavorites Add to list favorite SKU = '" + event.productSku + "'");
			
			// 1.) Add SKU to favorites
			arrayFavorites.add(event);
			
			// 2.) Check if already in list of IDs
			if (getIsInStoredFavoritesIDs(event.productSku) == -1)
				arrayFavoritesSKUIds.add(event.productSku);
			
			// When false, the caller has to persist and upload the list itself, for example after
			// adding many items in a batch.
			if(boolStoreFavorites)
			{
				storeFavoritesInUserDefaults();
				storeAllSettingsInDatabase();
			}
			
		} // 	if (addEvent == true)

		
    }	 
	
	
	
	
	/**
	 * Returns the first index of an exact SKU match in the id list, or -1.
	 */
	public int getIsInStoredFavoritesIDs(String strSKU)
	{
		int indexCount;
		int nResult = -1;
		
		for (indexCount=0;indexCount<arrayFavoritesSKUIds.size();indexCount++)
		{
			// Find SKU on this position in array favorite IDs
			if (arrayFavoritesSKUIds.get(indexCount).equals(strSKU))
			{
				nResult = indexCount;
				break;
			} // if
		} // for
		
		return nResult;
	}	
	
	
	
	/**
	 * Searches the product list, not the id list, and ignores case.
	 */
	private int getIsInStoredFavorites(String strSKU)
	{
		int indexCount;
		int nResult = -1;
		
		for (indexCount=0;indexCount<arrayFavorites.size();indexCount++)
		{
			// Find SKU on this position in array favorites
			if (arrayFavorites.get(indexCount).productSku.equalsIgnoreCase(strSKU))
			{
				nResult = indexCount;
				break;
			} // if
		} // for
		
		return nResult;
	}	
	
	
	
	
	/**
	 * Deletes the SKU from the id list and, if it is present, from the product list. Returns false
	 * when the SKU is not in the id list. In that case the product list is left as it is, even if
	 * it holds that SKU.
	 */
	public boolean removeFromFavorites(String strSKU, boolean doRemoveFromP) 
	{

		boolean boolReturnValue = false;
		int indexCount = getIsInStoredFavoritesIDs(strSKU);
		
		if(indexCount < 0)
			LRDbgLog.i("LRINFO", "removeFromFavorites Unkown SKU");
		
		// Remove from favorites IDs
		if((indexCount < arrayFavoritesSKUIds.size()) && (indexCount >= 0))
		{
			boolReturnValue = true;
			favoritesChanged = true;
			
			LRDbgLog.i("LRINFO","removeFromFavorites Remove from SKU list '" + strSKU+"' at index " + indexCount);
			
			// 1.) Remove SKU from favorites id list
			arrayFavoritesSKUIds.remove(indexCount);
			
			// 2.) Get index from stored events
			int indexStoredEvent = getIsInStoredFavorites(strSKU);
			if((indexStoredEvent < arrayFavorites.size()) && (indexStoredEvent >= 0))
			{
				LRDbgLog.i("LRINFO", "removeFromFavorites Remove from favorites list '" + strSKU+"' at index " + indexStoredEvent);
				arrayFavorites.remove(indexStoredEvent);
			}
			
			if(doRemoveFromP)
			{
				storeFavoritesInUserDefaults();
				storeAllSettingsInDatabase();
			}
			
		} 
		
    	// The two lists are expected to match in length. A mismatch is only logged, not corrected.
    	if (arrayFavorites.size() != arrayFavoritesSKUIds.size())
        	LRDbgLog.e("LRINFO", "removeFromFavorites Fatal error: Favorite IDs != Favorites events !!");
		
		return boolReturnValue;
	}	


	
	private ProductRecord createEmptyEvent() 
	{
		return new ProductRecord();
	}

	
	
	private ProductRecord globalProductRecord;
	
	/**
	 * When the SKU and option are already in the cart, this changes the record found by
	 * getNrOfSKUsInShoppingChart through globalProductRecord. That search must run first, as it
	 * does on the line below.
	 */
	public void incrementShoppingCart(ProductRecord myRecord, boolean storeInP, boolean itemSelectedInList )
	{
		int nrOfItems = getNrOfSKUsInShoppingChart(myRecord); 			
		
		// An entry found with quantity 0 is still in the cart.
		if (nrOfItems == 0 && globalProductRecord == null)
		{
			// Product not in shopping cart
			ProductRecord event = createEmptyEvent();
			event.copyData(myRecord);
			if(itemSelectedInList)
			{
				// A product picked from a list with quantity 0 enters the cart with quantity 1.
				// Otherwise its copied quantity is kept, which may be 0.
				if(event.productQuantity == 0)
				{
					event.productQuantity = 1;
				}
			}
			
			LRDbgLog.i("LRINFO", "addToShoppingCart Add to shopping cart = '" + event.productSku + "'");
			
			// 1.) Add SKU to shopping cart
			arrayShoppingCart.add(event);
			shoppingcartChanged = true;
		}
		else
		{
			// Product is in cart just increment quantity
			if(globalProductRecord != null)
			{
				if(itemSelectedInList)
				{
					// The quantity is capped at 99, and any increment beyond that is ignored.
					if(globalProductRecord.productQuantity < 99)
					{
						globalProductRecord.productQuantity++;
						shoppingcartChanged = true;
					}
				}
			}
		}
	
		if(storeInP)
			storeShoppingCartInUserDefaults();
		
	} // void incrementShoppingCart( productRecord *myRecord ) 
	
	
	/**
	 * An entry whose quantity drops to 0 leaves the cart.
	 */
	public void decrementShoppingCart(ProductRecord myRecord, boolean storeInP)
	{
		int nrOfItems = getNrOfSKUsInShoppingChart(myRecord); 
		
		if(nrOfItems > 0)
		{
			// Product is in cart just decrement quantity
			if(globalProductRecord != null)
			{
				if(globalProductRecord.productQuantity > 0)
				{
					globalProductRecord.productQuantity--;
					if(globalProductRecord.productQuantity == 0)
						// Product was one time only in cart and removed completely
						arrayShoppingCart.remove(globalProductRecord);
					shoppingcartChanged = true;
				}
			}
		}
		
		if(storeInP)
			storeShoppingCartInUserDefaults();
		
	} // void decrementShoppingCart( productRecord *myRecord ) 
	
	
	
	/**
	 * Returns the quantity of the first matching cart entry, or 0. As a side effect it sets
	 * globalProductRecord to that entry, or to null when none matches.
	 */
	public int getNrOfSKUsInShoppingChart(ProductRecord myRecord)
	{
		globalProductRecord = null;
		
		Iterator<ProductRecord> it = arrayShoppingCart.iterator();
		while (it.hasNext()) 
        {
			ProductRecord fC = it.next();
            if (fC.productSku.equals(myRecord.productSku) == true)
            {
            	// SKU found now get the options 
				// Three scenarios possible 
				// 1.) Product has no options = All products with this SKU in cart
        		// 2.) Product has options but not set = First increment
        		// 3.) Product has options and are set: Try to find a cart product with the same option
        		if(myRecord.productOptionList.size() == 0)
        		{
        			globalProductRecord = fC;
        			return fC.productQuantity;
        		}
        		else if(myRecord.productOptionList.size() > 1)
        		{
        			// More than one option (e.g. a Kit)
        			globalProductRecord = fC;
        			return fC.productQuantity;
        		}
        		else 
        		{
        			// Products with one option match only when the selected index is equal, so the
        			// same SKU with a different option becomes a separate cart entry.
        			if((fC.productOptionList.size() == 1) && (myRecord.productOptionList.size() == 1))
        			{
        				// One product for shoppingcart needs options. Are they the same? 
        				if(fC.productOptionList.get(0).optionSelectedIndex == myRecord.productOptionList.get(0).optionSelectedIndex)
        				{
        					// We have two products of the same type (SKU and options selected)
        					// Store it at global location to skip multiple search in alert view hander 
        					globalProductRecord = fC;
                			return fC.productQuantity;
        				}
        			};
        		};        		
			};
		}
		
		return 0;
	}


	

	
	/**
	 * Returns the cart index of every entry that matches by the same rules as
	 * getNrOfSKUsInShoppingChart, for example [0, 3] when entries 0 and 3 match. The list is empty
	 * when none match.
	 */
	public List<Integer> getDoubleSKUsInShoppingChart(ProductRecord myRecord)
	{
		List<Integer> nResult = new ArrayList<Integer>();
		int cartIndex = -1;
		
		Iterator<ProductRecord> it = arrayShoppingCart.iterator();
		while (it.hasNext()) 
        {
			ProductRecord fC = it.next();
			cartIndex++;
            if (fC.productSku.equals(myRecord.productSku) == true)
            {
            	// SKU found now get the options 
				// Three scenarios possible 
				// 1.) Product has no options = All products with this SKU in cart
        		// 2.) Product has options but not set = First increment
        		// 3.) Product has options and are set: Try to find a cart product with the same option
        		if(myRecord.productOptionList.size() == 0)
        			nResult.add(cartIndex);
        		if(myRecord.productOptionList.size() > 1)
        			// More than one option (e.g. a Kit)
        			nResult.add(cartIndex);
        		if((fC.productOptionList.size() == 1) && (myRecord.productOptionList.size() == 1))
        		{
        			// One product for shoppingcart needs options. Are they the same? 
    				if(fC.productOptionList.get(0).optionSelectedIndex == myRecord.productOptionList.get(0).optionSelectedIndex)
    				{
    					// We have two products of the same type (SKU and options selected)
    					nResult.add(cartIndex);
    				}
        		}
			};
		}
		return nResult;
	}	
	

	
	/**
	 * Builds the favorites upload URL, e.g. "...&device=TOKEN&sku1=A1&sku2=B2". The numbering
	 * starts at 1 and follows the order of the id list.
	 */
	String buildFavoritesString()
	{
		String strResult = "";
		int nCount=0;
		String strTMP="";
		
		try {
			strTMP = URLEncoder.encode(this.stringDeviceToken, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		// If encoding the token fails, strTMP stays "", so the device parameter is sent empty.
		strResult = String.format("%s&device=%s", URL_FAVORITES, strTMP);
		
		for (String strSKUId : arrayFavoritesSKUIds)
		{
			try {
				strTMP = URLEncoder.encode(strSKUId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				strTMP = "";
			}
			
			nCount++;
			strResult = strResult + String.format(Locale.GERMAN, "&sku%d=%s", (nCount), strTMP);
		}
		return strResult;
	} // String buildFavoritesString()
	
	
	/**
	 * Drops every id that has no loaded product record, for example one no longer in the catalog.
	 * Returns the number removed and uploads the list only if something changed.
	 */
	public int removeUnkownSKUs()
	{
		int nIndex = 0;
		int nDeletedCount = 0;
		String strSKU="";
		boolean boolSKUsFound = false;
		
		
		for (nIndex=0; nIndex<arrayFavoritesSKUIds.size(); nIndex++)
		{
			strSKU = arrayFavoritesSKUIds.get(nIndex); 
			
			boolSKUsFound = false;
			
			Iterator<ProductRecord> it = arrayFavorites.iterator();
			while (it.hasNext()) 
	        {
				ProductRecord fC = it.next();
				
				if (fC.productSku.equals(strSKU)  == true)
				{
					boolSKUsFound = true;
					break;
				}
			}
			
			// Did we find the SKU in catalog ?
			
			if (boolSKUsFound == false)
			{
				LRDbgLog.i("LRINFO", "removeUnkownSKUs Index: "+nIndex+":"+strSKU);
	
				// SKU does not exist, delete from list
				arrayFavoritesSKUIds.remove(nIndex);
				// Stay on this index, the next SKU moved into it
				nIndex--;
				nDeletedCount++;
			}
			
		} // for
		
		if(nDeletedCount > 0)
			storeAllSettingsInDatabase();
		
		return nDeletedCount;
		
	}
	
	
	

	/**
	 * The player releases itself when playback ends. create can return null if the resource cannot
	 * be opened.
	 */
	public void playSound() 
	{
		MediaPlayer mediaPlayer = MediaPlayer.create( this, R.raw.new_msg ); 
        
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
        {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	mp.release();
            }
        });
        
        mediaPlayer.start();
	}
	
	
	
	/**
	 * Today's date as an int, e.g. 31 Dec 2023 gives 20231231. Written with Latin digits, the int
	 * can be compared numerically.
	 */
	public int getYearMonthInfo() 
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		
		return Integer.parseInt(df.format(new Date()));
	}
	
	public void storeLastCatalogUpdate()
	{
		defaultsWrite(String.valueOf(getYearMonthInfo()), "lastCatalogUpdate");	
	}
	
	
	
	// #**************** 5.) Management of shopping cart tasks ****************************
	// ***********************************************************************************
	
	public void storeShoppingCartInUserDefaults() 
	{
		String strShoppingcart = "";

		for(ProductRecord myRecord : arrayShoppingCart)
		{
			// Do not save if quantity == 0
			if(myRecord.productQuantity > 0)
			{ 	// Save article in shopping cart
				strShoppingcart = strShoppingcart + myRecord.productSku + "," + myRecord.productQuantity;
				String strOptions = "";
				// Get the stored options
				for(OptionEntryRecord option : myRecord.productOptionList)
				{
					if((option.optionSelectedIndex>=0) && option.optionsAlreadySet)
						strOptions = strOptions + "," + option.optionSelectedIndex;
					else
						strOptions = strOptions + ", -1";
				}
				strShoppingcart = strShoppingcart + strOptions + ";";
			}
		}

		defaultsWrite(strShoppingcart, "setting_LRShoppingCart");
	} // void storeShoppingCartInUserDefaults() 

	
	
	/**
	 * Fills only arrayShoppingCartSKUIds, the stored entries, not arrayShoppingCart. A quantity
	 * that is not a number becomes 0, and an option that is not a number becomes -1.
	 */
	public boolean loadShoppingCartFromUserDefaults()
	{
		int cnt;
		
		String strCartEntries  = defaultsRead("setting_LRShoppingCart");
		LRDbgLog.i("LRINFO", "loadShoppingCartFromUserDefaults IDs: " + strCartEntries);
		
		arrayShoppingCartSKUIds = new ArrayList<ShoppingCartStorageRecord>();
		
		// Split all shopping cart entries and fill into array
		if (strCartEntries.length() > 0)
		{
			String[] arrayCartEntries = strCartEntries.split(";");
			String strSKUId = "";
			
			for (cnt=0; cnt<arrayCartEntries.length; cnt++)
			{
				ShoppingCartStorageRecord myRecord = new ShoppingCartStorageRecord(); 
				
				strSKUId = arrayCartEntries[cnt];
				String[] arraySKUIds = strSKUId.split(",");
				if(arraySKUIds.length>0)
					myRecord.productSku = arraySKUIds[0];
				if(arraySKUIds.length>1)
				{
					try
					{
						myRecord.productQuantity = Integer.parseInt(arraySKUIds[1]);
					}
					catch (NumberFormatException e)
					{	
						myRecord.productQuantity = 0;
					}
				}

				if(arraySKUIds.length>2)
				{
					int cntS = 2;
					while(cntS < arraySKUIds.length) {
						try
						{
							myRecord.productSelectedOptions.add(Integer.parseInt(arraySKUIds[cntS]));
						}
						catch (NumberFormatException e)
						{	
							myRecord.productSelectedOptions.add(-1);
						}
						cntS++;
					}
				}

				
				arrayShoppingCartSKUIds.add(myRecord);
			}
		} // if
		
		return (arrayShoppingCartSKUIds.size()>0)?true:false;
	}
	


	
	/**
	 * Returns every index with an exact SKU match, since one SKU can be stored several times with
	 * different options.
	 */
	public List<Integer> getIsInStoredShoppingCartIDs(String strSKU)
	{
		int indexCount;
		List<Integer> nResult = new ArrayList<Integer>();
		
		for (indexCount=0;indexCount<arrayShoppingCartSKUIds.size();indexCount++)
		{
			// Find SKU on this position in array shopping cart IDs
			if (arrayShoppingCartSKUIds.get(indexCount).productSku.equals(strSKU))
			{
				nResult.add(indexCount);
			}
		} // for
		
		return nResult;
	}	

	
	
	
	/**
	 * Only the favorites are uploaded, in the background. The server reply is ignored.
	 */
	public void storeAllSettingsInDatabase()
	{

		// Send the favorites list to the server
		String strURL = buildFavoritesString();
		
		startDataDownload(stringAnswerFromServer, strURL);
		
	} // void storeAllSettingsInDatabase()

	
	
	// Transfer the data to the server
    void startDataDownload(String queryString, String textString)
    {
		LRDbgLog.i("LRINFO", "startDataDownload Favorites to database: " + arrayFavoritesSKUIds.size() + " SKU IDs" );

		// The first argument is stringAnswerFromServer. The URL to call is passed to execute.
		LRTransferDataToServerTask dataTask = new LRTransferDataToServerTask(queryString);
		
		dataTask.setReadyListener(new LRTransferDataToServerTask.ReadyListener() 
        {
			@Override
			public void somethingHappened(String result) 
			{
			}
		});
		dataTask.execute(textString);
    }

    
	
	
	
	// #**************** 7.) Installation implementation **********************************
	// ***********************************************************************************	
    public class Installation 
    {
    	private static final String INSTALLATIONSTR = "lrshopinstallation";

    	private String sID = null;

    	/**
    	 * The result is cached in this instance only. Init creates a new instance on each call, so
    	 * each call reads the file again.
    	 */
    	public synchronized String id(Context context) 
    	{

    		if (sID == null)
    		{  
    			File installation = new File(context.getFilesDir(), INSTALLATIONSTR);
	    		try 
	    		{
	    			if (!installation.exists()) 
	    			   {
	    				writeInstallationFile(installation);
	    			   }
			    		sID = readInstallationFile(installation);
	    		} 
	    		catch (Exception e) 
	    		{
			    			// An I/O failure is rethrown unchecked, so Init fails instead of
			    			// running without an id.
			    			throw new RuntimeException(e);
			    		}
    		}
    		return sID;
    	}

    
    	private String readInstallationFile(File installation) throws IOException 
    	{
	    		RandomAccessFile f = new RandomAccessFile(installation, "r");
	    		byte[] bytes = new byte[(int) f.length()];
	    		f.readFully(bytes);
	    		f.close();
	    		// Uses the platform default charset, which suits the ASCII UUID written below.
	    		return new String(bytes);
    	}

    	private void writeInstallationFile(File installation) throws IOException 
    	{
	    		FileOutputStream out = new FileOutputStream(installation);
	    		String id = UUID.randomUUID().toString();
	    		out.write(id.getBytes());
	    		out.close();
    	}
    }    
	
    
	

}
