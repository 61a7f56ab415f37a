package com.milavia.lrshop.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.Records.SKUPriceRecord;
import com.milavia.lrshop.Records.ShoppingCartStorageRecord;
import com.milavia.lrshop.catalog.LRParseOperationCatalog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

//****************************************
// Universeller AsyncTask zum Daten parsen
// Einzelne Fälle werden ueber parserType behandelt


public class LRUniversalDownloadAndParseTask extends AsyncTask<String, String, String> {
	
	/**
	 * When this is false, the cached file is tried first. doInBackground sets it to true whenever
	 * it falls back to the network, and that is what decides whether the download gets cached.
	 */
	private boolean loadFromServer = true;
	private String fileName = "";
	private int parserType = 0;
	private Handler msgHandler = null;
	private boolean noError = false;
	private Context cContext;
	private TextView debugTextView;
	
	
	// Konstruktor
	public LRUniversalDownloadAndParseTask(TextView debugTV, boolean overrideLoadFromServerSetting, Context targetContext, String fileName, int parserType, Handler remoteHandler)
	{
		this.debugTextView = debugTV;
		this.loadFromServer = overrideLoadFromServerSetting;
		this.cContext = targetContext;
		this.fileName = fileName;
		this.parserType = parserType;
		this.msgHandler = remoteHandler;
	}
	
	
	//***************************************************************
	// Methode zum Senden von Meldungen an den Main Looper der Activity / des Threads aus dem später Downloads oder Cachezugriffe angefordert werden sollen
	private void threadMsg(String msg) {
		// msg.equals(null) is always false for a non-null msg, so this check only skips empty
		// messages and a missing handler.
		if((msg.equals(null) || msg.equals("")) || (msgHandler == null)) 
			return;
		Message msgObj = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("message", msg);
		msgObj.setData(b);
		msgHandler.sendMessage(msgObj);
	}
	
	
	//*******************************************************************
	// Netwerk Operationen (Herunterladen etc.) im ThreadPool von AsyncTask durchführen !!!
	//*******************************************************************
    protected String doInBackground(String... urls) {

        try {
        	// Daten Downloaden oder im Speicher suchen
        	byte[] data = null;
        	
        	if(loadFromServer == false) {
        		publishProgress(" Lade Daten ...");
        		data = loadCatalogFromUserDefaults();
        	}
        	// The cache read returns an array that is zero-filled when nothing is cached, so a zero
        	// first byte is treated as "no cached catalog". When loadFromServer is already true,
        	// data is null here and the network is used directly.
        	if(data == null || data[0] == 0){
        		loadFromServer = true;
        		publishProgress(" Verbinde mit Server ...");

        		LRDbgLog.i("LRINFO", "doInBackground loadXmlFromNetworkAsByteArray");
        		data = loadXmlFromNetworkAsByteArray(urls[0]); // wenn in Storage keine Datan dann vom Server holen
        	}
        	// The download can return null, and then this line throws a NullPointerException,
        	// which the catch blocks do not handle.
        	InputStream is = new ByteArrayInputStream(data);
        	String retStr = "";
	        
        	LRGlobalData appData = (LRGlobalData) cContext.getApplicationContext();
        	
        	// Katalog
        	if(parserType == 0)
        	{
        		LRParseOperationCatalog catalog = new LRParseOperationCatalog();
        		List<CategoryRecord> categoryList = catalog.parse(is);
        		createCateoryList(categoryList);
        		
        		// bei neuer Datei im Storage abspeichern
        		if(loadFromServer  == true) {
        			// Only freshly downloaded data is written back, so a catalog loaded from the
        			// cache is never rewritten or re-stamped.
        			storeCatalogInUserDefaults(data);
        			appData.storeLastCatalogUpdate();
        		}
        		
        		appData.loadingCatalogDone = true;
        		retStr = "Kategorien: " + categoryList.size();
        		noError = true;
        	}
        	
        	// Any parserType other than 0 parses nothing, returns an empty string and leaves
        	// noError false, so "done" is never sent.
        	publishProgress(retStr);
        	return retStr;

        } catch (IOException e) {
        	threadMsg("error");
            return "Error";
        } catch (XmlPullParserException e) {
        	threadMsg("error");
        	LRDbgLog.i("LRINFO", "Parser Task "+ e.getMessage());
        	return "Error";
        }
    }
     
    
    //***********************************************************************
    // Wird ausgeführt wenn der Loader fertig ist
    //***********************************************************************
    protected void onPostExecute(String result) {
    	// "done" goes to the handler only after a successful catalog parse; errors already sent
    	// "error" from doInBackground.
    	if(noError)
    		threadMsg("done");

		LRDbgLog.i("LRINFO", "LRUniversalDownloadAndParseTask " + result);
    }
    
    protected void onProgressUpdate(String... progress){
    	if(debugTextView != null)
		debugTextView.setText(progress[0]);
    	// This length check comes after progress[0] has already been read above, so it does not
    	// protect that read.
    	if(progress.length > 0)
    		LRDbgLog.i("LRINFO", "LRUniversalDownloadAndParseTask " + progress[0]);
    }
    
    
    //***************************************************************
    // Produktliste anlegen, Favoriten und Warenkorb updaten
    //***************************************************************
    public void createCateoryList(List<CategoryRecord> categoryList) {    	
    	// Category Ids number every parsed category in order, including empty ones that are then
    	// skipped, so the kept categories can have gaps in their Ids.
    	int i = 0;
    	int k = 0;
    	int l = 0;
    	
    	// Kataegorien IDX hochschrauben und Produktliste anlegen
    	LRDbgLog.i("LRINFO", "createCateoryList Start");
    	LRGlobalData appData = (LRGlobalData) cContext.getApplicationContext();
    	appData.catalogRecords = new ArrayList<CategoryRecord>();
    	// The cart is rebuilt from the entries stored last, not from those read at start
    	appData.loadShoppingCartFromUserDefaults();
    	appData.arrayShoppingCart.clear();
    	
    	i = 0;
	    	for(CategoryRecord catRecord: categoryList) {
	    		catRecord.Id = i;
	    		i++;
        		publishProgress("Verarbeite Datensatz " + i);
	    		
	    		// wenn keine Produkte in der Liste nichts adden
	    		if(catRecord.categoryProducts.size() < 1) {
    	        	LRDbgLog.i("LRINFO", "createCateoryList Remove category : " + i + " " + catRecord.categoryNameStr);
	    			continue;
	    		}
    		
	    		appData.catalogRecords.add(catRecord);
	    		
	    		// Produkt Liste
	    		for(ProductRecord prodRecord: catRecord.categoryProducts) {
	
	    	        // Prozent für Angebote errechnen
	    			prodRecord.productPercent = 0.0f;
	    			if (prodRecord.hasSpecialPrice() && prodRecord.productPrice > 0)
	    			{
	    				// Example: price 20.0 and special price 15.0 give ((20 - 15) / 20) * 100 =
	    				// 25 percent. The price > 0 check keeps this from dividing by zero.
	    				prodRecord.productPercent = ((prodRecord.productPrice - prodRecord.productSpecialPrice) / prodRecord.productPrice) * 100;
	    			}
	
	    			// Favoriten anlegen
		    		if(appData.getIsInStoredFavoritesIDs(prodRecord.productSku) != -1) {
		    			appData.addToFavorites(prodRecord,false);
		    		}
		    		
		    		// Warenkorb anlegen
		        	List<Integer> cartIndexes = appData.getIsInStoredShoppingCartIDs(prodRecord.productSku);
		        	
		        	
		        	// Each stored cart entry for this SKU restores its quantity and its selected
		        	// option indices, matched by position. Stored options beyond those the product
		        	// still has are dropped.
		        	for(int cartIndex : cartIndexes){
		        		ShoppingCartStorageRecord cartStorageRecord = appData.arrayShoppingCartSKUIds.get(cartIndex); 
		        		prodRecord.productQuantity = cartStorageRecord.productQuantity;
		                if(prodRecord.productOptionList.size() > 0) {
		                	for(l = 0; l < cartStorageRecord.productSelectedOptions.size() && l < prodRecord.productOptionList.size(); l++){
		                		k = cartStorageRecord.productSelectedOptions.get(l);
	                    		prodRecord.productOptionList.get(l).optionSelectedIndex = k;
	                    		prodRecord.productOptionList.get(l).optionsAlreadySet = true;
		                	}
		                }
		                appData.incrementShoppingCart(prodRecord,false,false);
		        	}
	    		}
	    	}    		
    
	    // unbekannte SKUs entfernen
	   	appData.removeUnkownSKUs();
	   	
        LRDbgLog.i("LRINFO", "createCateoryList storeAllSettingsInDatabase");
	   	// This runs after favorites and the cart have been rebuilt and unknown SKUs removed, so
	   	// the saved settings match the new catalog.
	   	appData.storeAllSettingsInDatabase(); // nach Kategorie Code
	   	
	   	// Liste mit SKUs und Preisen sowie Angebotsliste aufbauen
	   	buildSKUAndPriceArray();
	   	LRDbgLog.i("LRINFO", "createCateoryList done");
    }
    
    /**
     * Builds one price entry per distinct SKU, using the first occurrence across categories, and a
     * sorted offers list. The duplicate check is a linear scan, so the cost grows quadratically
     * with the number of products.
     */
    void buildSKUAndPriceArray()
    {
    	LRGlobalData appData = (LRGlobalData) cContext.getApplicationContext();
    	appData.arraySKUAndPrice = new ArrayList<SKUPriceRecord>();
    	appData.arrayOffers = new ArrayList<ProductRecord>();
    	
    	// Array erstellen
    	for (CategoryRecord catRecords: appData.catalogRecords)
    	{
    		for (ProductRecord prodRecords : catRecords.categoryProducts)
    		{
    			boolean newRecord = true;
    			
    			// doppelte SKUS (Multine Produkte) nicht doppelt in der Liste haben
    			for (SKUPriceRecord skRecords: appData.arraySKUAndPrice)
    			{
    				if (skRecords.productSku.equals(prodRecords.productSku))
    				{
    					newRecord = false;
    					break;
    				}
    			}
    			if (newRecord)
    			{
    				SKUPriceRecord skuRecord = new SKUPriceRecord();
    				skuRecord.productSku = prodRecords.productSku;
    				
    				// Gibt es ein Sonderangebot
    				if (prodRecords.hasSpecialPrice())
    				{
    					skuRecord.productActualPrice = prodRecords.productSpecialPrice;
    					appData.arrayOffers.add(prodRecords);
    				}
    				else
    				{
    					skuRecord.productActualPrice = prodRecords.productPrice;
    				}
    				appData.arraySKUAndPrice.add(skuRecord);
    			}
    		}
    	}
    	
    	Collections.sort(appData.arrayOffers);
    }

    
    //***************************************************************
    // Methoden für das Laden von Daten aus dem Netzwerk, Dateisystem oder Storage
    //***************************************************************
    private byte[] loadXmlFromNetworkAsByteArray(String urlString) throws IOException {
        InputStream stream = null;

        try {
            LRDbgLog.i("LRINFO", "loadXmlFromNetworkAsByteArray + downloadUrl");
            stream = downloadUrl(urlString);
        }
        catch(Throwable tx)
        {
        	// A Throwable caught here can only be an IOException or an unchecked throwable, so the
        	// precise rethrow still matches the method's throws clause.
        	throw tx;
        }
        
        // Returns null when no stream was obtained.
        byte[] bytesData = null;
        if(stream != null){
            LRDbgLog.i("LRINFO", "loadXmlFromNetworkAsByteArray + download done");
            bytesData = readBytes(stream );
        	LRDbgLog.i("LRINFO", "loadXmlFromNetworkAsByteArray Read " + bytesData.length + " Bytes");
        	stream.close();
        }
        return bytesData;
    }
    
    public byte[] readBytes(InputStream inputStream) throws IOException {
    	  // this dynamically extends to take the bytes you read
    	ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    	
    	  // this is storage overwritten on each iteration with bytes
    	int bufferSize = 1024;
    	byte[] buffer = new byte[bufferSize];
    	  // we need to know how may bytes were read to write them to the byteBuffer
    	int len = 0;
    	// The progress is published after every chunk of up to 1024 bytes.
    	while ((len = inputStream.read(buffer)) != -1) {
    		byteBuffer.write(buffer, 0, len);
    		publishProgress("Geladen: " + byteBuffer.size() + " Bytes");
    	}
    	  
    	  // and then we can return your byte array.
    	return byteBuffer.toByteArray();
    }
    
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The read timeout of 10 s applies to each read; the connect timeout is 15 s.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }
	//----------------------------------------------- Katalog als Datei im App-Speicher ablegen
	public void storeCatalogInUserDefaults(byte[] bytes)
	{
		try {
	        
	        // Writing with MODE_PRIVATE replaces any previous file. The bytes are decoded as UTF-8
	        // and re-encoded with the default charset, so this is byte-identical only when that
	        // charset is UTF-8.
	        OutputStreamWriter osw = new OutputStreamWriter(cContext.openFileOutput(  fileName , Context.MODE_PRIVATE));
	        
	        String xmldataString = new String(bytes, "UTF-8");
	
	        osw.write(xmldataString);
	        osw.flush();
	        osw.close();
	        // The logged count is in characters, not bytes.
	        LRDbgLog.i("LRINFO", "storeCatalogInUserDefaults The contents are saved in the file: " + xmldataString.length() + " Bytes" );
		} 
		catch (Throwable t) {
			LRDbgLog.e("LRINFO", "storeCatalogInUserDefaults Exception: " + t.toString());
		}
	}
	
	//----------------------------------------------- Inhalt des Katalogs zurück liefern
	public byte[] loadCatalogFromUserDefaults()
	{
	
		// A missing file leaves this buffer of zeros, which the caller takes as "no cached catalog".
		byte[] bytes= new byte[2000000]; // 2MB
		try {
	        InputStream in = cContext.openFileInput(fileName);
	        // The buffer is sized to the whole file, at least one byte, so that an empty file
	        // reads as a single zero byte.
	        bytes = new byte[Math.max(in.available(), 1)];
	
	        DataInputStream mDIS = new DataInputStream(in);
	        mDIS.readFully(bytes);
	        
	        String xmldataString = new String(bytes, "UTF-8");
	        
	        mDIS.close();
	        in.close();
	        LRDbgLog.i("LRINFO", "loadCatalogFromUserDefaults The contents loaded from file: " + xmldataString.length() + " Bytes");
		} 
		catch (Throwable t) {
			LRDbgLog.e("LRINFO", "loadCatalogFromUserDefaults Exception: " + t.toString());
		}
		// Never returns null: on any failure the caller gets a partly filled or all-zero buffer.
		return bytes;
	}
}
