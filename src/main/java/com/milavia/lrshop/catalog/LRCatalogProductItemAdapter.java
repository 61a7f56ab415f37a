/*
 * Shows one product row per id string in Ids, resolving each through
 * LRCatalogViewController.GetbyId with the id minus one. Each row shows the name, the special or
 * regular price in euros, extra info, and a picture from the app-private cache or a started
 * download. A row is grayed when its product index equals the controller's selected row. Views are
 * recycled through a holder kept in the row tag.
 */
package com.milavia.lrshop.catalog;

import android.content.Context;
import android.graphics.Color;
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

public class LRCatalogProductItemAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] Ids;
	private final int rowResourceId;

	public LRCatalogProductItemAdapter(Context context, int rowResourceId, String[] Ids) {
		super(context, rowResourceId, Ids);
		this.context = context;
		this.Ids = Ids;
		this.rowResourceId = rowResourceId;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		if(rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(rowResourceId, parent, false);

			holder = new ViewHolder();
			holder.mainLabel = (TextView) rowView.findViewById(R.id.LRCatalogProductCell_TextMain);
			holder.priceLabel = (TextView) rowView.findViewById(R.id.LRCatalogProductCell_TextPrice);
			holder.imageProduct = (ImageView)rowView.findViewById(R.id.LRCatalogProductCell_ImageProduct);
			holder.labelAdditionalInfo = (TextView)rowView.findViewById(R.id.LRCatalogProductCell_TextAdditionalInfo);
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)rowView.getTag();
		}
        // Ids are 1-based product numbers parsed on each bind; "7" resolves index 6, and that same
        // index is compared with the selected row below.
        final int productId = Integer.parseInt(Ids[position]);
		ProductRecord rec = LRCatalogViewController.GetbyId(productId-1);

		holder.mainLabel.setText(rec.productNameStr);
		String priceText ="";
		// The special price wins when hasSpecialPrice is true; Html.fromHtml turns the euro entity
		// into the sign, so 9.9 shows as 9.90 followed by the euro sign in an English locale.
		if (rec.hasSpecialPrice())
		{
			priceText = String.format(Locale.getDefault(),"%.2f &euro;",rec.productSpecialPrice);
		}
		else
		{
			priceText = String.format(Locale.getDefault(),"%.2f &euro;",rec.productPrice);
		}
		holder.priceLabel.setText(Html.fromHtml(priceText));
		holder.priceLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));

// Nun werden lokal im Speicher alle mitgeladenen Vorschaubilder gespeichert, welche dann gleich angezeigt werden
		Drawable d = null;
        // The file is lr_ plus the SKU plus the shared extension, and the download below is keyed
        // by the bare SKU.
        String filename = "lr_" + rec.productSku + LRGlobalData.IMAGE_FILE_EXTENTION;
        try
		{
			FileInputStream fis = this.context.openFileInput(filename);
			holder.imageProduct.setTag(filename);
			// A null drawable, from bytes that don't decode, falls through to the download just
			// like a missing file.
			d = Drawable.createFromStream(fis, "Test");
			fis.close();
			LRDbgLog.i("LRINFO", "LRCatalogProductItemAdapter Loaded : " + filename);
		}
		catch (IOException e)
		{
			LRDbgLog.e("LRINFO", "LRCatalogProductItemAdapter Loading : " + filename + " " + e.toString());
			holder.imageProduct.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_lr));
		}
		if (d!=null)
		{
			holder.imageProduct.setImageDrawable(d);
		}
		else
		{
			new LRDownloadAndStoreImageTask(holder.imageProduct, rec.productSku,context).execute(rec.productPicURLStr);
		}


		holder.labelAdditionalInfo.setTextColor(Color.LTGRAY);
		String addinfo = rec.getAdditionalInfoString();
		holder.labelAdditionalInfo.setText(addinfo);

        // Built anew on each bind so a recycled row loses an old highlight; with selected row 6,
        // only the row whose id string is "7" rests on 0xffaaaaaa.
        StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xffaaaaaa));
		if (productId-1 == LRCatalogViewController.GetSelectedRow())
		{
			states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(0xffaaaaaa));
		}
		else
		{
			states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.WHITE));
		}
		rowView.setBackgroundDrawable(states);

        return rowView;
	}
	
	/**
	 * Caches the four row views so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		public TextView mainLabel;
		public TextView priceLabel;
		public TextView labelAdditionalInfo;
		public ImageView imageProduct;
	}
}
