/*
 * Shows the shopping cart as a list backed by the application-wide cart list held in LRGlobalData,
 * with a running total in the section header and buttons to delete products or proceed to
 * checkout. Tapping a row opens the product detail screen, and the edited options come back
 * through onActivityResult; in edit mode a tap asks to remove that row instead. While the activity
 * is resumed, a 100 ms Handler loop rebuilds the list whenever another screen sets the global
 * shoppingcartChanged flag. The same loop periodically compares the stored catalog year-month
 * value with the current one and offers a catalog reload. Every change to the cart is written back
 * through storeShoppingCartInUserDefaults.
 */
package com.milavia.lrshop.shopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.milavia.lrshop.Records.OptionEntryRecord;
import com.milavia.lrshop.Records.OptionValueRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.catalog.LRProductDetailViewController;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDialogBuilder;
import com.milavia.lrshop.helper.LRTableBackgroundBuilder;
import com.milavia.lrshop.impressum.LRImpressumViewController;
import com.milavia.lrshop.settings.LRSettingsViewController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LRShoppingCartViewController extends Activity {

    /**
     * Index of the row last tapped in either mode, or -1 when nothing is selected. It is static so
     * other classes can read it through GetSelectedRow.
     */
    static int selectedRow = -1;

    /**
     * onCreate replaces this with the reference held by LRGlobalData, so this activity and the
     * global container then work on the same list object.
     */
    public static ArrayList<ProductRecord> arrayShoppingCart =
            new ArrayList<ProductRecord>() ;

    /**
     * Shared placeholder that GetbyId returns for an index past the end, so callers get a record
     * instead of an exception.
     */
    static ProductRecord emptyRecord = new ProductRecord();
    Button             buttonPay;
    ListView           tableShoppingCart;
    TextView           labelSection;
    Button             processButton;
    public LRShoppingCartItemAdapter  eventAdapter = null;
    private View currentSelectedView;
    /**
     * True while taps on a row ask to delete it rather than open the detail screen;
     * actionChangeShoppingCart toggles it and changeToContactForm resets it.
     */
    boolean            isEditing = false;
    /**
     * Side result of titleForHeaderInSection, holding the last computed cart total.
     */
    float totalSum = 0.0f;

    private GoogleAnalytics mGaInstance;
    private Tracker defaultGATracker;

    /**
     * Year-month value of the last catalog download as read from stored defaults, -1 when none is
     * stored.
     */
    int                lastCatalogUpdate = -1;
    /**
     * Set while the catalog-reload dialog is open, so the timer does not stack a second dialog;
     * dialogClickListener and a cancel of the dialog clear it.
     */
    boolean            dialogActive = false;

    /**
     * The timer runs at 10 ticks per second, so the check threshold of 10 * 300 = 3000 ticks of
     * 100 ms means one catalog check every 300 seconds.
     */
    final int CATALOG_UPDATE_TIME = 300;  // 30 Sek. * 10

    /**
     * Timer ticks since the last catalog check.
     */
    int updateCnt = 0;

    final String STR_BUTTON_NORMAL = "Produkt(e) entfernen";
    final String STR_BUTTON_READY  = "Fertig";

    /**
     * Delay in milliseconds between timer ticks.
     */
    final int UPDATE_RATE = 100;
    Handler    timerHandler;
    /**
     * Counts every tick but is only incremented.
     */
    int timerCnt      = 0;
    int flashCntOffer = 0;


    // //////////////////////////////////////////////////////////
    // Create the View like viewDidLoad
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lr_shoppingcart_viewcontroller);

        mGaInstance = GoogleAnalytics.getInstance(this);
        defaultGATracker = LRMainActivity.getDefaultTracker();

        // The delete button starts in normal mode with the normal label; actionChangeShoppingCart
        // swaps its label, colour and the list's click handler.
        processButton = (Button)findViewById(R.id.LRShoppingCart_ButtonDelete);
        processButton.setBackgroundResource(
                R.drawable.lt_button_default_gray_gradient);
        processButton.setOnClickListener(actionChangeShoppingCart);
        processButton.setText(STR_BUTTON_NORMAL);

        buttonPay     = (Button)findViewById(R.id.LRShoppingCart_ButtonPay);
        buttonPay.setBackgroundResource(
                R.drawable.lt_button_default_gray_gradient);
        buttonPay.setOnClickListener(actionCash);

        labelSection = (TextView)findViewById(R.id.LRShoppingCart_TextSection);
        labelSection.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_DARK_GRAY));

        // ###########
        tableShoppingCart = (ListView)findViewById(R.id.LRShoppingCart_ListView);
        tableShoppingCart.setClickable(true);
        // In normal mode a row tap opens the product detail screen; edit mode replaces this
        // listener with one that calls ClickDelete.
        tableShoppingCart.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                ClickShow(v, position);
            }
        });


        Bitmap bgImg = BitmapFactory.decodeResource(getResources(),
                R.drawable.lr_startscreen1024);
        LRTableBackgroundBuilder tableBackground = new LRTableBackgroundBuilder();
        Drawable backgroundImg = tableBackground.createDrawable(this, bgImg);
        tableShoppingCart.setBackgroundDrawable(backgroundImg);

        LRGlobalData globalContext = (LRGlobalData)getApplicationContext();
        // Points the static field at the global cart so later removals and edits through
        // arrayShoppingCart also change the cart other screens see.
        arrayShoppingCart = globalContext.arrayShoppingCart;

        // make sure we start with the right values
        globalContext.shoppingcartChanged = true;

        // With 10 * 300 = 3000 preset, the first tick raises the counter to 3001, which passes the
        // threshold and runs a catalog check right away.
        updateCnt    = 10 * CATALOG_UPDATE_TIME;         // start the catalog check with the first timer tick
        // Created on the UI thread, so timerRunnable runs on the UI thread and may touch views
        // directly.
        timerHandler = new Handler();  // init timer

    }

    // ##########################################################
    // like didViewAppear
    @Override
    public void onStart()
    {
        super.onStart();
    }

    // Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lr_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the imprint and settings entries are handled here; every other item goes to the
        // default handling.
        switch (item.getItemId())
        {
            case R.id.HKMenu_Impressum:
                Intent impressumIntent = new Intent(getBaseContext(),LRImpressumViewController.class);
                startActivity(impressumIntent);
                return (true);

            case R.id.HKMenu_Settings:
                Intent settingsIntent = new Intent(getBaseContext(),LRSettingsViewController.class);
                startActivity(settingsIntent);
                return (true);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ################################################
    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    // ################################################
    @Override
    public void onResume()
    {
        super.onResume();

        // The tracker comes from LRMainActivity and can be null, in which case no screen view is
        // sent.
        if (null != defaultGATracker) {
            defaultGATracker.setScreenName("LR Shopping Cart");
            defaultGATracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        setTitle("LR Shop: Warenkorb");
        // When this activity is embedded in a parent activity, the title shown belongs to the
        // parent, so it is set there too.
        if (getParent() != null) {
            getParent().setTitle("LR Shop: Warenkorb");
        }

        LRGlobalData gContext = (LRGlobalData) getApplicationContext();
        // The flag is cleared before rebuilding so the timer's updateLoadingInfo does not rebuild
        // the same change again.
        if (gContext.shoppingcartChanged) {
            gContext.shoppingcartChanged = false;
            if (arrayShoppingCart.size() >= 0) {
                rebuildShoppingCart();
            }
        }
        tableShoppingCart.invalidateViews();   // force reload for label texts
        updateLeftButton();

        // Recomputes the total and item count, since an item may have been edited on the detail
        // screen.
        labelSection.setText(titleForHeaderInSection(0));

        // Merges at most one pair of duplicate entries on each resume and rebuilds the list if it
        // did.
        removeProductsWithSameOptions();

        // Starts the tick loop; onPause removes the pending callback so it only runs while the
        // screen is in front.
        timerHandler.postDelayed(timerRunnable, UPDATE_RATE);
    }

    // ################################################
    @Override
    protected void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);   // stop timer events for update
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        timerHandler.removeCallbacks(timerRunnable);   // stop timer events for update
    }
    // ################################################
    //
    // ################################################
    void rebuildShoppingCart()
    {
        // An empty cart gets an empty list and hides the buttons.
        updateLeftButton();

        buildItemAdapter();
        updateListView();
        tableShoppingCart.invalidateViews();   // force reload for label texts
    }

    /**
     * Drops the second entry of each duplicate group that LRGlobalData reports, without adding its
     * quantity to the first, and saves after each removal.
     */
    void removeDoubleSKUs()
    {
        LRGlobalData gContext = (LRGlobalData)getApplicationContext();

        for(int i = 0; i < arrayShoppingCart.size(); i++)
        {
            ProductRecord pr = arrayShoppingCart.get(i);

            List<Integer> doubles = gContext.getDoubleSKUsInShoppingChart(pr);
            if(doubles.size() > 1)
            {
                // second double entry
                int doubleEntry = doubles.get(1);
                // Removal shifts later entries down by one while the loop index keeps advancing
                // over the shorter list.
                arrayShoppingCart.remove(doubleEntry);
                gContext.storeShoppingCartInUserDefaults();
            }
        }

        LRDbgLog.i("LRINFO", "");
    }

    // ################################################
    private final Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Counts every tick, even while a dialog is open, so a check that was held back runs
            // on the first tick after the dialog closes.
            updateCnt++;
            if(!dialogActive)
            {
                // CATALOG_UPDATE_TIME in 10Hz
                if(updateCnt >= (10 * CATALOG_UPDATE_TIME))
                {
                    // Argument 0 is passed through to dialogReloadCancelCatalodDownload.
                    verifyCatalogData(0);

                    // reset counter
                    updateCnt = 0;
                }
            }

            // take over changes of the global shopping cart
            updateLoadingInfo();

            timerCnt++;
            // Re-posts itself to keep the loop going; the loop stops only when onPause or
            // onDestroy removes the pending callback.
            timerHandler.postDelayed(this, UPDATE_RATE);
        }
    }; // end timerRunnable



    // ################################################
    // Update local shopping cart from global container
    // ################################################
    void updateLoadingInfo()
    {
        // Runs every tick and only acts when some screen has set the global shoppingcartChanged
        // flag.
        LRGlobalData gContext = (LRGlobalData)getApplicationContext();
        if (gContext.shoppingcartChanged)
        {
            gContext.shoppingcartChanged = false;

            // Setting a new adapter resets the scroll position, so the list state is saved first
            // and restored after the rebuild to keep the user's place.
            Parcelable state = tableShoppingCart.onSaveInstanceState();

            rebuildShoppingCart();

            tableShoppingCart.onRestoreInstanceState(state);
        }
    }

    // ################################################
    public static ProductRecord GetbyId(int id)
    {
        // Only the upper bound is checked, so callers must pass a non-negative index; for example,
        // with 3 entries id 3 logs an error and returns emptyRecord.
        ProductRecord rc = emptyRecord;
        if (id < arrayShoppingCart.size()) {
            rc = arrayShoppingCart.get(id);
        } else {
            Log.e("LRShoppingCartViewController", "GetbyId id out of range " + id);
        }
        return rc;
    }

    /**
     * Returns -1 when no row is selected, including right after a delete.
     */
    public static int GetSelectedRow()
    {
        return selectedRow;
    }

    // ################################################
    void updateListView()
    {
        // Refreshes the header total and button visibility before attaching eventAdapter, which
        // must already have been built by buildItemAdapter.
        labelSection.setText(titleForHeaderInSection(0));
        updateLeftButton();

        // update the ListView
        tableShoppingCart.setAdapter(eventAdapter);
    }

    /**
     * The delete button is shown whenever the cart has items; the pay button also needs every
     * product to have all its options chosen.
     */
    void updateLeftButton()
    {
        if(arrayShoppingCart.size() > 0)
        {
            processButton.setVisibility(View.VISIBLE);
        }
        else
        {
            processButton.setVisibility(View.GONE);
        }

        if(allOptionsSet() && (arrayShoppingCart.size() > 0))
        {
            buttonPay.setVisibility(View.VISIBLE);
        }
        else
        {
            buttonPay.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for an empty cart, which is why updateLeftButton also checks the size before
     * showing the pay button.
     */
    boolean allOptionsSet()
    {
        boolean rc = true;

        for(ProductRecord pr : arrayShoppingCart)
        {
            if(!pr.hasAllOptionsSelected())
            {
                rc = false;
                break;
            }
        }

        return(rc);
    }


    /**
     * The section argument is unused; the header always covers the whole cart.
     */
    String titleForHeaderInSection(int section)
    {
        int cnt = 0;
        float total = 0.0f;
        for(ProductRecord pr : arrayShoppingCart)
        {
            // The count is the sum of quantities, not the number of entries, so one entry with
            // quantity 3 counts as 3 Artikel.
            cnt += pr.productQuantity;
            float price  = pr.productPrice;
            // A special price replaces the normal price for the whole quantity of that entry.
            if(pr.hasSpecialPrice())
            {
                price = pr.productSpecialPrice;
            }

            total += (price*pr.productQuantity);
        }

        // With the default locale, entries of 10.00 x 2 and special 4.50 x 1 give 24.50 and 3
        // Artikel; a German locale prints the sum as 24,50.
        String info = String.format(Locale.getDefault(),
                "Summe:  %.2f EUR (%d Artikel)",
                total, cnt);
        totalSum = total;


        return info;
    }

    void buildItemAdapter()
    {
        // make a genuine array from the Java arraylist
        String values[] = new String[arrayShoppingCart.size()];
        // The strings are just row numbers 1 to n, so the adapter gets exactly one row per cart
        // entry; for 3 entries the array is 1, 2, 3.
        for(int i = 0; i < values.length; i++)
        {
            values[i] = Integer.toString(i+1);
        }

        eventAdapter = new LRShoppingCartItemAdapter(LRShoppingCartViewController.this, R.layout.lr_shoppingcart_cell, values);
    }

    /**
     * Explains edit mode when it is switched on; the Ok handler does nothing beyond the dialog
     * closing itself.
     */
    void showInfoDialog()
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(LRShoppingCartViewController.this);
        ad.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        LRDialogBuilder dialogStyle = new LRDialogBuilder();
        dialogStyle.setLRDialogGUI(LRShoppingCartViewController.this, ad,
                "Produkte löschen:",
                "Tippen Sie auf das Produkt das Sie löschen möchten und bestätigen dann die Löschung.");

        AlertDialog dialog = ad.create();
        dialog.show();

        dialogStyle.setLRDialogButtonGUI(LRShoppingCartViewController.this, dialog);
    }


    // ###########################################################
    // ###########################################################
    void ClickShow(View v, int which)
    {
        // Normal-mode tap handler: remembers the row and opens the detail screen for that product.
        Log.i("onItemClick", "selected: " + which);

        // The previously tapped row view gets its white background back unless the same view was
        // tapped again.
        if(currentSelectedView != null)
        {
            if(currentSelectedView != v)
            {
                // restore unselected colors
                currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_WHITE));
            }
        }

        currentSelectedView = v;

        // onActivityResult uses this index to find the entry to update, so it must be set before
        // the detail screen starts.
        selectedRow = which;


        Intent detailProductIntent = new Intent(this, LRProductDetailViewController.class);
        ProductRecord pr =  arrayShoppingCart.get(selectedRow);
        detailProductIntent.putExtra("productrecord", pr);

        // The detail screen receives a one-product category named Warenkorb wrapping the tapped
        // product.
        CategoryRecord cr = new CategoryRecord();

        cr.categoryNameStr = "Warenkorb";

        cr.categoryProducts.add(pr);

        detailProductIntent.putExtra("categoryrecord",cr);


        detailProductIntent.putExtra("calledFromShoppingCart",true);
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(detailProductIntent, 1);

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Acts only for request code 1 with RESULT_OK; any other result leaves the cart unchanged.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                // The returned record is read as a Serializable extra under the same key used to
                // send it.
                ProductRecord prResult = (ProductRecord)data.getSerializableExtra("productrecord");

                // Guards against selectedRow being -1 or pointing past the end of a cart that
                // shrank in the meantime.
                if ((selectedRow >= 0) && (selectedRow < arrayShoppingCart.size()))
                {
                    ProductRecord pr = arrayShoppingCart.get(selectedRow);

                    // The quantity is kept across copyData, so the detail screen can change the
                    // product's data and options but not its quantity in the cart.
                    int originQty = pr.productQuantity;

                    pr.copyData(prResult);

                    pr.productQuantity = originQty;

                    ((LRGlobalData)getApplicationContext()).storeShoppingCartInUserDefaults();
                }
            }

        }
    }

    // ###########################################################
    // ###########################################################
    void ClickDelete(View v, int index)
    {
        // Edit-mode tap handler: highlights the row in red and asks for confirmation before
        // removing it.
        if(currentSelectedView != null)
        {
            // The previous row gets back the alternating colour chosen by the old selectedRow,
            // white for even rows and light gray for odd ones.
            if(currentSelectedView != v)
            {
                // restore unselected colors
                if ((selectedRow % 2) == 0)
                {
                    currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_WHITE));
                }
                else
                {
                    currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_LIGHT_GRAY));
                }
            }
        }

        currentSelectedView = v;

        currentSelectedView.setBackgroundColor(getResources().getColor(R.color.LR_COLOR_RED));


        selectedRow = index;

        // The dialog callback runs later, so it works on this captured index rather than on
        // selectedRow.
        final int positionToRemove = index;

        AlertDialog.Builder ad = new AlertDialog.Builder(LRShoppingCartViewController.this);
        ad.setNegativeButton("Abbruch", null);

        ad.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                LRGlobalData gContext = (LRGlobalData)getApplicationContext();

                LRDbgLog.i("LRINFO", "ClickDelete Remove position : " + positionToRemove);

                // Removes the entry from the shared global list and saves it right away.
                arrayShoppingCart.remove(positionToRemove);
                gContext.storeShoppingCartInUserDefaults();

                // #######
                tableShoppingCart.invalidateViews();
                // The deleted row's view is no longer valid as the selection, so both the index
                // and the view are cleared.
                selectedRow        = -1;
                currentSelectedView = null;

                // A new adapter resets scrolling, so the first visible position is kept and
                // restored after the rebuild.
                int pos = tableShoppingCart.getFirstVisiblePosition();
                buildItemAdapter();
                updateListView();
                tableShoppingCart.setSelection(pos);
            }
        });

        LRDialogBuilder dialogStyle = new LRDialogBuilder();
        dialogStyle.setLRDialogGUI(
                LRShoppingCartViewController.this,
                ad,
                "Warenkorb:",
                "Wollen Sie dieses Produkt aus dem Warenkorb entfernen?"
        );

        AlertDialog dialog = ad.create();
        dialog.show();

        dialogStyle.setLRDialogButtonGUI(LRShoppingCartViewController.this, dialog);
    }



    /**
     * Toggles between normal and delete mode, refreshing the list and swapping the row click
     * handler each time.
     */
    View.OnClickListener actionChangeShoppingCart = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            LRDbgLog.i("LRINFO", "actionChangeShoppingCart Reload data ...");
            // Saves the scroll position before setAdapter resets it and restores it after.
            int pos = tableShoppingCart.getFirstVisiblePosition();

            updateListView();
            tableShoppingCart.setSelection(pos);

            isEditing = !isEditing;

            if (isEditing) {
                // UMSTELLUNG AUF LÖSCHEN MODUS
                processButton.setText(STR_BUTTON_READY);
                processButton.setTextColor(getResources().getColor(R.color.LR_COLOR_RED));

                // In delete mode a row tap calls ClickDelete instead of opening the detail screen.
                tableShoppingCart.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent,
                                            View v, int position, long id) {
                        LRShoppingCartViewController.this.ClickDelete(v,position);
                    }
                });
                showInfoDialog();
            } else {

                //#######################################
                processButton.setText(STR_BUTTON_NORMAL);
                processButton.setTextColor(getResources().getColor(R.color.LR_COLOR_BLACK));

                // Leaving delete mode restores the detail-screen handler, matching the one set in
                // onCreate.
                tableShoppingCart.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent,
                                            View v, int position, long id) {
                        LRShoppingCartViewController.this.ClickShow(v,position);
                    }
                });
            }
        }
    };


    // MARK: dialogs ##########################################3
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The Jetzt laden button switches to the first tab with reloadData set; Später laden
            // keeps the current data.
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // JA: activate tab controller to go to catalog tab
                    LRGlobalData gContext = (LRGlobalData) getApplicationContext();
                    // Without a tab host controller nothing happens on Jetzt laden either.
                    if (gContext.tabhostController != null)
                    {
                        gContext.reloadData = true;
                        gContext.tabhostController.setTab(0);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    // NO: we use the old data
                    break;
            }
            // Cleared for both buttons so the timer may show the dialog again after the next
            // interval.
            dialogActive = false;
        }
    };



    // ##########################################################
    // LOGIK FÜR DIE PRUEFUN VON UPDATES DES KATALOGS
    // ##########################################################
    void verifyCatalogData(int reloadMode)
    {
        // Reads the stored value each time, so a download recorded by another screen is picked up
        // without restarting this one.
        loadLastCatalogUpdate();

        int yearMonth = getYearMonthInfo();
        // A missing stored value gives -1, which is below any non-negative year-month, so the
        // reload prompt appears.
        if (lastCatalogUpdate < yearMonth)
        {
            if(!dialogActive)
            {
                // Set before the dialog is shown so the timer does not open a second one while
                // this one is up.
                dialogActive = true;
                dialogReloadCancelCatalodDownload(reloadMode);
            }
        }
    }

    // #######################################################
    String buildShoppingCartURLNew()
    {
        // Builds the order address from the device UID and push token plus a query listing every
        // cart entry.
        LRGlobalData gContext = (LRGlobalData) getApplicationContext();


        String UIDStr         = gContext.stringUID;
        String DeviceTokenStr = gContext.stringDeviceToken;

        String urlStr = String.format(Locale.getDefault(),
                        LRGlobalData.URL_ORDER,
                        UIDStr, DeviceTokenStr);

        int cnt = 0;
        for(ProductRecord pr : arrayShoppingCart)
        {
            String sku = "";

            try
            {
                // The SKU is URL-encoded first; if encoding failed, the entry would be sent
                // without its SKU.
                sku = URLEncoder.encode(pr.productSku, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is always supported
            }

            String s;
            // For products with options, each selected option value is appended as
            // C<optionId>X<optionTypeId>, followed by %3A (an encoded colon) and the quantity.
            if(pr.productOptionList.size() > 0)
            {
                // Attach the options and amount to the SKU ITEM
                for (OptionEntryRecord option : pr.productOptionList)
                {
                    // selected index
                    OptionValueRecord optionValue = option.optionValueList.get(option.optionSelectedIndex);

                    // SKU ABC with one option of id 5 and type 7 at quantity 1 becomes
                    // ABCC5X7%3A1.
                    s = String.format(Locale.getDefault(),
                            "C%dX%d", optionValue.optionId, optionValue.optionTypeId);

                    sku += s;
                }

                s = String.format(Locale.getDefault(),
                        "%%3A%d", pr.productQuantity);

                sku += s;
            }
            else
            {
                // Products without options become SKU%3Aquantity, so ABC at quantity 2 gives
                // ABC%3A2.
                s = String.format(Locale.getDefault(),
                        "%s%%3A%d", sku, pr.productQuantity);

                sku = s;
            }

            urlStr += sku;
            // Entries are joined by %7C, an encoded pipe, with none after the last, so two entries
            // give A%3A2%7CB%3A1.
            if(cnt < arrayShoppingCart.size()-1)
            {
                // next SKU ITEM
                urlStr += "%7C";   //  |
            }
            cnt++;
        }

        return urlStr;
    }

    // ##########################################################
    // LOGIK FÜR DIE PRUEFUN VON UPDATES DES KATALOGS
    // ##########################################################
    void dialogReloadCancelCatalodDownload(int reloadMode)
    {
        // The reloadMode argument does not change the dialog; both buttons go to
        // dialogClickListener.
        AlertDialog.Builder ad = new AlertDialog.Builder(LRShoppingCartViewController.this);
        ad.setMessage("Achtung: Ihre Katalogdaten, Angebote und Preise sind nicht aktuell!?\nMöchten Sie diese neu laden?");

        ad.setPositiveButton("Jetzt laden", dialogClickListener);
        ad.setNegativeButton("Später laden", dialogClickListener);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialogActive = false;
            }
        });
        ad.show();
    }

    /**
     * Returns the screen to normal mode before leaving, so coming back shows the detail-screen tap
     * handler and the normal button label.
     */
    void changeToContactForm()
    {
        isEditing = false;

        //#######################################
        processButton.setText(STR_BUTTON_NORMAL);
        processButton.setTextColor(getResources().getColor(R.color.LR_COLOR_BLACK));

        tableShoppingCart.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                LRShoppingCartViewController.this.ClickShow(v,position);
            }
        });

        Intent contactFormIntent = new Intent(this, LRContactFormViewController.class);
        startActivity(contactFormIntent);

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    // ##########################################################
    // ACTION EVENTS
    // ##########################################################
    View.OnClickListener actionCash = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Checkout only goes ahead when the stored catalog year-month equals the current one;
            // any other value, including -1, shows the reload dialog.
            loadLastCatalogUpdate();

            int yearMonth = getYearMonthInfo();
            if (lastCatalogUpdate == yearMonth)
            {
                // NEUESTE VERSION SIND DIE DATEN DIE WIR HABEN
                changeToContactForm();
            }
            else
            {
                // ZU ALT, ERST AKTUALISIEREN
                dialogActive = true;
                dialogReloadCancelCatalodDownload(1);
            }
        }
    };

    // ##########################################################
    void getAndStoreYearMonthInfo()
    {
        // Updates only the field; storeLastCatalogUpdate must be called to persist it.
        lastCatalogUpdate = getYearMonthInfo();
    }

    // ##########################################################
    int getYearMonthInfo()
    {
        // The year-month value comes from LRGlobalData, so this screen and the stored value use
        // the same encoding.
        LRGlobalData gContext = (LRGlobalData)getApplicationContext();
        return(gContext.getYearMonthInfo());
    }

    // bei Doppeln entfernen
    public int removeProductsWithSameOptions()
    {
        // Merges one pair of entries that LRGlobalData reports as duplicates: the quantities of
        // the first two matches are added into the entry at i, and the second match is removed.
        LRGlobalData gContext = (LRGlobalData)getApplicationContext();

        boolean removed = false;

        for(int i = 0; i < arrayShoppingCart.size(); i++)
        {
            ProductRecord pr = arrayShoppingCart.get(i);

            List<Integer> doubles = gContext.getDoubleSKUsInShoppingChart(pr);
            // Entries with quantities 2 and 1 at indexes 0 and 3 leave one entry with quantity 3,
            // and index 3 is removed.
            if(doubles.size() > 1)
            {
                // second double entry
                int doubleEntry = doubles.get(1);

                // add quantities
                pr.productQuantity = arrayShoppingCart.get(doubles.get(0)).productQuantity +
                        arrayShoppingCart.get(doubles.get(1)).productQuantity;

                Log.i("removeProductsWithSameOptions", "Positon: " + doubleEntry);

                arrayShoppingCart.remove(doubleEntry);

                removed = true;

                // Stops after the first merge, so a cart with several duplicate pairs needs
                // several calls, one on each onResume.
                break;
            }
        }

        // The list is rebuilt and the cart saved only when something was merged.
        if(removed)
        {
            rebuildShoppingCart();
            gContext.storeShoppingCartInUserDefaults();
        }


        // Always returns 0, whether or not anything was merged.
        return 0;
    }

    // ##########################################################
    void storeLastCatalogUpdate()
    {
        // Saves lastCatalogUpdate as a decimal string under the key lastCatalogUpdate;
        // loadLastCatalogUpdate reads it back.
        LRGlobalData gContext = (LRGlobalData) getApplicationContext();
        String strInfo = String.valueOf(lastCatalogUpdate);
        gContext.defaultsWrite(strInfo, "lastCatalogUpdate");
    }

    // ##########################################################
    void loadLastCatalogUpdate()
    {
        LRGlobalData gContext = (LRGlobalData) getApplicationContext();
        String strInfo = gContext.defaultsRead("lastCatalogUpdate");
        // An empty stored string means no catalog was recorded and gives -1; any non-empty value
        // must parse as an int.
        if(strInfo.length() > 0)
        {
            lastCatalogUpdate = Integer.parseInt(strInfo);
        }
        else
        {
            lastCatalogUpdate = -1;
        }
    }

}  // end class LRShoppingCartViewController
