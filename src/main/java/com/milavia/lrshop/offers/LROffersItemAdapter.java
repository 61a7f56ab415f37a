/*
 * Binds each row of the offers list to a product record: the adapter holds 1-based id strings,
 * turns each into a 0-based index, and fetches the record through the static lookup in
 * LROffersViewController. For each row it fills the name, price and discount labels. It loads the
 * product thumbnail from app-private storage, or starts a download when none is stored. It then
 * sets a background whose idle color depends on the controller's static selected row. Rows are
 * recycled, with their child views cached in a ViewHolder kept in the view tag.
 */
package com.milavia.lrshop.offers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDownloadAndStoreImageTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class LROffersItemAdapter extends ArrayAdapter<String>
{
	private final Context context;
    private final String[] Ids;
    private final int rowResourceId;

    /**
     * Caches the row's child views so recycled rows skip findViewById; one is created per inflated
     * row and stored as that row's tag.
     */
    static class ViewHolder 
    {
        public TextView mainLabel;
        public TextView percentLabel;
        public TextView priceLabelOld;
        public TextView priceLabel;
        public ImageView imageProduct;
        public TextView labelAdditionalInfo;
    }

    /**
     * textViewResourceId is used as the whole row layout to inflate, not as a text view id; Ids
     * holds one decimal string per row.
     */
    public LROffersItemAdapter(Context context, int textViewResourceId, String[] Ids) 
    {
        super(context, textViewResourceId, Ids);
        this.context = context;
        this.Ids = Ids;
        this.rowResourceId = textViewResourceId;
    }
	

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View row = convertView;
    	// convertView is null only when the list has no recycled row to offer; the layout is then
    	// inflated and its holder attached, so the getTag cast below always finds a ViewHolder.
    	if (row == null) 
    	{
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	        row = inflater.inflate(rowResourceId, parent, false);
  
	        ViewHolder viewHolder = new ViewHolder();
	        viewHolder.mainLabel = (TextView) row.findViewById(R.id.LROffers_TextMain);
	        viewHolder.percentLabel = (TextView) row.findViewById(R.id.LROffers_TextPercent);
	        viewHolder.priceLabelOld = (TextView) row.findViewById(R.id.LROffers_TextPriceOld);
	        viewHolder.priceLabel = (TextView) row.findViewById(R.id.LROffers_TextPrice);
	    	viewHolder.imageProduct = (ImageView) row.findViewById(R.id.LROffers_ImageProduct);
	    	viewHolder.labelAdditionalInfo = (TextView) row.findViewById(R.id.LROffers_TextAdditionalInfo);
	        row.setTag(viewHolder);	
    	}

        ViewHolder holder = (ViewHolder) row.getTag();
        // Ids are built as "1".."n", so subtracting 1 gives a list index; for position 0 holding
        // "1", id is 0, which also equals the position compared with the selected row below.
        int id = Integer.parseInt(Ids[position]) - 1;
        ProductRecord prodRecord = LROffersViewController.GetbyId(id);
        
        // ####################################
       	// main label
        // ####################################

        String mainStr = prodRecord.productNameStr;
        holder.mainLabel.setText(mainStr);
        

        // ####################################
        // percent label
        // ####################################
        
        String percentStr = String.format(Locale.getDefault(), "%.0f%%", prodRecord.productPercent);
        holder.percentLabel.setText(percentStr);
        holder.percentLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_WHITE));
        // The percent label is filled and made opaque here but hidden again below, so it only
        // shows when the special-price branch runs.
        holder.percentLabel.getBackground().setAlpha(255);
        
        
        // ####################################
        // price label
        // ####################################
        
        holder.priceLabelOld.setVisibility(View.INVISIBLE);
        holder.priceLabelOld.setTypeface(null, Typeface.ITALIC);
        
        holder.percentLabel.setVisibility(View.INVISIBLE);
        
        // Html.fromHtml turns the euro entity into the symbol; the number has two decimal places
        // and uses the device locale's decimal separator.
        String priceStr = String.format(Locale.getDefault(), "%.2f &euro;", prodRecord.productPrice);
        holder.priceLabel.setText(Html.fromHtml(priceStr));
        holder.priceLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));
        
    	// The discount display needs both a special price and a regular price above it; price 20
    	// with special 15 shows "20.00 €" struck through and "15.00 €" as the current price, while
    	// an equal or higher special price keeps only the regular price.
    	if((prodRecord.hasSpecialPrice() == true) && (prodRecord.productPrice > prodRecord.productSpecialPrice))
    	{
    		priceStr = String.format(Locale.getDefault(), "%.2f &euro;", prodRecord.productPrice);
    		holder.priceLabelOld.setText(Html.fromHtml(priceStr));
    		holder.priceLabelOld.setVisibility(View.VISIBLE);
    		holder.priceLabelOld.setPaintFlags(holder.priceLabelOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
  
    		holder.percentLabel.setVisibility(View.VISIBLE);
    		
    		priceStr = String.format(Locale.getDefault(), "%.2f &euro;", prodRecord.productSpecialPrice);
    		holder.priceLabel.setText(Html.fromHtml(priceStr));
    	}
    	
        // ####################################
    	// image
        // ####################################
    	
    	String actImage = "lr_" + prodRecord.productSku + LRGlobalData.IMAGE_FILE_EXTENTION;

		Drawable d = null;
		try 
		{
		    FileInputStream fis = context.openFileInput(actImage);
		    holder.imageProduct.setTag(actImage);
		    d = Drawable.createFromStream(fis, "Test");
		    fis.close();
		    LRDbgLog.i("RMINFO", "LROffersItemAdapter Loaded : " + actImage);
		} 
		catch (IOException ex) 
		{
			LRDbgLog.e("RMINFO", "LROffersItemAdapter Loading : " + actImage + " " + ex.toString());
			// A missing file shows the logo as a placeholder; d stays null, so the download below
			// still runs.
			Drawable dd = context.getResources().getDrawable(R.drawable.logo_lr);
			holder.imageProduct.setImageDrawable(dd);
		} 
		
		// d is also null when the file exists but cannot be decoded, and that case triggers a
		// fresh download as well.
		if(d != null)
		{
			holder.imageProduct.setImageDrawable(d);
		}
		else
		{
			// The task receives the image view and the SKU so it can show and store the image
			// fetched from the product's picture URL.
			new LRDownloadAndStoreImageTask(holder.imageProduct, prodRecord.productSku, context).execute(prodRecord.productPicURLStr);
		} 
		
        
        // ####################################
       	// addition info
        // ####################################

        holder.labelAdditionalInfo.setTextColor(Color.LTGRAY);
        String addInfoStr = prodRecord.getAdditionalInfoString();
        holder.labelAdditionalInfo.setText(addInfoStr);

        StateListDrawable stateListDrawable = new StateListDrawable();

        // A StateListDrawable uses the first entry whose states match, so the pressed entry must
        // come before the enabled one; otherwise a pressed row, which is also enabled, would never
        // turn gray.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFFAAAAAA));
        // selectedRow starts at -1, so no row is highlighted until a click sets it.
        if(id == LROffersViewController.GetSelectedRow())
        	stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(0xFFAAAAAA));
        else
        	stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(Color.WHITE));

        row.setBackgroundDrawable(stateListDrawable);

        
        return row;
    }
}
