/*
 * Shows one category summary row per id string in Ids, looking each category up through
 * LRCatalogViewController with the id minus one, so ids are 1-based and must parse as integers.
 * Each row lists up to three discounted products with their percents, fills leftover slots with
 * bestsellers marked TOP!, and loads the category picture from an app-private cached file or
 * starts a download. Background and arrow alternate by position. Rows are recycled through a
 * holder kept in the view tag, so every bind resets the texts, image, visibility and colors it
 * uses.
 */
package com.milavia.lrshop.catalog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDownloadAndStoreImageTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LRCatalogHeaderItemAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * getView reads ids from this array by position, and the same array, passed to ArrayAdapter,
	 * sets the row count.
	 */
	private final String[] Ids;
	private final int rowResourceId;

	@SuppressWarnings("SameParameterValue")
	public LRCatalogHeaderItemAdapter(Context context, int rowResourceId, String[] Ids) {
		super(context, rowResourceId, Ids);
		this.context = context;
		this.Ids = Ids;
		this.rowResourceId = rowResourceId;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		if(rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated against the parent but not attached, so the row layout's params apply while
			// the list stays in charge of adding the row.
			rowView = inflater.inflate(rowResourceId, parent, false);

			holder = new ViewHolder();
			holder.mainLabel = (TextView) rowView.findViewById(R.id.LRCatalogHeaderCell_TextMain);
			holder.bestsellerLabel = (TextView) rowView.findViewById(R.id.LRCatalogHeaderCell_TextBestseller);
			holder.bestsellerPercentLabel = (TextView) rowView.findViewById(R.id.LRCatalogHeaderCell_TextPercent);
			holder.imageProduct = (ImageView) rowView.findViewById(R.id.LRCatalogHeaderCell_ImageProduct);
			holder.imagePrice = (ImageView) rowView.findViewById(R.id.LRCatalogHeaderCell_ImagePrice);
			holder.imageArrow = (ImageView) rowView.findViewById(R.id.LRCatalogHeaderCell_ImageArrow);
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)rowView.getTag();
		}
		// Ids hold 1-based category numbers, so "4" looks up index 3; a non-numeric id throws
		// NumberFormatException.
		CategoryRecord rec = LRCatalogViewController.CategoryGetbyId(Integer.parseInt(Ids[position])-1);
		holder.myCatRec = rec;

		holder.mainLabel.setText(rec.categorySubNameStr);
		ArrayList<ProductRecord> discountArr = new ArrayList<>();
		for (ProductRecord prodrec : rec.categoryProducts)
		{
			if (prodrec.productPercent > 0.0f) discountArr.add(prodrec);
		}
		int discNum = 0;
		int maxbestsellers=3;
		String labeltextBestsellers ="";
		String labeltextPercent ="";
		ArrayList<String> bestsellerstrarr = new ArrayList<>();
		// Up to three discounted products first, remaining rows are filled with bestsellers
		if (discountArr.size() > 0)
		{
			for (ProductRecord discrec : discountArr)
			{
				String discountText = discrec.productNameStr;
				// Names are cut at 15 characters here, so a 20-character name shows as its first
				// 15 characters plus an ellipsis.
				if (discountText.length()>15)
				{
                    discountText = discountText.substring(0,15) + "...";
				}
				labeltextBestsellers += discountText + "\n";
				labeltextPercent  += String.format(Locale.getDefault(),"%.0f%%\n",discrec.productPercent);
				discNum++;
				// Caps the discount lines at three.
				if (discNum >= maxbestsellers ) break;
			}
		}
		// Fills the slots left after the discounts with bestsellers of the same index, showing
		// "TOP!" in place of a percent. The price image is shown unless a slot lacks a discount.
		holder.imagePrice.setVisibility(View.VISIBLE);
		// For example, no discounts and two bestsellers give two TOP! lines, nothing for the third
		// slot, and a hidden price image.
		for (int ii=0; ii < maxbestsellers; ii++)
		{
			if (discountArr.size() < ii+1)
			{
                holder.imagePrice.setVisibility(View.INVISIBLE);
				if (rec.categoryBestseller.size() > ii)
				{
					if (rec.categoryBestseller.get(ii).length() > 15)
					{
						labeltextBestsellers += rec.categoryBestseller.get(ii).substring(0, 15) + "...\n";
					}
					else
					{
						labeltextBestsellers += rec.categoryBestseller.get(ii)+"\n";
					}
					labeltextPercent += "TOP!\n";
				}
			}
		}
		holder.bestsellerLabel.setText(labeltextBestsellers);
		holder.bestsellerPercentLabel.setText(labeltextPercent);

		// Same cache naming as the expandable adapter's headers: lr_cat plus the id for the file,
		// cat plus the id as the download key.
		String filename = "lr_cat" + rec.categoryId + LRGlobalData.IMAGE_FILE_EXTENTION;
		Drawable d=null;
		try
		{
			FileInputStream fis = this.context.openFileInput(filename);
			holder.imageProduct.setTag(filename);
			// A null result, from bytes that don't decode, leads to the download branch just like
			// a missing file.
			d = Drawable.createFromStream(fis, "Test");
			fis.close();
			LRDbgLog.i("RMINFO", "LRCatalogHeaderItemAdapter Loaded : " + filename);
		}
		catch (IOException e)
		{
			LRDbgLog.e("RMINFO", "LRCatalogHeaderItemAdapter Loading : " + filename + " " + e.toString());
			holder.imageProduct.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_lr));
		}
		if (d!=null)
		{
			holder.imageProduct.setImageDrawable(d);
		}
		else
		{
			new LRDownloadAndStoreImageTask(holder.imageProduct, "cat"+rec.categoryId, context).execute(rec.categoryPicURLStr);
		}

		StateListDrawable states = new StateListDrawable();
		// Pressed rows use 0xff00b4ff; even positions rest on 0xffebeff5 with arrows_01, odd
		// positions on 0xffa9d175 with arrows_02, the opposite parity from the expandable
		// adapter's groups.
		states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff00b4ff));

		if ((position%2)==0)
		{
			states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(0xffebeff5));
		}
		else
		{
			states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(0xffa9d175));
		}
		rowView.setBackgroundDrawable(states);

		if ((position%2)==0)
		{
			holder.imageArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.arrows_01));
		}
		else
		{
			holder.imageArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.arrows_02));
		}

		return rowView;
	}
	
	static class ViewHolder
	{
		public TextView mainLabel;
		public TextView bestsellerLabel;
		public TextView bestsellerPercentLabel;
		public ImageView imageProduct;
		public ImageView imagePrice;
		public ImageView imageArrow;
		CategoryRecord myCatRec;
	}

	public class Group {
		public String string;
		public final List<String> children = new ArrayList<String>();

		public Group(String string)
		{
			this.string = string;
		}

	}
}
