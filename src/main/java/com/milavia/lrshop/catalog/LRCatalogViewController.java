/*
 * Shows the product catalog as an expandable category tree or as a flat list of search results,
 * and only one of the two is visible at a time. The categories come from the application-wide
 * catalogRecords. buildExpandableAdapter keeps the categories whose parent id equals
 * selectedCategoryParentID, GroupClick goes one level deeper or toggles a category's products, and
 * resetCatalog returns to the root level. The SearchView callbacks run getHitsInCatalog, which
 * fills the static searchRecords, then rebuild the search adapter and switch views through
 * updateListViews. The static lists and selectedRow are exposed through static getters, so
 * onCreate must have filled them before anything reads them.
 */
package com.milavia.lrshop.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.LRMainActivity;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.impressum.LRImpressumViewController;
import com.milavia.lrshop.settings.LRSettingsViewController;

import java.util.ArrayList;
import java.util.Locale;

public class LRCatalogViewController extends Activity
implements SearchView.OnQueryTextListener,
                        SearchView.OnCloseListener
{
   ListView tableSearch;
   ExpandableListView tableExpandable;
   LRCatalogExpandableItemAdapter expandableAdapter;
   TextView infoTxt;
   SearchView searchProduct;
   
   Button categoriesButton;
   
   String searchStr = "";
   /**
    * Static, so the static getters can reach it; it holds results in the order found, each SKU at
    * most once after a clearing search.
    */
   static ArrayList<ProductRecord> searchRecords;
   /**
    * Points at the application's own list rather than a copy, so flags set here (showProducts,
    * rowInTable, searchResults, foundInSearch on products) are seen app-wide.
    */
   static ArrayList<CategoryRecord> catalogRecords;
   /**
    * Categories shown at the current tree level, in adapter order; GroupClick indexes it by group
    * position, so it must always match the adapter currently set on tableExpandable.
    */
   static ArrayList<CategoryRecord> catalogExpandableRecords;
   /**
    * Stays -1 until a search row is clicked; its parity decides which alternating background the
    * previously highlighted row gets back.
    */
   static int selectedRow = -1;
   /**
    * The search row view currently painted blue; kept so the old highlight can be undone on the
    * next click.
    */
   private View currentSelectedView;
   private Tracker mTracker;
   
   // Die Root-Parent ID der Catalog-Einträge. Das ist immer 2!!
   final int LR_CATAGORY_ROOT_PARENT_ID = 2;
   
   // Aktueller Pfad in der Kategorien-Baum-Struktur:
   int selectedSection;
   /**
    * Parent id whose children form the visible level; the root is the constant 2, and -1 would
    * make buildExpandableAdapter produce an empty list.
    */
   int selectedCategoryParentID;
   
   private GoogleAnalytics mGaInstance;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      mGaInstance = GoogleAnalytics.getInstance(this);
      mTracker = LRMainActivity.getDefaultTracker();
      
      // A new static list on each creation replaces any earlier instance's results.
      searchRecords = new ArrayList<ProductRecord>();
      
      setContentView(R.layout.lr_catalog_viewcontroller);
      
      tableSearch = (ListView) findViewById(R.id.LRCatalog_List);
      tableSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            ClickShow(view, position);
         }
      });
      
      tableExpandable = (ExpandableListView) findViewById(R.id.LRCatalog_ExpandableList);
      tableExpandable.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
      {
         @Override
         public boolean onGroupClick(
            ExpandableListView parent,
            View v,
            int groupPosition,
            long id)
         {
            LRDbgLog.i("LRINFO", "onGroupClick GroupPosition: " + groupPosition);
            // GroupClick returns false when it has swapped in a subcategory adapter; the listener
            // then returns true and consumes the click. When it returns true, the group is
            // collapsed explicitly and false is returned, so the list still runs its default click
            // handling.
            boolean close = GroupClick(groupPosition);
            if (close) tableExpandable.collapseGroup(groupPosition);
            return !close;
         }
      });
      
      categoriesButton = (Button) findViewById(R.id.LRCatalog_ButtonCategories);
      categoriesButton.setOnClickListener(categoriesListener);
      categoriesButton.setBackgroundResource(R.drawable.lt_button_default_gray_gradient);
      
      // Das TextField zeigt Hilfe-Informationen
      infoTxt = (TextView) findViewById(R.id.LRCatalog_TextInfo);
      infoTxt.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_DARK_GRAY));
      String msg = "Start ...";
      infoTxt.setText(msg);
      
      searchProduct = (SearchView) findViewById(R.id.LRCatalog_SearchView);
      searchProduct.setSubmitButtonEnabled(true);
      searchProduct.setOnQueryTextListener(this);
      searchProduct.setOnCloseListener(this);
      
      // Opening the search field switches straight to the flat result list, even before any query
      // is typed.
      searchProduct.setOnSearchClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // user has opened search view
            tableSearch.setVisibility(View.VISIBLE);
            tableExpandable.setVisibility(View.GONE);
            infoTxt.setText("Suche");
         }
      });
      
      // Start at the root level with no category section chosen.
      selectedSection = -1;
      selectedCategoryParentID = LR_CATAGORY_ROOT_PARENT_ID;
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
   
   // Start Menu:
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
      switch (item.getItemId())
      {
         case R.id.HKMenu_Impressum:
            Intent myIntent = new Intent(getBaseContext(), LRImpressumViewController.class);
            startActivity(myIntent);
            return true;
         case R.id.HKMenu_Settings:
            Intent settingsIntent = new Intent(getBaseContext(), LRSettingsViewController.class);
            startActivity(settingsIntent);
            return true;
      }
      return super.onOptionsItemSelected(item);
   }
   
   View.OnClickListener categoriesListener = new View.OnClickListener()
   {
      public void onClick(View v)
      {
         // Alle Kategorien aktualisieren:
         resetCatalog();
      }
   };
   
   //////////////////////////////////////////////////////////////////////////////
   
   /** Called when leaving the activity */
   @Override
   public void onPause()
   {
      super.onPause();
   }
   
   /** Called when returning to the activity */
   @Override
   public void onResume()
   {
      super.onResume();
      
      // Screen views are only reported when the main activity supplied a tracker.
      if (mTracker != null)
      {
         mTracker.setScreenName("LR Catalog");
         mTracker.send(new HitBuilders.ScreenViewBuilder().build());
      }
      
      setTitle("LR Shop: Katalog");
      
      // When this activity is embedded in a parent activity, the parent's title is set as well, so
      // the visible title changes.
      if (getParent() != null)
      {
         getParent().setTitle("LR Shop: Katalog");
      }
      
      // This runs first, so a pending request to show the shopping cart switches tabs before the
      // catalog is rebuilt.
      checkChangeToShoppingCart();
      
      // The shared catalog must already be loaded into LRGlobalData, because every category and
      // search operation here iterates it; a catalog reload makes a new list, so it is taken again.
      catalogRecords = ((LRGlobalData) getApplicationContext()).catalogRecords;
      // Build the Catalog from the records:
      if (searchStr.length() == 0 && selectedCategoryParentID == LR_CATAGORY_ROOT_PARENT_ID)
      {
         buildSearchAdapter();
         buildExpandableAdapter();
         updateListViews();
      }
      
      tableSearch.invalidateViews();
      
      closeKeyboard();
      
      LRGlobalData appData = (LRGlobalData) getApplicationContext();
      
      // A root group index requested elsewhere: the catalog is reset first so the index refers to
      // the root list. Group 0 is also expanded explicitly, and the field is set back to -1 so the
      // request acts only once.
      if (appData.expandGroup >= 0)
      {
         // Alle Kategorien aktualisieren:
         resetCatalog();
         GroupClick(appData.expandGroup);
         if (appData.expandGroup == 0)
            tableExpandable.expandGroup(appData.expandGroup);
         appData.expandGroup = -1;
      }
   }
   
   void checkChangeToShoppingCart()
   {
      LRGlobalData appData = (LRGlobalData) getApplicationContext();
      
      if (appData.changeToShoppingCart)
      {
         appData.changeToShoppingCart = false;
         // The flag is cleared before switching, so the jump to tab index 4 happens only once per
         // request.
         appData.tabhostController.setTab(4);
      }
   }
   
   void ClickShow(View view, int index)
   {
      LRDbgLog.i("LRINFO", "onItemClick selected: " + index);
      // Click positions outside the current results are ignored.
      if (index < searchRecords.size())
      {
         if (currentSelectedView != null && currentSelectedView != view)
         {
            // Restores the old highlight by the parity of the old selectedRow: even rows white,
            // odd rows light gray (for example, a previous row 3 turns light gray). This must
            // happen before selectedRow is overwritten below.
            if (selectedRow % 2 == 0)
               currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_WHITE));
            else
               currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_LIGHT_GRAY));
         }
         currentSelectedView = view;
         currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_BLUE));
         
         selectedRow = index;
         tableSearch.invalidateViews();
         
         // Show dialog box for selected product:
         Intent myIntent = new Intent(this, LRProductDetailViewController.class);
         
         myIntent.putExtra("productrecord", searchRecords.get(selectedRow));
         
         // Für den "Vor"-Blätter-Button muss die zugrunde liegende Produkt-Liste übergeben werden:
         CategoryRecord categoryRecord = new CategoryRecord();
         categoryRecord.categoryNameStr = "Suche";
         categoryRecord.categoryProducts = searchRecords;
         
         myIntent.putExtra("categoryrecord", categoryRecord);
         startActivity(myIntent);
         
         overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      }
   }
   
   //////////////////////////////////////////////////////////////////////////////
   
   LRCatalogProductItemAdapter searchAdapter = null;
   
   public void buildSearchAdapter()
   {
      // The adapter gets one-based id strings, one per result; for example, 3 results give "1",
      // "2", "3". The array has a fixed size, so the adapter must be rebuilt whenever
      // searchRecords changes.
      int count = searchRecords.size();
      
      String[] rowIDs = new String[count];
      
      for (int row = 0; row < rowIDs.length; ++row)
      {
         rowIDs[row] = Integer.toString(row + 1);
      }
      
      searchAdapter = new LRCatalogProductItemAdapter(this, R.layout.lr_catalog_product_cell, rowIDs);
   }
   
   //////////////////////////////////////////////////////////////////////////////
   
   void buildExpandableAdapter()
   {
      // A fresh list object is created on each call, so the static reference and the adapter
      // always agree.
      catalogExpandableRecords = new ArrayList<CategoryRecord>();
      
      // Hier die anzuzeigenden Einträge hinzufügen:
      if (selectedCategoryParentID != -1)
         for (CategoryRecord catRec : catalogRecords)
            if (catRec.categoryPid == selectedCategoryParentID)
            {
               catalogExpandableRecords.add(catRec);
               Log.i("buildExpandableCategoryAdapter", String.format(Locale.getDefault(), "Cat. Pid:%3d Id:%3d (%s, %s)",
                     catRec.categoryPid,
                     catRec.categoryId,
                     catRec.categoryNameStr,
                     catRec.categorySubNameStr));
            }
      
      // The activity is passed both as context and as the owner the adapter calls back into.
      expandableAdapter = new LRCatalogExpandableItemAdapter(this, this, catalogExpandableRecords);
   }
   
   //////////////////////////////////////////////////////////////////////////////
   
   // Returns true, if the group can be closed:
   boolean GroupClick(int index)
   {
      boolean ret = true;
      
      // index is a group position in catalogExpandableRecords; a position outside that list
      // throws.
      CategoryRecord catRec = catalogExpandableRecords.get(index);
      int sectionID = catRec.categoryId;
      
      setTitle("LR Shop: " + catRec.categorySubNameStr);
      
      // At root level, a category with children becomes the new parent. For example, category 10
      // with three records of Pid 10 shows those three and "…: 3 Unterkategorien", and false is
      // returned so the group is not collapsed.
      if (selectedCategoryParentID == LR_CATAGORY_ROOT_PARENT_ID)
      {
         // Haben wir Unterkategorien?
         int categoriesCount = 0;
         for (CategoryRecord catRecTmp : catalogRecords)
            if (catRecTmp.categoryPid == catRec.categoryId)
            {
               categoriesCount++;
            }
         if (categoriesCount > 0)
         {
            selectedCategoryParentID = catRec.categoryId;
            buildExpandableAdapter();
            tableExpandable.setAdapter(expandableAdapter);
            
            String infoStr = String.format(Locale.getDefault(), "%s: %d Unterkategorien", catRec.categorySubNameStr, categoriesCount);
            infoTxt.setText(infoStr);
            ret = false;
         }
         else
         {
            // Wir listen die Produkte auf bzw. klappen sie wieder zu:
            catRec.showProducts = !catRec.showProducts;
            selectedSection = sectionID;
            
            String infoStr = String.format(Locale.getDefault(), "%s: %d Produkte", catRec.categorySubNameStr, catRec.categoryProducts.size());
            infoTxt.setText(infoStr);
         }
      }
      else
      {
         // Immer Produkte anzeigen:
         catRec.showProducts = true;
         selectedSection = sectionID;
         
         Log.i("Headerclick", "Selected Section " + selectedSection);
         
         if (catRec.showProducts)
         {
            String infoStr = String.format("%s: %d Produkte", catRec.categorySubNameStr, catRec.categoryProducts.size());
            
            infoTxt.setText(infoStr);
         }
         else
         {
            String infoStr = String.format("%s", catRec.categoryNameStr);
            infoTxt.setText(infoStr);
         }
      }
      return ret;
   }
   
   //////////////////////////////////////////////////////////////////////////////
   
   void updateListViews()
   {
      Log.i("LRCatalogViewController", "updateListView");
      
      // The mode follows searchStr alone: any non-empty query shows the flat list, otherwise the
      // category tree is shown.
      if (searchStr.length() > 0)
      {
         tableSearch.setAdapter(searchAdapter);
         infoTxt.setText(" " + searchRecords.size() + " Produkte");
         
         tableSearch.setVisibility(View.VISIBLE);
         tableExpandable.setVisibility(View.GONE);
      }
      else
      {
         tableExpandable.setAdapter(expandableAdapter);
         infoTxt.setText(String.valueOf(catalogExpandableRecords.size()) + " Kategorien");
         
         tableSearch.setVisibility(View.GONE);
         tableExpandable.setVisibility(View.VISIBLE);
      }
   }
   
   //////////////////////////////////////////////////////////////////////////////
   
   public static ProductRecord GetbyId(int id)
   {
      // An id at or past the end logs an error and falls back to the first result instead of
      // throwing.
      if (id < searchRecords.size())
         return (searchRecords.get(id));
      else
         // An error occured!
         Log.e("ProductRecord GetbyId", "Fatal Error: index out of bounds!");
      
      return (searchRecords.get(0));
   }
   
   public static int GetSelectedRow()
   {
      return (selectedRow);
   }
   
   public static CategoryRecord CategoryGetbyId(int id)
   {
      // Same fallback as GetbyId, but on the full category list.
      if (id < catalogRecords.size())
         return (catalogRecords.get(id));
      else
         // An error occured!
         Log.e("CategoryGetbyId", "Fatal Error: index out of bounds!");
      
      return (catalogRecords.get(0));
   }
   
   //////////////////////////////////////////////////////////////////////////////
   
   //////////////////////////////////////////////////////////////////////////////
   // SearchView-Methods:
   
   @Override
   public boolean onQueryTextSubmit(String searchQuery)
   {
      // Submitting clears the old results and collects deduplicated ones, then rebuilds and shows
      // them. The found count replaces the text set by updateListViews, and the keyboard is
      // hidden.
      int count = getHitsInCatalog(searchQuery, true);
      
      buildSearchAdapter();
      
      updateListViews();
      
      String msg = String.format(Locale.getDefault(), "Gefunden: %d Produkt(e)", count);
      infoTxt.setText(msg);
      
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getCurrentFocus()
            .getWindowToken(), 0);
      
      // Returning false leaves the SearchView's default submit handling in place.
      return false;
   }
   
   @Override
   public boolean onQueryTextChange(String query)
   {
      String msg;
      
      // While typing, only hits are counted and searchRecords is left untouched. Without the
      // clearing pass there is no SKU dedup, so a product listed in two categories counts twice
      // here but only once after submit.
      if (!query.isEmpty())
      {
         // User is typing:
         searchStr = query;
         
         int count = getHitsInCatalog(query, false);
         
         msg = String.format(Locale.getDefault(), "Treffer im Katalog: %d", count);
         infoTxt.setText(msg);
      }
      else
      {
         // Empty query: list all products
         getHitsInCatalog(query, true);
         
         buildSearchAdapter();
         
         updateListViews();
      }
      
      return false;
   }
   
   @Override
   public boolean onClose()
   {
      // Clearing the query lets onResume rebuild the root tree again.
      searchStr = "";
      
      tableSearch.setVisibility(View.GONE);
      tableExpandable.setVisibility(View.VISIBLE);
      
      return false;
   }
   
   void closeKeyboard()
   {
      // Close the keyboard:
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      
      // No view may have focus, and a detached view has no window token, so both cases are
      // skipped.
      View currentFocus = getCurrentFocus();
      if (currentFocus != null)
      {
         IBinder windowToken = currentFocus.getWindowToken();
         if (windowToken != null)
            imm.hideSoftInputFromWindow(windowToken,
                  0);
      }
   }
   
   /**
    * Matches case-insensitively (default locale) as a substring of the short description or the
    * name, and an empty query matches everything. Products without a short description are skipped
    * entirely, with no count and no flag change. When deleteResultsArray is true, the result list
    * is cleared and deduplicated by productSku, and doubleProductEntries counts the skipped
    * repeats for the log. Each category's searchResults is reset and recounted.
    */
   int getHitsInCatalog(String searchQuery, boolean deleteResultsArray)
   {
      // Es wird in allen Katalog-Produkten gesucht:
      int count = 0;
      int doubleProductEntries = 0;
      
      if (deleteResultsArray) searchRecords.clear();
      
      for (CategoryRecord rec : catalogRecords)
      {
         // The per-category hit count is reset on every search, so it only reflects the latest
         // query.
         rec.searchResults = 0;
         for (ProductRecord prodRec : rec.categoryProducts)
         {
            if (prodRec.productShortDescrStr == null) continue;
            
            boolean found = false;
            
            String descLower = prodRec.productShortDescrStr.toLowerCase(Locale.getDefault());
            String titleStr = prodRec.productNameStr.toLowerCase(Locale.getDefault());
            String searchQueryStr = searchQuery.toLowerCase(Locale.getDefault());
            
            if ((descLower.contains(searchQueryStr) || titleStr.contains(searchQueryStr)) ||
                  searchQueryStr.length() == 0)
            {
               if (deleteResultsArray)
               {
                  // Prüfe, ob das Produkt schon mal gefunden wurde:
                  for (int idx = 0; idx < searchRecords.size(); ++idx)
                  {
                     if (searchRecords.get(idx).productSku.equals(prodRec.productSku))
                     {
                        doubleProductEntries++;
                        found = true;
                        break;
                     }
                  }
               }
               if (!found)
               {
                  if (deleteResultsArray) searchRecords.add(prodRec);
                  prodRec.foundInSearch = true;
                  rec.searchResults++;
                  count++;
               }
            }
            else
               prodRec.foundInSearch = false;
         }
      }
      
      LRDbgLog.i("LRINFO", "getHitsInCatalog " +
            String.format(Locale.getDefault(), "Search results for '%s': %d (double: %d)", searchQuery, count, doubleProductEntries));
      
      return count;
   }
   
   /**
    * Returns to root level and numbers the root categories in catalog order; for example, three
    * root categories get rowInTable 0, 1, 2, and all others get -1. Every category's product list
    * is folded away. The info line counts the entries of arraySKUAndPrice and the root categories.
    */
   void resetCatalog()
   {
      // Wir gehen zurück auf die Root-Ebene:
      selectedCategoryParentID = LR_CATAGORY_ROOT_PARENT_ID;
      
      // Baue das Index-Array für die Root-Ebene neu auf:
      int idx = 0;
      for (CategoryRecord catRec : catalogRecords)
      {
         catRec.rowInTable = -1;
         catRec.showProducts = false;
         if (catRec.categoryPid == selectedCategoryParentID)
         {
            catRec.rowInTable = idx;
            ++idx;
         }
      }
      
      LRGlobalData appData = (LRGlobalData) getApplicationContext();
      
      String infoStr = String.format(Locale.getDefault(), "%d Produkte in %d Hauptkategorien",
            appData.arraySKUAndPrice.size(), idx);
      
      searchStr = "";
      searchRecords.clear();
      // SearchView.setIconified(true) first clears non-empty query text and only collapses the
      // field on a call with an empty query, hence the second call.
      searchProduct.setIconified(true);
      searchProduct.setIconified(true);
      
      closeKeyboard();
      
      // Rebuilt while searchRecords is empty, so the search adapter holds no rows until the next
      // search.
      buildSearchAdapter();
      catalogExpandableRecords.clear();
      buildExpandableAdapter();
      updateListViews();
      infoTxt.setText(infoStr);
      
      ///////////////////
      tableSearch.setVisibility(View.GONE);
      tableExpandable.setVisibility(View.VISIBLE);
   }
}
