/*
 * Fills each row of a favourites list from a product record, keyed by the string ids that the
 * adapter is given. getView reuses or inflates a row and caches its child views in a ViewHolder
 * stored as the row's tag. It then converts the row's id to a zero-based index and asks
 * LRFavoritesViewController for the record, selected row and fading value. Pseudo products are
 * shown as an expandable text block with the logo; normal products get name, prices, an image
 * loaded from local storage or downloaded, and extra info. Each row ends with a background that
 * greys out when pressed or selected.
 */
package com.milavia.lrshop.favorites;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDownloadAndStoreImageTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class LRFavoritesItemAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * Each entry must be a decimal integer string, one-based; getView subtracts one before looking
	 * up the record.
	 */
	private final String[] Ids;
	private final int rowResourceId;
	
	public LRFavoritesItemAdapter(Context context, int rowResourceId, String[] Ids) {
		super(context, rowResourceId, Ids);
		this.context = context;
		this.Ids = Ids;
		this.rowResourceId = rowResourceId;
	}
		
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder = null;
		View res = rowView;
			
		// A null rowView means no row is available for recycling, so a new row is inflated and its
		// holder is built; otherwise the holder cached in the tag is reused.
		if (res == null)
		{
			// create a new view of my layout and inflate it in the row
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			res = inflater.inflate(rowResourceId, parent, false);
			
			holder = new ViewHolder();
			holder.mainLabel = (TextView) res.findViewById(R.id.LROffers_TextMain);
			holder.percentLabel = (TextView)  res.findViewById(R.id.LROffers_TextPercent);
			holder.priceLabelOld = (TextView) res.findViewById(R.id.LROffers_TextPriceOld);
			holder.priceLabel = (TextView) res.findViewById(R.id.LROffers_TextPrice);
			holder.imageProduct = (ImageView) res.findViewById(R.id.LROffers_ImageProduct);
			holder.imageArrow = (ImageView) res.findViewById(R.id.LROffersCell_ImageArrow);
			holder.layoutMain = (LinearLayout) res.findViewById(R.id.LROfferscell_MainLayout);
			holder.layoutInner1 = (LinearLayout) res.findViewById(R.id.LROfferscell_InnerLayout1);
			holder.layoutInner2 = (LinearLayout) res.findViewById(R.id.LROfferscell_InnerLayout2);
			holder.layoutInner3 = (LinearLayout) res.findViewById(R.id.LROfferscell_InnerLayout3);
			holder.labelAdditionalInfo = (TextView) res.findViewById(R.id.LROffers_TextAdditionalInfo);
			
			res.setTag(holder);
		}
		else
		{
			// The tag always holds a ViewHolder here, because every row inflated by this adapter
			// gets one before it is returned.
			holder = (ViewHolder) res.getTag();
		}
			
		res.setAlpha(1.0f);
		// For example, the id "3" gives index 2; a non-numeric id makes parseInt throw
		// NumberFormatException.
		final int index = Integer.parseInt(Ids[position])-1;
		ProductRecord pRecObj = LRFavoritesViewController.GetbyId(index);
		String imageFileName = null;
		Drawable prodImg = null;

		// get this from the object
		String productNameStr = pRecObj.productNameStr;
		
		// Any SKU containing the marker text is treated as a pseudo product: it shows only its
		// HTML short description, not prices or a picture.
		boolean isPseudoProduct = pRecObj.productSku.contains("PseudoSKU");
		
		if ( isPseudoProduct )
		{
			// Complete description and Information of current hidden product
			
			// change layout params to dynamic heights
			ViewGroup.LayoutParams lpMain = holder.layoutMain.getLayoutParams(); 
			lpMain.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.layoutMain.setLayoutParams(lpMain);
			
			ViewGroup.LayoutParams lpInner1 = holder.layoutInner1.getLayoutParams();
			lpInner1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.layoutInner1.setLayoutParams(lpInner1);
			
			ViewGroup.LayoutParams lpInner2 = holder.layoutInner2.getLayoutParams();
			lpInner2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.layoutInner2.setLayoutParams(lpInner2); 
			
			// Hide the third inner layout
			holder.layoutInner3.setVisibility(View.GONE);
			
			// hide the arrow
			holder.imageArrow.setVisibility(View.GONE);
			
			// change the image to Logo
			holder.imageProduct.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_lr));
			// Clearing the tag means a recycled row no longer carries the image file name set for
			// an earlier normal product.
			holder.imageProduct.setTag(null);
			
			// set label with full description
			String productShortDescrStr = pRecObj.productShortDescrStr;
			holder.mainLabel.setText(Html.fromHtml(productShortDescrStr));
			// Fifty lines lets the full description grow the wrap-content layouts above; the
			// normal branch sets this back to one line.
			holder.mainLabel.setMaxLines(50);
		}
		else
		{
			// Simple Product
			
			//restore original layout params
			ViewGroup.LayoutParams lpMain = holder.layoutMain.getLayoutParams(); 
			// Converts 100 dp to pixels for this screen, so at a density of 2.0 the main layout
			// becomes 200 px tall again after a pseudo row used wrap content.
			lpMain.height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics()));
			holder.layoutMain.setLayoutParams(lpMain);
			
			//set the visibility
			holder.layoutInner3.setVisibility(View.VISIBLE);
			
			// set label text - Product name		
			holder.mainLabel.setText(productNameStr);
			holder.mainLabel.setMaxLines(1);
			
			// show the arrow
			holder.imageArrow.setVisibility(View.VISIBLE);
			
			// set percentage value
			String percentText = String.format(Locale.getDefault(), "%.0f%%", pRecObj.productPercent);
			holder.percentLabel.setText(percentText);
			holder.percentLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_WHITE));
			// The alpha comes from the controller, so every percent badge fades by the same shared
			// value.
			holder.percentLabel.getBackground().setAlpha(LRFavoritesViewController.getFadingValue());
			// Both the old price and the percent badge are hidden first, so a recycled row does
			// not keep them from an earlier product; only the lower special price case below shows
			// them again.
			holder.priceLabelOld.setVisibility(View.INVISIBLE);
			holder.priceLabelOld.setTypeface(null, Typeface.ITALIC);
			holder.percentLabel.setVisibility(View.INVISIBLE);
			
			// set price
			String priceText = String.format(Locale.getDefault(), "%.2f &euro;", pRecObj.productPrice);
			// Html.fromHtml turns the entity into the euro sign; with a price of 19.9 the label
			// reads "19.90 €", with the decimal mark of the default locale.
			holder.priceLabel.setText(Html.fromHtml(priceText));
			holder.priceLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));
			
			// When the special price is lower, the regular price moves to the struck-through label
			// and the main label shows the special price instead.
			if ( pRecObj.hasSpecialPrice() )
			{
				// show the original price struck through and the percentage only when the special price is lower
				if ( pRecObj.productPrice > pRecObj.productSpecialPrice )
				{
					// set the old one as the original price
					String oldPriceText = String.format(Locale.getDefault(), "%.2f &euro;", pRecObj.productPrice);
					holder.priceLabelOld.setText(Html.fromHtml(oldPriceText));
					holder.priceLabelOld.setVisibility(View.VISIBLE);
					holder.priceLabelOld.setPaintFlags(holder.priceLabelOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					// set the percentage
					holder.percentLabel.setVisibility(View.VISIBLE);
					// change the main price as the special one
					String specialPriceText = String.format(Locale.getDefault(), "%.2f &euro;", pRecObj.productSpecialPrice);
					holder.priceLabel.setText(Html.fromHtml(specialPriceText));
				}
			}
			
			// set the imageview  with the product image
			imageFileName = "lr_"+pRecObj.productSku+LRGlobalData.IMAGE_FILE_EXTENTION;
			// Load Bitmap from Filesystem
			try {
				InputStream stream = context.openFileInput(imageFileName);
				// The file name is put on the tag only once the file opens, so the tag names the
				// image actually read from storage.
				holder.imageProduct.setTag(imageFileName);
				prodImg = Drawable.createFromStream(stream, "Test");
				stream.close();
				LRDbgLog.i("RMINFO", "LRFavoritesItemAdapter Loaded : " + imageFileName);
			}
			catch (IOException e) {
				LRDbgLog.e("RMINFO", "LRFavoritesItemAdapter Loading : " + imageFileName  + " " + e.toString());
				// set default LR Logo as main image - not yet there
				holder.imageProduct.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_lr));
			}

			// prodImg stays null both when the file could not be opened and when decoding returned
			// nothing; either way a download task is started.
			if ( prodImg != null)
			{
					holder.imageProduct.setImageDrawable(prodImg);
			}
			else
			{
				// The task receives the image view, SKU and context, and execute passes it the
				// picture URL.
				LRDownloadAndStoreImageTask downloadAndStoreImage = new LRDownloadAndStoreImageTask(holder.imageProduct, pRecObj.productSku, context);
				downloadAndStoreImage.execute(pRecObj.productPicURLStr);
			}
			
			// Display the additional info string
			holder.labelAdditionalInfo.setTextColor(Color.LTGRAY);
			String addInfoText = pRecObj.getAdditionalInfoString();
			holder.labelAdditionalInfo.setText(addInfoText);
		}
		
		// Set Colors for the cell layout - selected, highlighted and default white 
		StateListDrawable states = new StateListDrawable();
		// States are matched in the order they were added, so the pressed grey is checked before
		// the enabled colour.
		states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFAAAAAA));
		int[] state = {android.R.attr.state_enabled};
		
		// The row whose index equals the controller's selected row keeps the grey background while
		// it is not pressed; all other rows are white.
		if (index == LRFavoritesViewController.GetSelectedRow())
		{
			states.addState(state, new ColorDrawable(0xFFAAAAAA));
		}
		else
		{
			states.addState(state, new ColorDrawable(Color.WHITE));
		}
		
		res.setBackgroundDrawable(states);
			 
		return res;
	}

	/**
	 * Holds the child views found once when a row is inflated, so recycled rows skip further
	 * findViewById calls.
	 */
	static class ViewHolder {
		public LinearLayout layoutMain;
		public LinearLayout layoutInner1;
		public LinearLayout layoutInner2;
		public LinearLayout layoutInner3;
		public TextView mainLabel;
		public TextView percentLabel;
		public TextView priceLabelOld;
		public TextView priceLabel;
		public ImageView imageProduct;
		public ImageView imageArrow;
		public TextView labelAdditionalInfo;
	}
}
